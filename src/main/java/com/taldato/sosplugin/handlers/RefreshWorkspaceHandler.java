/*
 * Refreshes SOS status decorations for either the whole workspace or the current selection,
 * choosing the action by the invoking command's id, and logs each refresh; when SOS isn't running
 * it only writes an error to the console.
 */
package com.taldato.sosplugin.handlers;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.decorators.SOSStatusDecoratorManager;
import com.taldato.sosplugin.util.SOSConsoleWriter;
import com.taldato.sosplugin.util.SOSViaEclipseLogger;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class RefreshWorkspaceHandler extends SOSPopupHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if(SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
			
			// Ids are compared exactly, so a command whose id matches neither string refreshes
			// nothing and logs nothing.
			if(event.getCommand().getId().equals("Refresh Workspace")) {
				SOSStatusDecoratorManager.refreshWorkSpaceForRoot();
				SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, "Refreshed the Workspace...");
			}
			else if(event.getCommand().getId().equals("Refresh Selection")) {
				SOSStatusDecoratorManager.refreshWorkSpaceForSelection(getSelectedFiles(event));
				SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, "Refreshed the Workspace Selection...");
			}
			
		}
		else {
			SOSConsoleWriter.writeToConsole("ERROR: Please Connect Workspace to SOS.");
		}

		return null;
	}

}
