/*
 * Drives the plug-in end to end in a running workbench. Each test builds a fresh workarea with the
 * stub soscmd and opens it as project "wa". It then runs commands through the handler service,
 * with Project Explorer active and holding the selection. Modal dialogs are answered by a timer
 * queued before the command runs: it finds the dialog by a button label, fills it and presses that
 * button, and any failure is kept in dialogFailure for tearDown to check. Results are read from
 * soscmd status and history output, new SOS console text, decorator image keys and tree labels,
 * with waitFor pumping the display until asynchronous updates land.
 */
package com.taldato.sosplugin.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.decorators.SOSStatusDecoratorManager;
import com.taldato.sosplugin.sourceprovider.SOSSourceProvider;
import com.taldato.sosplugin.util.SOSConsoleWriter;
import com.taldato.sosplugin.util.SOSViaEclipseLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.services.IEvaluationService;
import org.eclipse.ui.services.ISourceProviderService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's commands, started as a user starts them in the IDE workbench, against stubs/bin/soscmd
 * in a new workarea that is also the location of the project "wa" (a.txt and b.txt under revision
 * control, rev 1 with log "first").
 */
public class SOSPluginTest {

	/**
	 * Canonical path of the workarea folder "wa"; the project location and every soscmd run use
	 * it.
	 */
	private Path dir;
	private IProject project;
	private IResource a;
	private IResource b;
	private IWorkbenchPage page;
	/**
	 * The workbench window's shell, skipped when answer looks for a dialog and used to reach the
	 * main menu bar.
	 */
	private Shell windowShell;
	private CommonNavigator explorer;
	/**
	 * Length of the shared SOS console text when the test starts, so assertConsoleShows matches
	 * only text written during this test.
	 */
	private int consoleMark;
	/**
	 * First error thrown while answering a dialog on the timer; it cannot fail the test from
	 * there, so tearDown asserts it is null.
	 */
	private Throwable dialogFailure;

	@BeforeEach
	void setUp() throws Exception {
		// Creates temp/wa/.sos and keeps its parent, so dir is a workarea whose .sos folder
		// already exists; toRealPath resolves links in the temp path so dir compares equal to the
		// paths the plug-in reports.
		dir = Files.createDirectories(Files.createTempDirectory("sos-").toRealPath().resolve("wa/.sos")).getParent();
		Files.writeString(dir.resolve("a.txt"), "alpha\n");
		Files.writeString(dir.resolve("b.txt"), "beta\n");
		// Puts both files under revision control as revision 1 with log "first", then runs exitsos
		// so each test starts without SOS running.
		sos(null, "create", "-aLog=first", "a.txt", "b.txt");
		sos(null, "exitsos");
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The project takes the workarea as its location, so files written through dir show up in
		// it after refreshLocal.
		IProjectDescription description = workspace.newProjectDescription("wa");
		description.setLocation(IPath.fromOSString(dir.toString()));
		project = workspace.getRoot().getProject("wa");
		project.create(description, null);
		project.open(null);
		a = project.getFile("a.txt");
		b = project.getFile("b.txt");
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		windowShell = page.getWorkbenchWindow().getShell();
		// The view is kept because run and open act on its selection and assertLabel reads its
		// tree.
		explorer = (CommonNavigator) page.showView(IPageLayout.ID_PROJECT_EXPLORER);
		consoleMark = console().length();
	}

	@AfterEach
	void tearDown() throws Exception {
		// Closing with false does not save, so edits made by a test are neither written back nor
		// prompt for saving.
		page.closeAllEditors(false);
		// Running Connect To SOS while connected disconnects, as
		// disconnectExitsSOSAndRemovesTheDecorations shows, so no test leaves SOS running.
		if (SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
			run("Connect To SOS");
		}
		// Deleting with content also removes the workarea folder on disk.
		project.delete(true, true, null);
		// Checked last so the cleanup above still runs when a dialog answer failed.
		assertNull(dialogFailure);
	}

	@Test
	void connectStartsSOSAndWritesConsoleAndLog() throws Exception {
		connect(dir.toString());
		assertConsoleShows("Connected Workspace to SOS: " + dir);
		assertEquals(dir.toString(), SOSManager.SOS_WORKSPACE);
		assertTrue(Files.exists(dir.resolve(".sos/running")));
		String log = Files.readString(dir.resolve(SOSViaEclipseLogger.LOG_FILE_NAME));
		// Expects a line made of the ISO text of LocalDateTime.now(), a space and the message;
		// MULTILINE lets ^ and $ match at each line of the appended log. The log writes "To" where
		// the console writes "to".
		assertTrue(Pattern.compile("^\\d{4}-\\d\\d-\\d\\dT\\S+ Connected Workspace To SOS: " + Pattern.quote(dir.toString()) + "$",
				Pattern.MULTILINE).matcher(log).find(), log);
	}

	@Test
	void connectWithProjectExplorerClosedConnects() throws Exception {
		// With the view hidden, the command runs without its selection or active part; the view is
		// shown again so later steps still work.
		page.hideView(explorer);
		answer("OK", s -> text(s).setText(dir.toString()));
		// Called directly rather than through run, since run would reveal in and activate the
		// hidden view.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("Connect To SOS", null);
		assertConsoleShows("Connected Workspace to SOS: " + dir);
		explorer = (CommonNavigator) page.showView(IPageLayout.ID_PROJECT_EXPLORER);
	}

	@Test
	void connectWithNoFolderOrAFolderThatIsNoWorkareaFails() throws Exception {
		// Both an empty folder and a folder without .sos are refused, and SOS must not be left
		// running.
		connect("");
		assertConsoleShows("ERROR: Could not Connect Workspace to SOS: -Please Choose a Workspace to Connect to SOS.");
		Path plain = Files.createTempDirectory("sos-plain-").toRealPath();
		connect(plain.toString());
		assertConsoleShows(plain + " is not a valid SOS Workspace.");
		assertFalse(SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE));
	}

	@Test
	void disconnectExitsSOSAndRemovesTheDecorations() throws Exception {
		connect(dir.toString());
		// Waiting for the revision suffix first proves decorations were applied before
		// disconnecting removes them.
		assertLabel(a, "a.txt [1]");
		run("Connect To SOS");
		assertConsoleShows("Exiting SOS...");
		assertFalse(Files.exists(dir.resolve(".sos/running")));
		assertNull(SOSManager.SOS_WORKSPACE);
		assertLabel(a, "a.txt");
	}

	@Test
	void menuItemsFollowTheConnection() throws Exception {
		// Before connecting only the connect item shows; after connecting the variable is checked
		// both through the evaluation service and straight from the source provider.
		assertEquals(List.of("Connect Workspace to SOS..."), sosMenu());
		connect(dir.toString());
		assertEquals("Yes", sosRunningVariable());
		assertEquals("Yes", PlatformUI.getWorkbench().getService(ISourceProviderService.class)
				.getSourceProvider(SOSSourceProvider.IS_SOS_RUNNING).getCurrentState().get(SOSSourceProvider.IS_SOS_RUNNING));
		assertEquals(List.of("Close Workspace in SOS", "Open SOS", "Refresh Workspace"), sosMenu());
		run("Connect To SOS");
		assertEquals("No", sosRunningVariable());
		assertEquals(List.of("Connect Workspace to SOS..."), sosMenu());
	}

	@Test
	void openSOSStartsTheGui() throws Exception {
		connect(dir.toString());
		run("Open SOS");
		Path guiLog = dir.resolve(".sos/gui.log");
		// The GUI starts asynchronously, so the test polls for the stub's gui.log within waitFor's
		// ten seconds.
		waitFor(() -> Files.exists(guiLog));
		assertTrue(Files.readString(guiLog).contains("SOS GUI started"));
	}

	@Test
	void refreshWorkspaceShowsAnotherUsersLock() throws Exception {
		connect(dir.toString());
		// The lock is taken as user "other" outside the plug-in, so decorations stay empty until
		// Refresh Workspace queries soscmd again.
		sos("other", "co", "-aLog=x", "a.txt");
		assertEquals(List.of(), SOSStatusDecoratorManager.findImageKeysForResource(a));
		run("Refresh Workspace");
		assertEquals(List.of("Lock"), SOSStatusDecoratorManager.findImageKeysForResource(a));
	}

	@Test
	void refreshSelectionUpdatesOnlyTheSelection() throws Exception {
		Files.writeString(dir.resolve("c.txt"), "new\n");
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		connect(dir.toString());
		sos("other", "co", "-aLog=x", "a.txt", "b.txt");
		// Both files are locked, but only a is refreshed, so b keeps its earlier empty decoration.
		run("Refresh Selection", a);
		assertEquals(List.of("Lock"), SOSStatusDecoratorManager.findImageKeysForResource(a));
		assertEquals(List.of(), SOSStatusDecoratorManager.findImageKeysForResource(b));
		run("Refresh Selection", project.getFile("c.txt")); // soscmd lists nothing for a new file
	}

	@Test
	void decorationsShowTheRevisionInProjectExplorer() throws Exception {
		Files.writeString(dir.resolve("c.txt"), "new\n");
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		connect(dir.toString());
		assertLabel(a, "a.txt [1]");
		assertLabel(project, "wa [2]");
		// c.txt is not under revision control, so it gets no revision suffix.
		assertLabel(project.getFile("c.txt"), "c.txt");
	}

	@Test
	void checkOutWithAndWithoutLock() throws Exception {
		connect(dir.toString());
		// answer must be queued before run: the dialog is modal, executeCommand blocks until it
		// closes, and the timer fires from inside the dialog's event loop.
		answer("Check Out", s -> text(s).setText("editing"));
		run("SOS Check Out", a);
		// Status lines are flags, revision and path: a locked check out gives fO--, and with the
		// no-lock box ticked fW--, matching the image keys CheckOut and CheckOutNoLock.
		assertEquals("fO-- 1 ./a.txt", status("a.txt"));
		assertEquals(List.of("CheckOut"), SOSStatusDecoratorManager.findImageKeysForResource(a));
		answer("Check Out", s -> tick(s, "Do NOT Lock File (NOTE: Others may modify it.)", true));
		run("SOS Check Out", b);
		assertEquals("fW-- 1 ./b.txt", status("b.txt"));
		assertEquals(List.of("CheckOutNoLock"), SOSStatusDecoratorManager.findImageKeysForResource(b));
	}

	@Test
	void checkOutOfAFileLockedByAnotherNeedsConcurrentCheckOut() throws Exception {
		connect(dir.toString());
		sos("other", "co", "-aLog=x", "a.txt");
		// An empty fill presses Check Out with default settings, which is refused; the L flag
		// marks the other user's lock, and a concurrent check out later adds W beside it.
		answer("Check Out", s -> {});
		run("SOS Check Out", a);
		assertConsoleShows("./a.txt: refused, locked by other");
		assertEquals("f--L 1 ./a.txt", status("a.txt"));
		answer("Check Out", s -> tick(s, "Enable Concurrent Check Out", true));
		run("SOS Check Out", a);
		assertEquals("fW-L 1 ./a.txt", status("a.txt"));
	}

	@Test
	void checkInStoresTheChangeAsANewRevision() throws Exception {
		// The file is checked out and changed through soscmd before connecting, so the plug-in
		// finds it already checked out.
		sos(null, "co", "-aLog=x", "a.txt");
		Files.writeString(dir.resolve("a.txt"), "changed\n");
		connect(dir.toString());
		answer("Check In", s -> text(s).setText("second"));
		run("SOS Check In", a);
		assertEquals("f--- 2 ./a.txt", status("a.txt"));
		assertTrue(sos(null, "history", "a.txt").contains(" second\n"));
		assertLabel(a, "a.txt [2]");
	}

	@Test
	void checkInOfAnUnchangedFileSkipsDiscardsOrChecksInAnyway() throws Exception {
		sos(null, "co", "-aLog=x", "a.txt");
		connect(dir.toString());
		// Each call picks one radio choice: Skip keeps the check out (fO--), Discard ends it at
		// revision 1, and Check In Anyway, after a fresh check out, makes revision 2.
		checkInUnchanged("Skip");
		assertEquals("fO-- 1 ./a.txt", status("a.txt"));
		checkInUnchanged("Discard");
		assertEquals("f--- 1 ./a.txt", status("a.txt"));
		sos(null, "co", "-aLog=x", "a.txt");
		checkInUnchanged("Check In Anyway");
		assertEquals("f--- 2 ./a.txt", status("a.txt"));
	}

	@Test
	void createPutsANewFileUnderRevisionControl() throws Exception {
		Files.writeString(dir.resolve("c.txt"), "new\n");
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		IResource c = project.getFile("c.txt");
		connect(dir.toString());
		answer("Create", s -> text(s).setText("a new file"));
		run("SOS Create", c);
		assertConsoleShows("Created ./c.txt revision 1");
		assertTrue(sos(null, "history", "c.txt").contains(" a new file\n"));
		assertLabel(c, "c.txt [1]");
	}

	@Test
	void discardKeepsAModifiedFileUnlessUnticked() throws Exception {
		// The M flag marks the change, so the default discard is refused; unticking the box
		// discards and restores the revision 1 text "alpha\n".
		sos(null, "co", "-aLog=x", "a.txt");
		Files.writeString(dir.resolve("a.txt"), "changed\n");
		connect(dir.toString());
		answer("Discard", s -> {});
		run("SOS Discard", a);
		assertConsoleShows("./a.txt: refused, modified");
		assertEquals("fOM- 1 ./a.txt", status("a.txt"));
		answer("Discard", s -> tick(s, "Do not discard if modified", false));
		run("SOS Discard", a);
		assertEquals("f--- 1 ./a.txt", status("a.txt"));
		assertEquals("alpha\n", Files.readString(dir.resolve("a.txt")));
	}

	@Test
	void discardByEveryoneEndsAnotherUsersLock() throws Exception {
		connect(dir.toString());
		sos("other", "co", "-aLog=x", "a.txt");
		answer("Discard", s -> tick(s, "Discard selected checkouts by everyone", true));
		run("SOS Discard", a);
		assertEquals("f--- 1 ./a.txt", status("a.txt"));
		assertEquals(List.of(), SOSStatusDecoratorManager.findImageKeysForResource(a));
	}

	@Test
	void historyShowsEveryRevisionWithItsLog() throws Exception {
		sos(null, "co", "-aLog=x", "a.txt");
		Files.writeString(dir.resolve("a.txt"), "changed\n");
		sos(null, "ci", "-aLog=second", "a.txt");
		connect(dir.toString());
		// One-element array so the lambda can hand out the dialog text, read before OK is pressed.
		String[] shown = new String[1];
		answer("OK", s -> shown[0] = text(s).getText());
		run("SOS History", a);
		// The expected text lists the newest revision first, each with its log message.
		assertTrue(shown[0].matches("History of \\./a\\.txt:\n2 .* second\n1 .* first\n"), shown[0]);
		assertConsoleShows("History of ./a.txt:");
	}

	@Test
	void editingAFileOpenedFromProjectExplorerChecksItOut() throws Exception {
		Files.writeString(dir.resolve("c.txt"), "new\n");
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		// Collects every status logged by any plug-in during the edits; editing c.txt, which
		// soscmd does not track, must log none.
		List<IStatus> errors = new ArrayList<>();
		ILogListener logListener = (status, plugin) -> errors.add(status);
		Platform.addLogListener(logListener);
		connect(dir.toString());
		// The file is opened as a user would, then its document is changed, which is what must
		// cause the check out.
		open(a);
		edit(a);
		assertEquals("fO-- 1 ./a.txt", status("a.txt"));
		open(project.getFile("c.txt")); // not under revision control
		edit(project.getFile("c.txt"));
		Platform.removeLogListener(logListener);
		assertEquals(List.of(), errors);
	}

	/** Opens the file from Project Explorer, as a double-click does. */
	private void open(IResource file) {
		// Activating the view and revealing the file selects its tree item; a DefaultSelection
		// event naming that item is what a double-click sends.
		page.activate(explorer);
		explorer.selectReveal(new StructuredSelection(file));
		Tree tree = explorer.getCommonViewer().getTree();
		Event open = new Event();
		open.item = tree.getSelection()[0];
		tree.notifyListeners(SWT.DefaultSelection, open);
	}

	private void edit(IResource file) {
		// Finds the editor already open on the file; setting its document changes the text without
		// saving it.
		ITextEditor editor = (ITextEditor) ResourceUtil.findEditor(page, (IFile) file);
		editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("edited\n");
	}

	@Test
	void exitDialogExitsSOSOnYesOnly() throws Exception {
		connect(dir.toString());
		// Run in Background must leave SOS running; only Yes exits it.
		answer("Run in Background", s -> {});
		new SOSExitDialog(windowShell).open();
		assertTrue(Files.exists(dir.resolve(".sos/running")));
		answer("Yes", s -> {});
		new SOSExitDialog(windowShell).open();
		assertFalse(Files.exists(dir.resolve(".sos/running")));
		assertConsoleShows("Exiting SOS...");
		// as Eclipse would on closing: the listener and the menu state go with the workbench
		SOSManager.removeAutoCheckoutListener();
		SOSManager.setSOSMenuItemsState(false);
	}

	@Test
	void handlersWithoutAConnectionOnlyWriteAnError() throws Exception {
		String[][] commands = { { "Open SOS", "ERROR - Cannot Open SOS: Please Connect Workspace to SOS." },
				{ "Refresh Workspace", "ERROR: Please Connect Workspace to SOS." },
				{ "SOS Check Out", "ERROR: Cannot Check Out - Please Connect Workspace to SOS." },
				{ "SOS Check In", "ERROR: Cannot Check In - Please Connect Workspace to SOS." },
				{ "SOS Create", "ERROR: Please connect to workarea in SOS!!" },
				{ "SOS Discard", "ERROR: Cannot Discard - Please Connect Workspace to SOS." },
				{ "SOS History", "ERROR: Cannot Show History - Please Connect Workspace to SOS." } };
		// No answer is queued, so each handler must only write its error line and open no dialog.
		for (String[] command : commands) {
			run(command[0], a); // a dialog would block here
			assertConsoleShows(command[1]);
		}
	}

	private void checkInUnchanged(String ifNoChange) throws Exception {
		answer("Check In", s -> tick(s, ifNoChange, true));
		run("SOS Check In", a);
	}

	private void connect(String folder) throws Exception {
		// Types the folder into the dialog's first text field and presses OK.
		answer("OK", s -> text(s).setText(folder));
		run("Connect To SOS");
	}

	/** Selects the resources in Project Explorer and runs the command, as its menu item does. */
	private void run(String commandId, IResource... selection) throws Exception {
		// The selection is set before the view is activated and the command runs, so handlers
		// reading the current selection get these resources; with none given, the selection is
		// empty.
		explorer.selectReveal(new StructuredSelection(selection));
		page.activate(explorer);
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
	}

	/** Once the dialog with the given button shows, fills it in and presses that button. */
	private void answer(String button, Consumer<Shell> fill) {
		// Tests run on the UI thread, so timerExec callbacks run while a modal dialog's event loop
		// spins.
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			// Counts polls; after 100 polls 100 ms apart, about ten seconds, the timer stops
			// rescheduling.
			int tries;

			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					Button pressed = button(shell, button);
					// The main window and hidden shells are skipped, and a shell counts only if
					// the wanted button is somewhere in its widget tree.
					if (shell != windowShell && shell.isVisible() && pressed != null) {
						try {
							fill.accept(shell);
							// Pressing is simulated by sending Selection to the button's
							// listeners; a dialog that closes on it is disposed by the time this
							// returns, which is checked next.
							pressed.notifyListeners(SWT.Selection, new Event());
							if (!shell.isDisposed()) {
								throw new AssertionError(button + " left the dialog open");
							}
						} catch (Throwable t) {
							// Stored rather than thrown, since an exception here would leave
							// through the dialog's event loop instead of the test; closing the
							// shell lets the blocked command return.
							dialogFailure = t;
							shell.close();
						}
						// Stops without rescheduling, so one answer handles exactly one dialog.
						return;
					}
				}
				if (++tries < 100) {
					display.timerExec(100, this);
				}
			}
		});
	}

	private static Button button(Composite parent, String label) {
		for (Control child : parent.getChildren()) {
			// Mnemonic markers are dropped before comparing, so "&OK" matches "OK"; the search is
			// depth first and returns the first match.
			Button found = child instanceof Button b && b.getText().replace("&", "").equals(label) ? b
					: child instanceof Composite c ? button(c, label) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Text text(Composite parent) {
		for (Control child : parent.getChildren()) {
			// Returns the first Text in depth-first order, or null when the tree has none.
			Text found = child instanceof Text t ? t : child instanceof Composite c ? text(c) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Sets a check box, or picks a radio button (clearing the others of its group). */
	private static void tick(Shell shell, String label, boolean on) {
		Button box = button(shell, label);
		// setSelection does not clear the other radios of a group, so every Button sharing the
		// parent is cleared first.
		if ((box.getStyle() & SWT.RADIO) != 0) {
			for (Control sibling : box.getParent().getChildren()) {
				if (sibling instanceof Button radio) {
					radio.setSelection(false);
				}
			}
		}
		box.setSelection(on);
	}

	/** Runs stubs/bin/soscmd in the workarea, as USER user where given, and returns its output. */
	private String sos(String user, String... args) throws Exception {
		// Runs soscmd from SOSManager.TALDATO_DIR/bin with the workarea as working folder, so
		// relative names such as a.txt resolve there.
		ProcessBuilder builder = new ProcessBuilder(SOSManager.TALDATO_DIR + "/bin/soscmd").directory(dir.toFile());
		builder.command().addAll(List.of(args));
		if (user != null) {
			builder.environment().put("USER", user);
		}
		Process process = builder.start();
		// All output is read before waitFor so a full pipe cannot stall the process; only standard
		// output is read, decoded with the default charset.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	private String status(String path) throws Exception {
		// trim drops the trailing newline, giving values such as "fO-- 1 ./a.txt".
		return sos(null, "status", path).trim();
	}

	private static String console() {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (SOSConsoleWriter.CONSOLE_NAME.equals(console.getName())) {
				return ((MessageConsole) console).getDocument().get();
			}
		}
		// Empty when the SOS console has not been added yet, as before its first write.
		return "";
	}

	private void assertConsoleShows(String text) throws Exception {
		// Searches only after consoleMark; the second check after polling puts the whole console
		// text in the failure message.
		waitFor(() -> console().indexOf(text, consoleMark) >= 0);
		assertTrue(console().indexOf(text, consoleMark) >= 0, console());
	}

	private void assertLabel(IResource resource, String label) throws Exception {
		// Expanding the project one level creates the file items, since testFindItem only finds
		// items that exist; labels change asynchronously, hence the polling.
		explorer.getCommonViewer().expandToLevel(project, 1);
		waitFor(() -> label.equals(treeLabel(resource)));
		assertEquals(label, treeLabel(resource));
	}

	private String treeLabel(IResource resource) {
		Object item = explorer.getCommonViewer().testFindItem(resource);
		// null when the resource has no tree item, which makes assertLabel fail showing null.
		return item instanceof TreeItem treeItem ? treeItem.getText() : null;
	}

	/** The items that the main menu's SOS menu shows when opened. */
	private List<String> sosMenu() {
		for (MenuItem item : windowShell.getMenuBar().getItems()) {
			if (item.getText().replace("&", "").equals("SOS")) {
				// The Show event lets the menu update its items before they are read, and Hide
				// ends it again; null is returned when there is no SOS menu.
				item.getMenu().notifyListeners(SWT.Show, new Event());
				List<String> labels = Arrays.stream(item.getMenu().getItems()).map(MenuItem::getText).toList();
				item.getMenu().notifyListeners(SWT.Hide, new Event());
				return labels;
			}
		}
		return null;
	}

	private static Object sosRunningVariable() {
		// Holds "Yes" or "No" as published by the plug-in's source provider.
		return PlatformUI.getWorkbench().getService(IEvaluationService.class).getCurrentState().getVariable(SOSSourceProvider.IS_SOS_RUNNING);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits up to ten seconds, dispatching UI events so asynchronous work on this thread can
		// run and sleeping 10 ms when none are pending; on timeout it returns quietly and callers
		// assert again.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!Display.getCurrent().readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}
}
