package com.taldato.sosplugin.util;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Writes the plug-in's messages to its own Eclipse console, named "SOS".
 */
public class SOSConsoleWriter {

	public static final String CONSOLE_NAME = "SOS";

	private static MessageConsoleStream stream = null;

	/**
	 * Prints the message as a line of the SOS console, adding the console first if it is not there.
	 */
	public static synchronized void writeToConsole(String message) {
		MessageConsole console = findConsole();
		// The stream is made again when it belongs to a different console than the one found, such
		// as after the SOS console was removed and a new one added, so lines always go to the
		// console now registered under the name.
		if (stream == null || stream.getConsole() != console) {
			stream = console.newMessageStream();
		}
		stream.println(message);
	}

	private static MessageConsole findConsole() {
		IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
		for (IConsole console : consoleManager.getConsoles()) {
			if (CONSOLE_NAME.equals(console.getName())) {
				// Any console named "SOS" is assumed to be a MessageConsole.
				return (MessageConsole) console;
			}
		}
		// No image descriptor is given.
		MessageConsole console = new MessageConsole(CONSOLE_NAME, null);
		consoleManager.addConsoles(new IConsole[] { console });
		return console;
	}
}
