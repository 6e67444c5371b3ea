/*
 * Fills an SOS menu with a single command item whose label depends on whether SOS is running. The
 * running check starts a soscmd query process each time the menu is filled.
 */
package com.taldato.sosplugin.commands;

import com.taldato.sosplugin.SOSManager;

import java.util.Collections;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;

/**
 * This class handles the SOS menu items
 *
 */
public class SOSCommandMenuProvider extends CompoundContributionItem {

	/**
	 * The workbench calls this whenever the menu is filled, so the item always reflects the
	 * current state.
	 */
	@Override
	   protected IContributionItem[] getContributionItems() {
		return new IContributionItem[] {
				createSOSMenuItem(),
		};
	}
	/**
	 * Generates SOS menu items
	 */
	public IContributionItem createSOSMenuItem() {
		
		// With no workspace set, the check returns false without starting a process, so the
		// connect item is shown.
		if(SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
            // Both items call the same command id; only the item id and label differ.
            CommandContributionItem anItem = new CommandContributionItem(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), "SOS Close Command", "Connect To SOS", Collections.emptyMap(), null, null, null, "Close Workspace in SOS", null, null, 0);
            return anItem;
		}else {
            CommandContributionItem anItem = new CommandContributionItem(PlatformUI.getWorkbench().getActiveWorkbenchWindow(), "SOS Open Command", "Connect To SOS", Collections.emptyMap(), null, null, null, "Connect Workspace to SOS...", null, null, 0);
            return anItem;
		}
	}
}
