/*
 * Opens the discard dialog with the selected files' paths when SOS is running for the workspace,
 * else writes an error to the SOS console.
 */
package com.taldato.sosplugin.handlers;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.ui.SOSDiscardDialog;
import com.taldato.sosplugin.util.SOSConsoleWriter;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class SOSDiscardHandler extends SOSPopupHandler {
		
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if(SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
			Shell shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
			// There is no empty-list test here, unlike check-in and check-out, so the dialog opens
			// even with nothing selected.
			SOSDiscardDialog discardDialog = new SOSDiscardDialog(shell, getSelectedFiles(event));
			discardDialog.open();
		}
		else{
			SOSConsoleWriter.writeToConsole("ERROR: Cannot Discard - Please Connect Workspace to SOS.");
		}
		return null;
	}
}
