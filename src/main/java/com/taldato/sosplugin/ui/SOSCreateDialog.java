/*
 * Collects a log message for the given paths and, on confirmation, runs soscmd create on all of
 * them from the SOS workspace directory. okPressed runs createFiles, refreshes decorations for the
 * same paths and only then lets the base class close the dialog. The log Text built in
 * createDialogArea is the state the two steps share.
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
 * Dialog showing the selected paths in a read-only combo with a log area below; pressing Create
 * runs "soscmd create" on them and refreshes their decorations before the dialog closes.
 */
public class SOSCreateDialog extends Dialog {
	
	private List<String> files = null;
	/**
	 * Set by createDialogArea and read by createFiles, so the dialog area must be built first.
	 */
	private Text logText = null;
	
	public SOSCreateDialog(final Shell parentShell, final List<String> files) {
		super(parentShell);
		this.files = files;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		// Labels take the left column; the log label and the log text span both columns.
		final GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);
		
		//File List
		final Label selectedLabel = new Label(container, SWT.NONE);
		selectedLabel.setText("Selected:");
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		selectedLabel.setLayoutData(data);
		
		final Combo fileList = new Combo(container, SWT.READ_ONLY);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		fileList.setBounds(50, 50, 150, 65);
		// Every path is listed and the first one is shown. The combo only displays the paths,
		// because the command always uses the whole list.
		String[] selFiles = files.toArray(new String[files.size()]);
		fileList.setItems(selFiles);
		fileList.select(0);
		fileList.setLayoutData(data);
		
		final Label logLabel = new Label(container, SWT.NONE);
		logLabel.setText("Log:");
		data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		logLabel.setLayoutData(data);
		
		logText = new Text(container, SWT.MULTI|SWT.BORDER|SWT.WRAP|SWT.V_SCROLL);
		data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data.widthHint = 400;
		data.heightHint = 100;
	    logText.setLayoutData(data);
		
		return container;
	}

	// overriding this method allows you to set the
	// label of the OK button
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		super.createButtonsForButtonBar(parent);
		final Button okBtn = getButton(IDialogConstants.OK_ID);
		okBtn.setText("Create");
		setButtonLayoutData(okBtn);
	}

	@Override
	protected void okPressed() {
		// Runs before super.okPressed because createFiles reads the log Text, which is disposed
		// once the dialog closes.
		createFiles();
		SOSStatusDecoratorManager.refreshWorkSpaceForSelection(files);
		super.okPressed();
	}
	
	/**
	 * Puts the selected files under revision control, with the log text.
	 */
	private void createFiles() {
		List<String> sosCreateCmd = new ArrayList<String>();
		sosCreateCmd.add(SOSManager.TALDATO_DIR + "/bin/soscmd");
		sosCreateCmd.add("create");
		// The whole message is one argument and no shell is involved, so spaces stay inside it.
		// Example: paths a.c and b.h with log init give soscmd create -aLog=init a.c b.h.
		sosCreateCmd.add("-aLog=" + logText.getText());
		sosCreateCmd.addAll(files);

		try {
			ProcessBuilder procBuilder = new ProcessBuilder(sosCreateCmd);
			procBuilder = procBuilder.directory(new File(SOSManager.SOS_WORKSPACE));
			// One reader drains stdout and stderr together, and the loop blocks the UI thread
			// until soscmd closes its output.
			procBuilder.redirectErrorStream(true);
			Process p = procBuilder.start();

			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String output = "";
			String line = "";
			while ((line = br.readLine()) != null) {
				output += line;
				output += "\n";
			}
			br.close();
			SOSConsoleWriter.writeToConsole(output);
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, "SOS Create...");
		} catch (IOException e) {
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, SOSViaEclipseLogger.getStackTrace(e));
			e.printStackTrace();
		}
	}
}
