/*
 * Shows a modal dialog where the user types or browses for a workspace directory, and on OK tries
 * to connect that directory to SOS before the dialog closes. connectWSToSOS stores the path in
 * SOSManager.SOS_WORKSPACE, runs "soscmd status" there, then asks SOSManager.isSOSRunning whether
 * the workspace is live. On success it enables the SOS menu items, refreshes the decorators,
 * registers a workbench shutdown listener (guarded by a static flag) and, when
 * SOS_ECLIPSE_AUTO_CHECKOUT is set, hooks an open listener on the Project Explorer that checks a
 * file out when its editor changes. Failures go to the console and the SOS log, and I/O or
 * interrupt failures also reset the shared workspace and status map.
 */
package com.taldato.sosplugin.ui;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.SOSWorkSpaceObjectStatus;
import com.taldato.sosplugin.decorators.SOSStatusDecoratorManager;
import com.taldato.sosplugin.util.SOSConsoleWriter;
import com.taldato.sosplugin.util.SOSViaEclipseLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.util.IOpenEventListener;
import org.eclipse.jface.util.OpenStrategy;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * <code>ConnectWSToSOSDialog</code> class is used to display the dialog to
 * choose Work Space to Connect to SOS.
 * 
 */
public class ConnectWSToSOSDialog extends Dialog {

	/**
	 * The parent shell, kept so the Browse directory dialog and the exit dialog shown at shutdown
	 * are parented to it.
	 */
	private Shell shell = null;

	private Label workSpaceDirLabel = null;

	/**
	 * Its text is read in connectWSToSOS and is checked only for being non-empty.
	 */
	private Text workSpaceDirTxtBox = null;

	private Button browseBtn = null;

	/**
	 * Set once the workbench listener is added; one listener serves every later connect.
	 */
	private static boolean workBenchListenerAdded = false;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public ConnectWSToSOSDialog(Shell parentShell) {
		super(parentShell);

		this.shell = parentShell;
	}

	/**
	 * Creates dialog box area.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Three columns hold the label, text box and Browse button in one row.
		GridLayout layout = new GridLayout(3, false);
		container.setLayout(layout);

		workSpaceDirLabel = new Label(container, SWT.NONE);
		workSpaceDirLabel.setText("Workspace Dir:");
		GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		workSpaceDirLabel.setLayoutData(data);

		workSpaceDirTxtBox = new Text(container, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		data.minimumHeight = 100;
		data.minimumWidth = 300;
		workSpaceDirTxtBox.setLayoutData(data);

		browseBtn = new Button(container, SWT.PUSH);
		browseBtn.setText("Browse...");
		data = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
		browseBtn.setLayoutData(data);
		browseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(shell);
				dialog.setMessage("Select the Workspace Directory");
				// open returns null when the user cancels, so the text box keeps whatever was
				// typed before.
				String path = dialog.open();
				if (path != null) {
					workSpaceDirTxtBox.setText(path);
				}

			}
		});

		return container;
	}

	@Override
	protected void okPressed() {
		// The connect runs while the widgets still exist, before super.okPressed closes the
		// dialog; the dialog closes whether or not the connect succeeds, and errors appear only on
		// the console.
		connectWSToSOS();
		super.okPressed();
	}

	/**
	 * Connects the Work Space to SOS.
	 */
	private void connectWSToSOS() {
		String workSpaceDir = workSpaceDirTxtBox.getText();
		ProcessBuilder procBuilder = null;
		Process p = null;
		// TALDATO_DIR is prefixed to the soscmd path, so without it no command can be built and
		// the dialog only reports the error.
		if (SOSManager.TALDATO_DIR == null) {
			SOSConsoleWriter.writeToConsole("ERROR: Could not Connect Workspace to SOS: "
					+ "- Environment Variable TALDATO_DIR Not Set.");
			return;
		}
		if (workSpaceDir == null || workSpaceDir.isEmpty()) {
			SOSConsoleWriter.writeToConsole("ERROR: Could not Connect Workspace to SOS: "
					+ "-Please Choose a Workspace to Connect to SOS.");
			return;
		}
		// The workspace is set before the status command runs, so it stays set when the directory
		// turns out not to be a valid SOS workspace; only the exception paths reset it to null.
		SOSManager.SOS_WORKSPACE = workSpaceDir;
		try {
			// Example: with TALDATO_DIR "/opt/t" the command is "/opt/t/bin/soscmd status", run
			// with the chosen directory as its working directory.
			procBuilder = new ProcessBuilder(SOSManager.TALDATO_DIR
					+ "/bin/soscmd", "status");
			procBuilder = procBuilder.directory(new File(
					SOSManager.SOS_WORKSPACE));
			// The output is not used; discarding it keeps a long status from filling the pipe.
			procBuilder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
			p = procBuilder.start();
			// waitFor blocks the UI thread until soscmd exits; its exit code is ignored and the
			// decision rests on isSOSRunning.
			p.waitFor();
			if (SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
				SOSManager.setSOSMenuItemsState(true);
				SOSStatusDecoratorManager.refreshWorkSpaceForRoot();
				// Only the first successful connect registers the workbench listener.
				addWorkBenchListenerForSOS();
				// Only whether the setting is non-null matters here; its value is not examined.
				if (SOSManager.SOS_ECLIPSE_AUTO_CHECKOUT != null) {
					addAutoCheckOutListener();
				}
				SOSConsoleWriter
						.writeToConsole("Connected Workspace to SOS: "
								+ SOSManager.SOS_WORKSPACE);
				SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE,
						"Connected Workspace To SOS: "
								+ SOSManager.SOS_WORKSPACE);
			}

			else {
				SOSConsoleWriter
						.writeToConsole("ERROR: Could not Connect Workspace to SOS: "
								+ SOSManager.SOS_WORKSPACE
								+ " is not a valid SOS Workspace.\n"
								+ "Please select a valid Workspace to connect to SOS.");
				SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE,
						"Could not Connect Workspace to SOS: "
								+ SOSManager.SOS_WORKSPACE);
			}
		} catch (InterruptedException e) {
			SOSConsoleWriter
					.writeToConsole("ERROR: Could not Connect Workspace to SOS: "
							+ SOSManager.SOS_WORKSPACE
							+ " is not a valid SOS Workspace.\n"
							+ "Please select a valid Workspace to connect to SOS.");
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE,
					"Could not Connect Workspace to SOS: "
							+ SOSManager.SOS_WORKSPACE);
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE,
					SOSViaEclipseLogger.getStackTrace(e));
			// Both shared values are reset to null, undoing the assignment made before the command
			// ran.
			SOSManager.SOS_WORKSPACE = null;
			SOSStatusDecoratorManager.sosResourceAndStatusMap = null;
			e.printStackTrace();
		} catch (IOException e) {
			SOSConsoleWriter
					.writeToConsole("ERROR: Could not Connect Workspace to SOS: "
							+ SOSManager.SOS_WORKSPACE
							+ " is not a valid SOS Workspace.\n"
							+ "Please select a valid Workspace to connect to SOS.");
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE,
					"Could not Connect Workspace to SOS: "
							+ SOSManager.SOS_WORKSPACE);
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE,
					SOSViaEclipseLogger.getStackTrace(e));
			SOSManager.SOS_WORKSPACE = null;
			SOSStatusDecoratorManager.sosResourceAndStatusMap = null;
			e.printStackTrace();
		}
	}

	/**
	 * Add AutoCheckOutListener to the open strategy.
	 */
	private void addAutoCheckOutListener() {
		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		// Auto checkout is tied to the Project Explorer view; while that view is not open it is not
		// wired up.
		final IViewPart viewPart = page
				.findView(IPageLayout.ID_PROJECT_EXPLORER);
		if (!(viewPart instanceof CommonNavigator))
			return;
		CommonNavigator nav = (CommonNavigator) viewPart;
		CommonViewer viewer = nav.getCommonViewer();
		// The OpenStrategy follows the viewer control's open gestures and is handed to SOSManager
		// together with the listener built below.
		OpenStrategy openSOSFilesStrategy = new OpenStrategy(viewer.getControl());
		SOSManager.setOpenStrategyForSOSFiles(openSOSFilesStrategy);
		IOpenEventListener checkOutListener = new IOpenEventListener() {
			@Override
			public void handleOpen(SelectionEvent event) {
				// The selection is read from the view when the open fires, not from the event;
				// only the first element of a tree selection counts, and adapting it to IResource
				// yields null for nodes that are not resources.
				ISelection selection = viewPart.getSite().getSelectionProvider()
						.getSelection();
				IResource res = null;
				if (selection instanceof ITreeSelection) {
					ITreeSelection treeSelection = (ITreeSelection) selection;
					Object firstElement = treeSelection.getFirstElement();
					res = Platform.getAdapterManager().getAdapter(
							firstElement, IResource.class);
				}
				if (res != null && res.getType() == IResource.FILE) {
					final IResource fileRes = res;
					final IPath path = res.getLocation();
					IEditorPart editorPart = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage()
							.findEditor(new FileEditorInput((IFile) fileRes));
					// The listener goes on the text editor open for this file; none is added when
					// the file has no editor or one that is not an ITextEditor.
					if (!(editorPart instanceof ITextEditor))
						return;
					ITextEditor editor = (ITextEditor) editorPart;
					// Each open of the file adds another property listener to its editor; the
					// listener reacts to any property change, such as the dirty flag turning on
					// with the first edit, since propId is not checked.
					editor.addPropertyListener(new IPropertyListener() {
						@Override
						public void propertyChanged(Object source, int propId) {
							// The one-element list holds the file's absolute filesystem path, the
							// form passed to both checkOutFiles and refreshWorkSpaceForSelection.
							ArrayList<String> files = new ArrayList<String>();
							files.add(path.toString());
							if (!SOSManager
									.isSOSRunning(SOSManager.SOS_WORKSPACE))
								return;
							// Files with no entry in the status map (not under revision control),
							// already checked out, locked or checked out without a lock are left
							// alone.
							SOSWorkSpaceObjectStatus anObj = SOSStatusDecoratorManager.sosResourceAndStatusMap
									.get(fileRes);
							if (anObj == null || anObj.isCheckedOut() || anObj.isLocked()
									|| anObj.isCheckedOutWithoutLock())
								return;
							SOSManager.checkOutFiles(files);
							SOSStatusDecoratorManager
									.refreshWorkSpaceForSelection(files);
						}
					});
				}
			}
		};
		SOSManager.setAutoCheckOutListener(checkOutListener);
		openSOSFilesStrategy.addOpenListener(checkOutListener);
	}

	/**
	 * Add WorkbenchListener to ensure that SOS is closed properly before
	 * Eclipse exit.
	 */
	private void addWorkBenchListenerForSOS() {
		// The flag is static, so repeated connects, even from new dialog instances, do not stack
		// shutdown listeners.
		if (workBenchListenerAdded)
			return;
		workBenchListenerAdded = true;
		PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
			// Every branch returns true, so this listener never vetoes Eclipse exit; it only
			// decides what to do with SOS first.
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				if (!SOSManager.isSOSRunning(
						SOSManager.SOS_WORKSPACE))
					return true;
				// With no SOS_ECLIPSE_EXIT setting the user is asked through SOSExitDialog; "1"
				// exits SOS directly; any other value leaves SOS running.
				if (SOSManager.SOS_ECLIPSE_EXIT == null) {
					SOSExitDialog exitDialog = new SOSExitDialog(shell);
					exitDialog.open();
					return true;
				}
				if (SOSManager.SOS_ECLIPSE_EXIT.equals("1"))
					SOSManager.exitSOS();

				return true;
			}

			@Override
			public void postShutdown(IWorkbench workbench) {
				// Nothing to perform
			}
		});

	}

	/**
	 * Set the shell's title
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Connect Workspace to SOS");
	}

	@Override
	protected boolean isResizable() {
		return false;
	}
}
