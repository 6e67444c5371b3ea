package com.taldato.sosplugin.handlers;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.ui.SOSCreateDialog;
import com.taldato.sosplugin.util.SOSConsoleWriter;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SOSCreateHandler extends SOSPopupHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		handleCreate(event);
		return null;
	}
	
	private void handleCreate(ExecutionEvent event) {
		System.out.println("In SOS Create");
		if(SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
			System.out.println("SOS is Running");
			// Unlike the other handlers, this builds a new shell on the default display instead of
			// using the active window's shell, and disposes of it once the dialog has closed.
			Shell shell = new Shell(Display.getDefault());
			// The selected file list is passed even when empty.
			SOSCreateDialog createDialog = new SOSCreateDialog(shell, getSelectedFiles(event));
			createDialog.open();
			shell.dispose();
		}
		else {
			System.out.println("SOS is not Running");
			SOSConsoleWriter.writeToConsole("ERROR: Please connect to workarea in SOS!!");
		}	
	}
}
