/*
 * Asks the user to confirm discarding checkouts of the given paths and, on confirmation, runs
 * soscmd discardco from the SOS workspace directory. createDialogArea builds a checkbox and three
 * radio buttons whose states discardFiles turns into command flags, so those fields must exist
 * before OK is handled. okPressed runs the command, refreshes decorations for the same paths and
 * then closes the dialog. The command's combined output goes to the console.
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SOSDiscardDialog extends Dialog {
	
	/**
	 * Checked means modified files are kept; its state decides whether -F is passed.
	 */
	private Button doNotDiscardChkBox;
	/**
	 * Only the two non-default scope radios are kept as fields. The this-workspace choice is
	 * inferred when neither of them is selected.
	 */
	private Button discardAnyWSBtn;
	private Button discardEveryoneBtn;
	private List<String> files = null;
	
	public SOSDiscardDialog(final Shell parentShell, final List<String> files) {
		super(parentShell);
		this.files = files;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		
		final Composite container = (Composite) super.createDialogArea(parent);
		// One column, so the labels, the checkbox and the scope group stack vertically.
		final GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		
		Label spacerLabel = new Label(container, SWT.NONE);
		spacerLabel.setText("");
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		spacerLabel.setLayoutData(data);
		
		final Label selectedLabel = new Label(container, SWT.NONE);
		selectedLabel.setText("All selected files/directories in your workspace will be discarded.\nProceed?");
		data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		selectedLabel.setLayoutData(data);
		
		spacerLabel = new Label(container, SWT.NONE);
		spacerLabel.setText("");
		data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		spacerLabel.setLayoutData(data);
		
		doNotDiscardChkBox = new Button(container, SWT.CHECK);
		doNotDiscardChkBox.setText("Do not discard if modified");
		data = new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1);
		doNotDiscardChkBox.setLayoutData(data);
		// Checked by default, so unless the user changes it the command gets no -F.
		doNotDiscardChkBox.setSelection(true);
		
		// Holds the radio buttons, which SWT makes mutually exclusive because they share this
		// parent. The zero margin lines them up with the checkbox above.
		final Composite scopeComposite=new Composite(container, SWT.NO_FOCUS);
		data = new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1);
		scopeComposite.setLayoutData(data);
		final GridLayout scopeLayout = new GridLayout(1, false);
		scopeLayout.marginWidth = 0;
		scopeComposite.setLayout(scopeLayout);
	
		final Button discardThisWSBtn = new Button(scopeComposite, SWT.RADIO);
		discardThisWSBtn.setText("Discard selected checkouts by me in this workspace");
		discardThisWSBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		
		discardAnyWSBtn = new Button(scopeComposite, SWT.RADIO);
		discardAnyWSBtn.setText("Discard selected checkouts by me in any workspace");
		discardAnyWSBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		
		discardEveryoneBtn = new Button(scopeComposite, SWT.RADIO);
		discardEveryoneBtn.setText("Discard selected checkouts by everyone");
		discardEveryoneBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		
		// The default scope adds no scope flag to the command.
		discardThisWSBtn.setSelection(true);
		
		return container;
	}

	// overriding this method allows you to set the
	// label of the OK button
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		super.createButtonsForButtonBar(parent);
		final Button okBtn = getButton(IDialogConstants.OK_ID);
		okBtn.setText("Discard");
		setButtonLayoutData(okBtn);
	}

	@Override
	protected void okPressed() {
		// Runs before super.okPressed because discardFiles reads the checkbox and radio states,
		// which are disposed when the dialog closes.
		discardFiles();
		SOSStatusDecoratorManager.refreshWorkSpaceForSelection(files);
		super.okPressed();	
	}
	
	/**
	 * Discard checked out files
	 */
	private void discardFiles() {
		
	    List<String> sosDiscardCmd = new ArrayList<>();
		sosDiscardCmd.add(SOSManager.TALDATO_DIR + "/bin/soscmd");
		sosDiscardCmd.add("discardco");
		
		// Flag order is fixed: -F first, then at most one scope flag, then the paths. Example:
		// checkbox cleared, everyone selected and path x give soscmd discardco -F -ED x; the
		// defaults give soscmd discardco x.
		if(!doNotDiscardChkBox.getSelection()) {
			sosDiscardCmd.add("-F");
		}
		if(discardAnyWSBtn.getSelection()) {
			sosDiscardCmd.add("-MYD");
		} else if(discardEveryoneBtn.getSelection()) {
			sosDiscardCmd.add("-ED");
		}
		// Each path is added as given, as its own argument.
		for(int i=0; i< files.size(); i++) {
			sosDiscardCmd.add(files.get(i));
		}

		try {
	
			ProcessBuilder procBuilder = new ProcessBuilder(sosDiscardCmd);		
			procBuilder = procBuilder.directory(new File(SOSManager.SOS_WORKSPACE));
			procBuilder.redirectErrorStream(true);
			final Process p =procBuilder.start();

			// Reading to the end of the stream blocks the UI thread until soscmd closes its
			// output.
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			String line = "";
			String output = "";

			// Standard error is merged into the output that is read; the exit code is not checked.
			while ((line = br.readLine()) != null) {
				output += line;
				output += "\n";
			} 
			br.close();
			SOSConsoleWriter.writeToConsole(output);
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, "SOS Discard Checkout...");
			
		} catch (IOException e) {
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, SOSViaEclipseLogger.getStackTrace(e));
			e.printStackTrace();
		}
	}
	
	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText("Discard Checkout");
	}

}
