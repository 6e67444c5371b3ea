package com.taldato.sosplugin;

import com.taldato.sosplugin.decorators.SOSStatusDecoratorManager;
import com.taldato.sosplugin.sourceprovider.SOSSourceProvider;
import com.taldato.sosplugin.util.SOSConsoleWriter;
import com.taldato.sosplugin.util.SOSViaEclipseLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.util.IOpenEventListener;
import org.eclipse.jface.util.OpenStrategy;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.ISourceProviderService;

public class SOSManager {
	/**
	 * Read once at class load, so the process environment at startup decides every soscmd path; if
	 * unset, commands resolve to "null/bin/soscmd" and fail to start.
	 */
	public static final String TALDATO_DIR = System.getenv("TALDATO_DIR");
	public static final String SOS_ECLIPSE_EXIT = System.getenv("SOS_ECLIPSE_EXIT");
	public static final String SOS_ECLIPSE_AUTO_CHECKOUT = System.getenv("SOS_ECLIPSE_AUTO_CHECKOUT");
	/**
	 * Set elsewhere to the workspace directory; exitSOS resets it to null once soscmd reports SOS
	 * is no longer running.
	 */
	public static String SOS_WORKSPACE = null;
	private static IOpenEventListener autoCheckOutListener = null;
	private static OpenStrategy openStrategyForSOSFiles = null;

	/**
	 * Returns true if SOS is running. False otherwise
	 */
	public static boolean isSOSRunning(String workSpaceDir) {
		// A null or empty directory returns false without starting soscmd.
		if(workSpaceDir != null && !workSpaceDir.isEmpty()) {
			Process p;
			try {
				ProcessBuilder procBuilder = new ProcessBuilder(SOSManager.TALDATO_DIR + "/bin/soscmd", "query", "is_running");
				procBuilder = procBuilder.directory(new File(workSpaceDir));
				procBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
				p = procBuilder.start();

				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				String output = "";
				while ((line = br.readLine()) != null) {
					// Lines are joined without separators, so only output that is exactly "1" in
					// total counts as running.
					output += line;
				}
				br.close();
				if(output.equals("1")) {
					return true;
				}else {
					return false;
				}
			} catch (IOException e) {
				SOSViaEclipseLogger.updateLog(SOS_WORKSPACE, SOSViaEclipseLogger.getStackTrace(e));
				e.printStackTrace();
			}
		}
		// Reached on an IOException too, so a launch failure reads as "not running".
		return false;
	}

	/**
	 * Exit SOS
	 */
	public static void exitSOS() {
		try {
			ProcessBuilder procBuilder = new ProcessBuilder(SOSManager.TALDATO_DIR + "/bin/soscmd", "exitsos");
			// Throws before soscmd starts if SOS_WORKSPACE is null, since File rejects a null
			// path.
			procBuilder = procBuilder.directory(new File(SOSManager.SOS_WORKSPACE));
			Process p = procBuilder.start();
			p.waitFor();
		} catch (IOException e) {
			SOSViaEclipseLogger.updateLog(SOS_WORKSPACE, SOSViaEclipseLogger.getStackTrace(e));
			e.printStackTrace();
		} catch (InterruptedException e) {
			SOSViaEclipseLogger.updateLog(SOS_WORKSPACE, SOSViaEclipseLogger.getStackTrace(e));
			e.printStackTrace();
		}
		// The workspace is cleared and decorations removed only when the status query confirms SOS
		// has stopped; otherwise state is kept.
		if(!isSOSRunning(SOS_WORKSPACE)) {
			SOSConsoleWriter.writeToConsole("Exiting SOS...");
			SOSViaEclipseLogger.updateLog(SOS_WORKSPACE, "Exiting SOS...");
			SOSStatusDecoratorManager.removeDecoration();
			SOS_WORKSPACE = null;
		}
	}

	/**
	 * Sets the state of the SOS menu items. Items become available/unavailable based on whether SOS is running
	 * @param isSOSRunning
	 */
	public static void setSOSMenuItemsState(boolean isSOSRunning) {
		// Get the current active window.
		IWorkbenchWindow window = 
				PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// We acquire the service manager for the current window.
		ISourceProviderService service = window
				.getService(ISourceProviderService.class);
		// Use the source provider service to acquire our source provider.
		SOSSourceProvider aSOSProvider = (SOSSourceProvider) service
				.getSourceProvider(SOSSourceProvider.IS_SOS_RUNNING);
		// Finally, set whether SOS is running.
		aSOSProvider.setSOSRunning(isSOSRunning);
		
	}

	/**
	 * Performs check out of the specified files
	 * @param files
	 */
	public static void checkOutFiles(ArrayList<String> files) {
		Process p;
		List<String> sosCOCmd = new ArrayList<>();
		sosCOCmd.add(SOSManager.TALDATO_DIR + "/bin/soscmd");
		sosCOCmd.add("co");
		for(int i=0; i<files.size(); i++) {
			sosCOCmd.add(files.get(i));
		}

		try {
			ProcessBuilder procBuilder = new ProcessBuilder(sosCOCmd);
			procBuilder = procBuilder.directory(new File(SOSManager.SOS_WORKSPACE));
			procBuilder.redirectErrorStream(true);
			p = procBuilder.start();

			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			String output = "";
			// The output, error messages included, is read to the end before logging; the process
			// is not waited on, so its exit status is ignored.
			while ((line = br.readLine()) != null) {
				output += line;
				output += "\n";
			}
			br.close();
			SOSConsoleWriter.writeToConsole(output);
			SOSViaEclipseLogger.updateLog(SOS_WORKSPACE, "SOS Auto Check Out...");
		} catch (IOException e) {
			SOSViaEclipseLogger.updateLog(SOS_WORKSPACE, SOSViaEclipseLogger.getStackTrace(e));
			e.printStackTrace();
		}

	}

	/**
	 * Sets the OpenStrategy used for SOS files
	 * @param strategy - the open strategy
	 */
	public static void setOpenStrategyForSOSFiles(OpenStrategy strategy) {
		openStrategyForSOSFiles = strategy;
	}

	/**
	 * Sets the listener for handling auto check out
	 * @param checkOutListener
	 */
	public static void setAutoCheckOutListener(IOpenEventListener checkOutListener) {
		autoCheckOutListener = checkOutListener;	
	}

	/**
	 * Removes the auto check out listener from the open strategy
	 */
	public static void removeAutoCheckoutListener() {
		// Nothing to remove while no listener was added (Project Explorer was not open on connect).
		if (openStrategyForSOSFiles != null)
			openStrategyForSOSFiles.removeOpenListener(autoCheckOutListener);
	}
}
