package com.taldato.sosplugin.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

/**
 * Keeps a log of the plug-in's work in the connected workspace folder.
 */
public class SOSViaEclipseLogger {

	public static final String LOG_FILE_NAME = ".sos_eclipse.log";

	/**
	 * Appends a timestamped line to the log file in the given workspace folder; does nothing
	 * while no workspace is given.
	 */
	public static synchronized void updateLog(String workspaceDir, String message) {
		if (workspaceDir == null) {
			return;
		}
		// With append set to true, earlier lines are kept and the file is created on the first
		// write.
		try (FileWriter writer = new FileWriter(new File(workspaceDir, LOG_FILE_NAME), true)) {
			// LocalDateTime prints as ISO-8601 local time with no zone, which is the form the
			// plug-in test's pattern expects at the start of each line.
			writer.write(LocalDateTime.now() + " " + message + System.lineSeparator());
		} catch (IOException e) {
			// A failed write goes only to standard error, and the caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stack trace of the exception as text.
	 */
	public static String getStackTrace(Exception e) {
		StringWriter stackTrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stackTrace));
		return stackTrace.toString();
	}
}
