/*
 * Collects a check-in log message and a no-change policy for a list of file paths, then on OK runs
 * "soscmd ci" over all of them in the SOS workspace and refreshes their decorators. The list
 * passed in drives both the read-only combo, which only displays it, and the command arguments.
 * The radio buttons map Discard to -D and the preselected Check In Anyway to -F, while Skip adds
 * no flag. Command output is written to the SOS console in one piece, and I/O failures go only to
 * the log.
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
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <code>SOSCheckInDialog</code> class is used for checking in the file/s.
 * 
 */
public class SOSCheckInDialog extends Dialog {

	/**
	 * Paths as given by the caller; each becomes one soscmd argument and the same list is
	 * refreshed after check-in, so it must not be null.
	 */
	private List<String> files = null;

	private Text logText = null;

	private Button discardBtn = null;

	private Button chkInAnywayBtn = null;

	/**
	 * Creates Check In Dialog.
	 * 
	 * @param parentShell
	 * @param files
	 */
	public SOSCheckInDialog(Shell parentShell, List<String> files) {
		super(parentShell);
		this.files = files;
	}

	/**
	 * Creates Check In Dialog area.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		Label selectedLabel = new Label(container, SWT.NONE);
		selectedLabel.setText("Selected:");

		// The chosen entry is never read; every file in the list is checked in whatever the combo
		// shows.
		Combo fileList = new Combo(container, SWT.READ_ONLY);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		fileList.setBounds(0, 0, 200, 65);

		String selFiles[] = new String[files.size()];
		files.toArray(selFiles);

		fileList.setItems(selFiles);
		fileList.select(0);
		fileList.setLayoutData(data);

		Label logLabel = new Label(container, SWT.NONE);
		logLabel.setText("Log:");
		data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		logLabel.setLayoutData(data);

		logText = new Text(container, SWT.NONE | SWT.BORDER  | SWT.WRAP
				| SWT.MULTI | SWT.V_SCROLL);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		data.widthHint = 400;
		data.heightHint = 100;
		logText.setLayoutData(data);

		Composite noChangeComposite = new Composite(container, SWT.NONE);
		data = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1);
		noChangeComposite.setLayoutData(data);
		noChangeComposite.setLayout(new RowLayout());

		Label noChangeLbl = new Label(noChangeComposite, SWT.NONE);
		noChangeLbl.setText("If No Change: ");

		// All three radios share one parent composite, which makes them mutually exclusive; Skip
		// needs no field because it is the case where checkInFiles adds neither flag.
		Button skipBtn = new Button(noChangeComposite, SWT.RADIO);
		skipBtn.setText("Skip");

		discardBtn = new Button(noChangeComposite, SWT.RADIO);
		discardBtn.setText("Discard");

		chkInAnywayBtn = new Button(noChangeComposite, SWT.RADIO);
		chkInAnywayBtn.setText("Check In Anyway");
		// With this default the command carries -F unless the user picks another option.
		chkInAnywayBtn.setSelection(true);

		return container;
	}

	/**
	 * Relabel the OK button as "Check In"
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);

		// The OK button exists here only because super.createButtonsForButtonBar has already
		// created OK and Cancel.
		Button okBtn = getButton(IDialogConstants.OK_ID);
		okBtn.setText("Check In");
		setButtonLayoutData(okBtn);
	}

	/**
	 * Check In the files based on OK button
	 */
	@Override
	protected void okPressed() {
		// Check-in runs, then the decorators for the same paths are refreshed, then the dialog
		// closes; an IOException during check-in is only logged, so the refresh and close still
		// happen.
		checkInFiles();
		SOSStatusDecoratorManager.refreshWorkSpaceForSelection(files);
		super.okPressed();
	}

	/**
	 * Set the shell's title
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Check In");
	}

	/**
	 * Check In the Files
	 */
	private void checkInFiles() {
		List<String> sosCICmd = new ArrayList<String>();
		// A null TALDATO_DIR concatenates to "null/bin/soscmd", which start cannot run, ending in
		// the IOException handler.
		sosCICmd.add(SOSManager.TALDATO_DIR + "/bin/soscmd");
		sosCICmd.add("ci");
		if (discardBtn.getSelection())
			sosCICmd.add("-D");
		else if (chkInAnywayBtn.getSelection())
			sosCICmd.add("-F");

		// ProcessBuilder passes each list element as a separate argument, so the log needs no
		// quoting: typing "fix typo" yields the single argument "-aLog=fix typo".
		String log = "-aLog=" + logText.getText();
		sosCICmd.add(log);

		// Files follow all options, e.g. soscmd ci -F -aLog=fix a.c b.c for two files with the
		// default choice.
		for (int i = 0; i < files.size(); i++)
			sosCICmd.add(files.get(i));

		ProcessBuilder procBuilder = null;
		Process p = null;
		BufferedReader br = null;
		try {
			procBuilder = new ProcessBuilder(sosCICmd);
			procBuilder = procBuilder.directory(new File(
					SOSManager.SOS_WORKSPACE));
			procBuilder.redirectErrorStream(true);
			p = procBuilder.start();

			// Standard error is merged into the output that is read; reading to end of stream
			// also waits for soscmd to close its output before the status refresh.
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String output = "";
			String line = "";
			while ((line = br.readLine()) != null) {
				output += line;
				output += "\n";
			}
			br.close();
			// The output is shown whatever soscmd reports, since its exit code is not checked.
			SOSConsoleWriter.writeToConsole(output);
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE,
					"SOS Check In...");
		} catch (IOException e) {
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE,
					SOSViaEclipseLogger.getStackTrace(e));
			e.printStackTrace();
		}
	}
}
