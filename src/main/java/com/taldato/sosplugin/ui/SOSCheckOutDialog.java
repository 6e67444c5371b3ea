/*
 * Collects options and a log message for checking out a list of file paths, then on OK runs
 * "soscmd co" in the SOS workspace and refreshes the files' decorators. Two independent check
 * boxes add -C for concurrent check-out and -Nlock to leave the file unlocked; either, both or
 * neither may be set, and both start cleared. Gathered output is shown on the SOS console, while
 * I/O failures are only logged.
 */
package com.taldato.sosplugin.ui;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.decorators.SOSStatusDecoratorManager;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <code>SOSCheckOutDialog</code> class is used for check out the file/s.
 * 
 */
public class SOSCheckOutDialog extends Dialog {

	/**
	 * Paths from the caller; they fill the display-only combo, become the command's trailing
	 * arguments and are refreshed after check-out, so the list must not be null.
	 */
	private List<String> files = null;

	private Button enableConCheckOutChkBox = null;

	private Button doNotLockFileChkBox = null;

	private Text logText = null;

	/**
	 * Creates Check Out Dialog.
	 * 
	 * @param parentShell
	 * @param files
	 */
	public SOSCheckOutDialog(Shell parentShell, List<String> files) {
		super(parentShell);
		this.files = files;
	}

	/**
	 * Creates Check Out Dialog area.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		Label selectedLabel = new Label(container, SWT.NONE);
		selectedLabel.setText("Selected:");
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		selectedLabel.setLayoutData(data);

		// Only shows the selection; every file in the list is checked out regardless of the entry
		// chosen.
		Combo fileList = new Combo(container, SWT.READ_ONLY);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		fileList.setBounds(50, 50, 150, 65);

		String selFiles[] = new String[files.size()];
		files.toArray(selFiles);

		fileList.setItems(selFiles);
		fileList.select(0);
		fileList.setLayoutData(data);

		// Check boxes rather than radios, so each flag is decided on its own in checkOutFiles.
		enableConCheckOutChkBox = new Button(container, SWT.CHECK);
		enableConCheckOutChkBox.setText("Enable Concurrent Check Out");
		data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		enableConCheckOutChkBox.setLayoutData(data);

		doNotLockFileChkBox = new Button(container, SWT.CHECK);
		doNotLockFileChkBox.setText("Do NOT Lock File (NOTE: Others may modify it.)");
		data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		doNotLockFileChkBox.setLayoutData(data);

		Label logLabel = new Label(container, SWT.NONE);
		logLabel.setText("Log:");
		data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		logLabel.setLayoutData(data);

		logText = new Text(container, SWT.NONE | SWT.BORDER  | SWT.WRAP
				| SWT.MULTI | SWT.V_SCROLL);
		// Filling both directions with a 400 by 100 hint gives the log box its preferred size and
		// lets it take any extra space in the grid.
		data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data.widthHint = 400;
		data.heightHint = 100;
		logText.setLayoutData(data);

		return container;
	}

	/**
	 * Relabel the OK button as "Check Out"
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);

		// The OK button already exists because super.createButtonsForButtonBar created it just
		// above.
		Button okBtn = getButton(IDialogConstants.OK_ID);
		okBtn.setText("Check Out");
		setButtonLayoutData(okBtn);
	}

	/**
	 * Check Out the files based on OK button
	 */
	@Override
	protected void okPressed() {
		// Check-out runs first, then the same paths are refreshed, then the dialog closes; a
		// logged IOException does not stop the refresh or the close.
		checkOutFiles();
		SOSStatusDecoratorManager.refreshWorkSpaceForSelection(files);
		super.okPressed();
	}

	/**
	 * Set the shell's title
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Check Out");
	}

	/**
	 * Check Out the Files
	 */
	private void checkOutFiles() {
		List<String> sosCOCmd = new ArrayList<String>();
		// With a null TALDATO_DIR the path becomes "null/bin/soscmd", so start throws and only the
		// log records it.
		sosCOCmd.add(SOSManager.TALDATO_DIR + "/bin/soscmd");
		sosCOCmd.add("co");
		// Example: both boxes ticked, log "wip" and file a.c give soscmd co -C -Nlock -aLog=wip
		// a.c.
		if (enableConCheckOutChkBox.getSelection())
			sosCOCmd.add("-C");

		if (doNotLockFileChkBox.getSelection())
			sosCOCmd.add("-Nlock");

		String log = "-aLog=" + logText.getText();
		sosCOCmd.add(log);

		// Files are appended after every option, in the caller's order.
		for (int i = 0; i < files.size(); i++)
			sosCOCmd.add(files.get(i));

		ProcessBuilder procBuilder = null;
		Process p = null;
		BufferedReader br = null;
		try {
			procBuilder = new ProcessBuilder(sosCOCmd);
			procBuilder = procBuilder.directory(new File(
					SOSManager.SOS_WORKSPACE));
			procBuilder.redirectErrorStream(true);
			p = procBuilder.start();
			// Stdout, with stderr merged into it, is collected and written to the console in one
			// piece after the process closes its output.
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String output = "";
			String line = "";
			while ((line = br.readLine()) != null) {
				output += line;
				output += "\n";
			}
			br.close();
			// Shown regardless of outcome, as the exit code is not checked.
			SOSConsoleWriter.writeToConsole(output);
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE,
					"SOS Check Out...");
		} catch (IOException e) {
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE,
					SOSViaEclipseLogger.getStackTrace(e));
			e.printStackTrace();
		}
	}
}
