/*
 * Opens the check-in dialog for the files selected in the workbench, provided SOS is running for
 * the workspace; otherwise it writes an error to the SOS console.
 */
package com.taldato.sosplugin.handlers;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.ui.SOSCheckInDialog;
import com.taldato.sosplugin.util.SOSConsoleWriter;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class SOSCheckInHandler extends SOSPopupHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		if(!SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
			SOSConsoleWriter.writeToConsole("ERROR: Cannot Check In - Please Connect Workspace to SOS.");
		}
		else {
			Shell shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
			List<String> filesToBeCheckedIn = getSelectedFiles(event);
			
			// With nothing selected, or no selected item resolving to a local file, no dialog is
			// shown and no message is written.
			if(!filesToBeCheckedIn.isEmpty()) {
				SOSCheckInDialog checkInDialog = new SOSCheckInDialog(shell, filesToBeCheckedIn);
				checkInDialog.open();
			}
		}

		return null;
	}

}
