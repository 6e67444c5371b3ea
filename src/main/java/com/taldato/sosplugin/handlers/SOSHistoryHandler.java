/*
 * Shows the SOS history dialog for the selected files while SOS is running for the workspace;
 * otherwise it writes an error to the SOS console.
 */
package com.taldato.sosplugin.handlers;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.ui.SOSHistoryDialog;
import com.taldato.sosplugin.util.SOSConsoleWriter;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class SOSHistoryHandler extends SOSPopupHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if(SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
			   Shell shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
				// The selection list goes to the dialog unchecked, so an empty selection still
				// opens it.
				SOSHistoryDialog historyDialog = new SOSHistoryDialog(shell, getSelectedFiles(event));
				historyDialog.open();
		}
		else {
			SOSConsoleWriter.writeToConsole("ERROR: Cannot Show History - Please Connect Workspace to SOS.");
		}

		return null;
	}

}
