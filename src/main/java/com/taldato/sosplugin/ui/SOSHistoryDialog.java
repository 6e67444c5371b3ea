/*
 * Runs soscmd history for the given paths while the dialog area is built and shows the full
 * combined output in a read-only text box. getHistoryofFiles is called synchronously from
 * createDialogArea, so the dialog appears only after the command finishes. Only the first output
 * line goes to the log and console, and the dialog offers just an OK button.
 */
package com.taldato.sosplugin.ui;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.util.SOSConsoleWriter;
import com.taldato.sosplugin.util.SOSViaEclipseLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SOSHistoryDialog extends Dialog {
	
	private List<String> files = null;
	
	public SOSHistoryDialog(final Shell parentShell, final List<String> files) {
		super(parentShell);
		this.files = files;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		final GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		
		// Runs before the Text is created. If an IOException occurs, the text shows whatever
		// output was read, possibly an empty string.
		final String history = getHistoryofFiles();

		final Text historyText = new Text(container, SWT.MULTI|SWT.BORDER|SWT.WRAP|SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL, SWT.CENTER, true, true, 1, 1);
		data.widthHint = 800;
		data.heightHint = 500;
		historyText.setLayoutData(data);
	    historyText.setText(history);
	    historyText.setEditable(false);
		
		return container;
	}

	private String getHistoryofFiles() {
		
		final List<String> sosHistoryCmd = new ArrayList<>();
		String output = "";
		// Holds only the first output line and stays empty if the command prints nothing or fails
		// to start.
		String logText = "";

		sosHistoryCmd.add(SOSManager.TALDATO_DIR + "/bin/soscmd");
		sosHistoryCmd.add("history");
		for(int i=0; i< files.size(); i++) {
			sosHistoryCmd.add(files.get(i));
		}
	
		try {
			final ProcessBuilder procBuilder = new ProcessBuilder(sosHistoryCmd);		
			procBuilder.directory(new File(SOSManager.SOS_WORKSPACE));
			procBuilder.redirectErrorStream(true);
			final Process p =procBuilder.start();

			final BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = "";
			// Counts lines so the first one can be captured. Example: output lines L1 and L2 give
			// the text L1\nL2\n and logText L1.
			int i=0;
			while ((line = br.readLine()) != null) {
				if(i==0) {
					logText = line;
				}
				i++;
				output += line;
				output += "\n";
			}
			br.close();
		} catch (final IOException e) {
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, SOSViaEclipseLogger.getStackTrace(e));
			e.printStackTrace();
		}
		
		// Written after the try block, so an empty line is also logged and printed when the
		// command fails.
		SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, logText);
		SOSConsoleWriter.writeToConsole(logText);
		
		return output; 
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText("History");
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		parent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		
	}
}
