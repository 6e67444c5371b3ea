/*
 * Opens the check-out dialog for the selected workbench files once SOS is running for the
 * workspace, and reports an error to the SOS console when it isn't.
 */
package com.taldato.sosplugin.handlers;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.ui.SOSCheckOutDialog;
import com.taldato.sosplugin.util.SOSConsoleWriter;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class SOSCheckOutHandler extends SOSPopupHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		if (!SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
			SOSConsoleWriter.writeToConsole("ERROR: Cannot Check Out - Please Connect Workspace to SOS.");
		} else {
			Shell shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
			List<String> filesToBeCheckedOut = getSelectedFiles(event);

			// An empty selection, or one whose items have no local file path, ends the command
			// silently without a dialog.
			if (!filesToBeCheckedOut.isEmpty()) {
				SOSCheckOutDialog checkOutDialog = new SOSCheckOutDialog(shell, filesToBeCheckedOut);
				checkOutDialog.open();
			}
		}
		return null;
	}
}
