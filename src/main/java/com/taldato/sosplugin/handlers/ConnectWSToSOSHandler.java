/*
 * Toggles the workspace's SOS connection from one command: when SOS isn't running for
 * SOS_WORKSPACE it opens the connect dialog, otherwise it exits SOS, disables the SOS menu items
 * and removes the auto-checkout listener.
 */
package com.taldato.sosplugin.handlers;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.ui.ConnectWSToSOSDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/** Connects the workspace to SOS, or disconnects it when SOS is already running. */
public class ConnectWSToSOSHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
		if(!SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
			ConnectWSToSOSDialog connectWSToSOSDialog = new ConnectWSToSOSDialog(shell);
			connectWSToSOSDialog.open();
		}
		else {
			SOSManager.exitSOS();
			SOSManager.setSOSMenuItemsState(false);
			// Removal comes after exitSOS and the menu update, and is skipped when no
			// auto-checkout value is set.
			if(SOSManager.SOS_ECLIPSE_AUTO_CHECKOUT != null) {
				SOSManager.removeAutoCheckoutListener();
			}
		}
		return null;
	}
}
