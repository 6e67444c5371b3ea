/*
 * Launches the SOS GUI as a separate process by running TALDATO_DIR/bin/soscmd with the argument
 * gui inside the connected workspace, after checking that TALDATO_DIR is set and SOS is running;
 * failures are reported to the SOS console.
 */
package com.taldato.sosplugin.handlers;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.util.SOSConsoleWriter;
import com.taldato.sosplugin.util.SOSViaEclipseLogger;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class OpenSOSHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Checked first because a null TALDATO_DIR would otherwise be concatenated into the
		// command path as "null/bin/soscmd".
		if (SOSManager.TALDATO_DIR == null) {
			SOSConsoleWriter.writeToConsole("ERROR - Cannot Open SOS: Environment Variable TALDATO_DIR Not Set.");
			return null;
		}
		if (!SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
			SOSConsoleWriter.writeToConsole("ERROR - Cannot Open SOS: Please Connect Workspace to SOS.");
			return null;
		}
		try {
			ProcessBuilder procBuilder = new ProcessBuilder(SOSManager.TALDATO_DIR + "/bin/soscmd", "gui");
			// The GUI runs with SOS_WORKSPACE as its working directory; start() returns at once
			// without waiting for the process to end.
			procBuilder = procBuilder.directory(new File(SOSManager.SOS_WORKSPACE));
			// Its output is never read, so it is discarded rather than left to fill a pipe.
			procBuilder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
			procBuilder.start();
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, "Opening SOS GUI...");

		} catch (IOException e) {
			SOSConsoleWriter.writeToConsole("ERROR - Cannot Open SOS.");
			e.printStackTrace();
		}

		return null;
	}
}
