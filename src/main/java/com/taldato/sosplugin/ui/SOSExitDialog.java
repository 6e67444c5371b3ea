/*
 * Asks whether to exit SOS. Yes calls SOSManager.exitSOS and closes the dialog, while Run in
 * Background only closes it. The dialog area puts an icon, a text spacer and the question in one
 * row, and the button bar is rebuilt without the base class's buttons.
 */
package com.taldato.sosplugin.ui;

import com.taldato.sosplugin.SOSManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SOSExitDialog extends Dialog {

	/**
	 * Protected, so only classes in this package or subclasses can open it.
	 */
	protected SOSExitDialog(final Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		final GridLayout layout = new GridLayout(3, false);
		container.setLayout(layout);
		
		//icon
		final Label image = new Label(container, SWT.NONE);
	    image.setImage(container.getDisplay().getSystemImage(SWT.ICON_QUESTION));
	    image.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		//space
	    final Label spacer = new Label(container, SWT.CENTER);
	    spacer.setText("                   ");
	    GridData data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
	    spacer.setLayoutData(data);
	    
	    final Label exitSOSLabel = new Label(container, SWT.NONE);
		exitSOSLabel.setText("\nExit SOS?");
		data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		data.widthHint = 200;
		data.heightHint = 50;
		exitSOSLabel.setLayoutData(data);
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// Replaces the base button bar entirely. Because super is not called there is no Cancel
		// button, and the bar is centered.
		final GridLayout layout = new GridLayout(2, false);
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		
		createButton(parent, IDialogConstants.OK_ID, "Yes", false);
		
		// This is the default button, so Enter chooses it. The base class does not close the
		// dialog for NO_ID, so the listener closes it without calling exitSOS.
		final Button backGroundBtn = createButton(parent, IDialogConstants.NO_ID, "Run in Background", true);
		backGroundBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
               SOSExitDialog.this.close();
            }
          });
	}

	/**
	 * Reached through the base class's OK handling. Yes is the only path that calls exitSOS, and
	 * it does so before the dialog closes.
	 */
	@Override
	protected void okPressed() {
		// OK pressed
		SOSManager.exitSOS();
		super.okPressed();
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText("Exit SOS");
	}
	
}
