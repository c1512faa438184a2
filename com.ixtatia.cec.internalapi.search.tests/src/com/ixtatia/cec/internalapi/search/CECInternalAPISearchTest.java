/*
 * Drives the plugin's search and known-issue features end to end inside a running workbench, on
 * the UI thread. Each test starts from a Java project P with source files A and B and a JDT type
 * filter. It runs registered commands through the handler service, then checks the problem
 * markers, P's JDT core settings file and the stored known-issue preference. The helpers at the
 * end create projects and files, pump the SWT event loop until builds, jobs or views catch up, and
 * find widgets on the known-issues preference page.
 */
package com.ixtatia.cec.internalapi.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.markers.MarkerItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ixtatia.cec.internalapi.knownissues.CECIntlAPIKnownIssues;
import com.ixtatia.cec.internalapi.knownissues.Project;
import com.ixtatia.cec.internalapi.prefmgr.CECIntlAPIKnownIssuesManager;

public class CECInternalAPISearchTest {

	/**
	 * Command ids passed to execute; the add command acts on the Problems view selection, which
	 * showInProblemsView sets up first.
	 */
	static final String SEARCH = "com.ixtatia.cec.internalapi.search.commands.search";
	static final String ADD_KNOWN_ISSUE = "com.ixtatia.cec.internalapi.search.commands.addKnownIssue";
	/**
	 * JDT UI preference holding the semicolon-separated type filter list that the search reads;
	 * setTypeFilter writes it.
	 */
	static final String TYPE_FILTER = "org.eclipse.jdt.ui.typefilter.enabled";
	static final String INTERNAL = "com.cec.internal";
	static final String A_JAVA = "package app;\n\nimport com.cec.internal.Engine;\nimport com.cec.api.Service;\n\npublic class A {\n}\n";
	static final String B_JAVA = "package app;\n// \u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\nimport com.cec.internal.Engine;\nimport com.cec.impl.Core;\n\npublic class B {\n}\n";
	/**
	 * Prefix of the known-issue line in a project's .settings/org.eclipse.jdt.core.prefs; after it
	 * each package is written as package&path&path; one group after another.
	 */
	static final String KEY_LINE = Activator.CEC_JDT_COREPREF_KEY + "=";

	/**
	 * Recreated by setUp for every test; a and b are the two source files in P.
	 */
	IProject project;
	IFile a;
	IFile b;

	@BeforeEach
	public void setUp() throws Exception {
		// The filter covers the whole internal package and one type of the impl package, so A has
		// one match and B has two.
		setTypeFilter("com.cec.internal.*;com.cec.impl.Core");
		project = createProject("P");
		a = createFile(project, "src/app/A.java", A_JAVA);
		b = createFile(project, "src/app/B.java", B_JAVA);
	}

	@AfterEach
	public void tearDown() throws Exception {
		// Closes editors and discards unsaved changes before the files they show are deleted.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		// Deletes contents too and forces deletion, so files changed directly with java.nio do not
		// stop it.
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			p.delete(true, true, null);
		}
		// Clears the stored known issues; the type filter is not reset here because setUp sets it
		// again.
		jdtUi().remove(Activator.KNOWN_ISSUES_PRE_FKEY);
	}

	/* The Project menu command marks each import of a filtered package, and nothing else */
	@Test
	public void searchCommandMarksFilteredImports() throws Exception {
		// Clears the cursor first, so the null check after the command shows the busy cursor was
		// removed rather than never set.
		Display.getCurrent().getActiveShell().setCursor(null);
		execute(SEARCH);
		assertNull(Display.getCurrent().getActiveShell().getCursor(), "the busy cursor is taken off again");
		IMarker[] markers = cecMarkers(a);
		assertEquals(1, markers.length);
		IMarker m = markers[0];
		assertEquals("CEC non-Public API", m.getAttribute(IMarker.MESSAGE));
		assertEquals(INTERNAL, m.getAttribute(CECInternalAPIExplorer.MARKER_ATT_PKG_NAME));
		assertEquals(3, m.getAttribute(IMarker.LINE_NUMBER, -1));
		// The marker spans only the package name: for A_JAVA it starts at 21 and ends at 37, the
		// 16 characters of com.cec.internal, not the type name.
		int start = A_JAVA.indexOf("com.cec.internal.Engine");
		assertEquals(start, m.getAttribute(IMarker.CHAR_START, -1));
		assertEquals(start + INTERNAL.length(), m.getAttribute(IMarker.CHAR_END, -1));
	}

	/* Known issues from the project's settings file; line numbers after non-ASCII text; a changed filter */
	@Test
	public void searchRules() throws Exception {
		// Writes the known issue only to P's settings file; the check on storedKnownIssues below
		// shows the search took this entry into the stored preference.
		setProjectKnownIssues(INTERNAL + "&/P/src/app/B.java;");
		execute(SEARCH);
		assertEquals(Set.of(INTERNAL), packages(a));
		IMarker[] markers = cecMarkers(b);
		assertEquals(1, markers.length, "B's internal import is a known issue, its impl import is not");
		assertEquals("com.cec.impl", markers[0].getAttribute(CECInternalAPIExplorer.MARKER_ATT_PKG_NAME));
		assertEquals(4, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
		assertEquals(Map.of(INTERNAL, Set.of("/P/src/app/B.java")), storedKnownIssues());

		/* the search matches package names in any case; the rebuilt regex keeps only the current filter's */
		setTypeFilter("com.cec.Internal.*;com.cec.impl.Core");
		// After this run A has no marker, so the marker from the first run was not kept, and B
		// still shows only the impl package.
		execute(SEARCH);
		assertEquals(Set.of(), packages(a));
		assertEquals(Set.of("com.cec.impl"), packages(b));

		/* a filter with a leading wildcard segment */
		setTypeFilter("*.internal.*");
		// The leading * stands for any package prefix, so com.cec.internal matches and A is marked
		// again.
		execute(SEARCH);
		assertEquals(Set.of(INTERNAL), packages(a));
	}

	/* An empty type filter is reported in the log and nothing is marked any more */
	@Test
	public void emptyTypeFilterLogsErrorAndMarksNothing() throws Exception {
		// The first run leaves a marker on A, so the zero counts at the end show the empty filter
		// removed existing markers.
		execute(SEARCH);
		assertEquals(1, cecMarkers(a).length);
		List<IStatus> logged = new ArrayList<>();
		// Collects every status the plugin logs while the empty filter is in use.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Activator.getDefault().getLog().addLogListener(listener);
		try {
			setTypeFilter("");
			execute(SEARCH);
		} finally {
			Activator.getDefault().getLog().removeLogListener(listener);
			// Restored in finally so the filter is back even if execute throws.
			setTypeFilter("com.cec.internal.*;com.cec.impl.Core");
		}
		// One run with an empty filter logs exactly one error.
		assertEquals(1, logged.size());
		IStatus status = logged.get(0);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(Activator.ERROR_PREF_NOT_IMPORTED, status.getCode());
		assertEquals(Activator.PLUGIN_ID, status.getPlugin());
		assertEquals(Messages.CECInternalAPIExplorer_TYPE_FILTER_NOT_IMPORTED, status.getMessage());
		assertEquals(0, cecMarkers(a).length);
		assertEquals(0, cecMarkers(b).length);
	}

	/* The listener registered at start-up searches the file of the active editor after a build */
	@Test
	public void buildOfEditedFileMarksItsImports() throws Exception {
		// C has no imports and is built before it is opened, so its marker can only come from the
		// build that follows the save.
		IFile c = createFile(project, "src/app/C.java", "package app;\n\npublic class C {\n}\n");
		waitForBuild();
		ITextEditor editor = (ITextEditor) IDE.openEditor(page(), c);
		// Puts A's text, renamed to class C, into the editor; saving it starts an auto-build
		// without any search command.
		editor.getDocumentProvider().getDocument(editor.getEditorInput()).set(A_JAVA.replace("class A", "class C"));
		editor.doSave(null);
		// Waits up to a minute for the listener to mark C.
		waitUntil(() -> packages(c).equals(Set.of(INTERNAL)), 60000);
		assertEquals(Set.of(INTERNAL), packages(c));
		// A stays unmarked, so only the file in the active editor was searched.
		assertEquals(0, cecMarkers(a).length);
	}

	/* The Problems view's selected markers become known issues */
	@Test
	public void addKnownIssueCommand() throws Exception {
		// Only the internal package is filtered, so D's single-type and on-demand imports each get
		// one marker.
		setTypeFilter("com.cec.internal.*");
		IFile d = createFile(project, "src/app/D.java", "package app;\nimport com.cec.internal.Engine;\nimport com.cec.internal.*;\nclass D {}\n");
		execute(SEARCH);
		IMarker[] dMarkers = cecMarkers(d);
		assertEquals(2, dMarkers.length);
		// Selects A's marker and both of D's in the Problems view, which the add command takes as
		// its input.
		showInProblemsView(cecMarkers(a)[0], dMarkers[0], dMarkers[1]);
		execute(ADD_KNOWN_ISSUE);
		// All three markers go away, and D is stored once although two of its markers were
		// selected.
		assertEquals(0, cecMarkers(a).length + cecMarkers(d).length);
		assertEquals(Map.of(INTERNAL, Set.of("/P/src/app/A.java", "/P/src/app/D.java")), storedKnownIssues());
		// The order of paths in the settings line is not fixed, so the trailing ; is dropped, the
		// line is split on & and the paths are compared sorted.
		List<String> line = Arrays.asList(projectKnownIssuesLine().replace(";", "").split("&"));
		assertEquals(KEY_LINE + INTERNAL, line.get(0));
		assertEquals(List.of("/P/src/app/A.java", "/P/src/app/D.java"), line.subList(1, line.size()).stream().sorted().toList());
		// A new search leaves the known issues unmarked.
		execute(SEARCH);
		assertEquals(0, cecMarkers(a).length + cecMarkers(d).length);

		// A problem marker without the CEC attribute; with only it selected the command is not
		// enabled, so executeCommand throws.
		IMarker plain = a.createMarker(IMarker.PROBLEM);
		plain.setAttributes(new String[] { IMarker.MESSAGE, IMarker.SEVERITY }, new Object[] { "plain", IMarker.SEVERITY_ERROR });
		assertEquals(1, showInProblemsView(plain).size());
		assertThrows(NotEnabledException.class, () -> execute(ADD_KNOWN_ISSUE));
	}

	/* The preference page lists, unchecks, deletes and stores known issues */
	@Test
	public void knownIssuesPreferencePage() throws Exception {
		PreferenceDialog dialog = openKnownIssuesPage();
		assertEquals(0, tree(dialog).getItemCount(), "nothing is listed before a known issue is added");
		dialog.close();

		// Two packages, internal with A and B and impl with B, written both to the stored
		// preference and to P's settings file.
		String issues = INTERNAL + "&/P/src/app/A.java&/P/src/app/B.java;com.cec.impl&/P/src/app/B.java;";
		Activator.getDefault().setknownIssuePackagePreference(issues);
		setProjectKnownIssues(issues);
		dialog = openKnownIssuesPage();
		Tree tree = tree(dialog);
		// Items are keyed by the package label, and by the package label plus the path for each
		// resource child, giving the five keys checked below.
		Map<String, TreeItem> items = new HashMap<>();
		for (TreeItem pkg : tree.getItems()) {
			items.put(pkg.getText(), pkg);
			for (TreeItem res : pkg.getItems()) {
				items.put(pkg.getText() + res.getText(), res);
			}
		}
		assertEquals(Set.of(INTERNAL, INTERNAL + "/P/src/app/A.java", INTERNAL + "/P/src/app/B.java", "com.cec.impl",
				"com.cec.impl/P/src/app/B.java"), items.keySet());
		assertTrue(items.values().stream().allMatch(TreeItem::getChecked));
		// Delete starts disabled while every item is checked.
		Button delete = button(dialog.getShell(), "Delete unchecked elements");
		assertFalse(delete.isEnabled());

		uncheck(items.get(INTERNAL + "/P/src/app/A.java"));
		assertTrue(items.get(INTERNAL).getChecked(), "a checked sibling keeps the package checked");
		assertTrue(delete.isEnabled());
		// Unchecking a package unchecks its resources too.
		uncheck(items.get("com.cec.impl"));
		assertFalse(items.get("com.cec.impl/P/src/app/B.java").getChecked());

		// Delete removes the unchecked resource A and the whole impl package from P's settings
		// file, leaving internal with B.
		delete.notifyListeners(SWT.Selection, new Event());
		assertEquals(KEY_LINE + INTERNAL + "&/P/src/app/B.java;", projectKnownIssuesLine());
		// OK is found by id, since JFace dialogs store each button's id as its data; after OK the
		// stored preference matches the settings file.
		button(dialog.getShell(), IDialogConstants.OK_ID).notifyListeners(SWT.Selection, new Event());
		assertEquals(Map.of(INTERNAL, Set.of("/P/src/app/B.java")), storedKnownIssues());
	}

	/* Delete on the page: a path stored with '\\', and a first project outside the workspace folder */
	@Test
	public void knownIssuesPageDeletesFromEachProjectsSettings() throws Exception {
		// Project A lives in a temporary directory outside the workspace folder, and its settings
		// list /A/X.java under internal.
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("A");
		description.setLocation(new org.eclipse.core.runtime.Path(Files.createTempDirectory("outside").toString()));
		IProject outside = ResourcesPlugin.getWorkspace().getRoot().getProject("A");
		outside.create(description, null);
		outside.open(null);
		createFile(outside, ".settings/org.eclipse.jdt.core.prefs", "eclipse.preferences.version=1\n" + KEY_LINE + INTERNAL + "&/A/X.java;\n");
		setProjectKnownIssues(INTERNAL + "&/P/src/app/A.java&/P/src/app/B.java;");
		// The stored preference lists P's A.java with backslashes and A's X.java, but not P's
		// B.java, so the page shows only those two under internal.
		Activator.getDefault().setknownIssuePackagePreference(INTERNAL + "&\\P\\src\\app\\A.java&/A/X.java;");
		PreferenceDialog dialog = openKnownIssuesPage();
		// The only package item is internal; unchecking it unchecks both resources.
		uncheck(tree(dialog).getItem(0));
		button(dialog.getShell(), "Delete unchecked elements").notifyListeners(SWT.Selection, new Event());
		dialog.close();
		// P keeps B.java, which was never listed, and loses A.java although it was stored with
		// backslashes.
		assertEquals(KEY_LINE + INTERNAL + "&/P/src/app/B.java;", projectKnownIssuesLine());
		// The outside project's second line keeps the key with an empty value.
		assertEquals(List.of(KEY_LINE), Files.readAllLines(outside.getLocation().append(".settings/org.eclipse.jdt.core.prefs").toFile().toPath()).subList(1, 2));
	}

	/* The known-issues tree manager builds and prunes Project > Package > Resource */
	@Test
	public void knownIssuesManagerBuildsAndPrunesTree() throws Exception {
		CECIntlAPIKnownIssuesManager manager = new CECIntlAPIKnownIssuesManager();
		// Arguments are project, package and resource; the repeated add leaves A listed once.
		manager.addResource("P", "p1", "A");
		manager.addResource("P", "p1", "A");
		manager.addResource("P", "p1", "B");
		manager.addResource("P", "p2", "A");
		manager.addResource("Q", "p1", "C");
		assertEquals("P[p1[A, B], p2[A]], Q[p1[C]]", describe(manager));
		// Removing p2's last resource drops p2, removing Q's only resource drops Q, and removing X
		// from the removed Q changes nothing and throws nothing.
		manager.removeResource("P", "p2", "A");
		manager.removeResource("Q", "p1", "C");
		manager.removeResource("Q", "p1", "X");
		assertEquals("P[p1[A, B]]", describe(manager));
	}

	/* The known-issue preference format: an unset preference is empty, new entries merge into what is stored */
	@Test
	public void knownIssuePreferenceFormat() throws Exception {
		Activator activator = Activator.getDefault();
		// An unset preference gives an empty map.
		assertEquals(Map.of(), activator.getKnownIssuePrefMap(true));
		activator.addToknownIssuePackagePreference(Map.of("p1", new HashSet<>(Set.of("/P/A.java"))));
		assertEquals(Map.of("p1", Set.of("/P/A.java")), storedKnownIssues());
		// Additions merge per package: p1 gains B and keeps A, and p2 is kept with no resources.
		activator.addToknownIssuePackagePreference(Map.of("p1", new HashSet<>(Set.of("/P/B.java")), "p2", new HashSet<>()));
		Map<String, HashSet<String>> stored = storedKnownIssues();
		assertEquals(Map.of("p1", Set.of("/P/A.java", "/P/B.java"), "p2", Set.of()), stored);
		// Converting the map to the preference string and back gives the same map.
		assertEquals(stored, activator.convertPrefToMap(activator.convertPkgResourceMapToPrefString(stored)));
	}

	static String describe(CECIntlAPIKnownIssuesManager manager) throws Exception {
		// Reads the manager's tree through its declared field by reflection.
		java.lang.reflect.Field field = CECIntlAPIKnownIssuesManager.class.getDeclaredField("ki");
		field.setAccessible(true);
		List<String> projects = new ArrayList<>();
		for (Project p : ((CECIntlAPIKnownIssues) field.get(manager)).getProject()) {
			List<String> pkgs = new ArrayList<>();
			for (com.ixtatia.cec.internalapi.knownissues.Package pkg : p.getPackage()) {
				// Each package prints as its name followed by its resource names, such as p1[A,
				// B]; projects are joined with commas into P[p1[A, B], p2[A]].
				pkgs.add(pkg.getName() + pkg.getResource().stream().map(r -> r.getName()).toList());
			}
			projects.add(p.getName() + pkgs);
		}
		return String.join(", ", projects);
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/* Shows the Problems view and selects the entries of the given markers in it */
	static List<MarkerItem> showInProblemsView(IMarker... markers) throws Exception {
		// The Problems view's selection provider is its tree viewer.
		TreeViewer viewer = (TreeViewer) page().showView("org.eclipse.ui.views.ProblemView").getSite().getSelectionProvider();
		List<MarkerItem> items = new ArrayList<>();
		// The view fills in the background, so the walk over categories and their entries is
		// retried for up to 30 seconds until every given marker is found; the list is cleared on
		// each try so no entry is counted twice.
		waitUntil(() -> {
			items.clear();
			ITreeContentProvider content = (ITreeContentProvider) viewer.getContentProvider();
			for (Object category : content.getElements(viewer.getInput())) {
				for (Object entry : content.getChildren(category)) {
					if (Arrays.asList(markers).contains(((MarkerItem) entry).getMarker())) {
						items.add((MarkerItem) entry);
					}
				}
			}
			return items.size() == markers.length;
		}, 30000);
		// Selects and reveals whatever was found, even if time ran out first; callers can check
		// the returned size.
		viewer.setSelection(new StructuredSelection(items), true);
		return items;
	}

	static PreferenceDialog openKnownIssuesPage() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
				"com.ixtatia.cec.internalapi.search.KnownIssuesPage", null, null);
		// open returns at once instead of running the dialog's own event loop, so the test keeps
		// control and must close or confirm the dialog itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	static Tree tree(PreferenceDialog dialog) {
		// The first Tree found under the selected page's control is the known-issue tree.
		return find(((KnownIssuesPage) dialog.getSelectedPage()).getControl(), Tree.class, null);
	}

	static Button button(Control root, Object textOrId) {
		return find(root, Button.class, textOrId);
	}

	/**
	 * Depth-first search that checks a control before its children and returns the first match, or
	 * null. When textOrId is set, a match must have that text or that data; the text check casts
	 * to Button, so a non-null textOrId is only for Button searches.
	 */
	static <T extends Control> T find(Control control, Class<T> type, Object textOrId) {
		if (type.isInstance(control) && (textOrId == null || textOrId.equals(((Button) control).getText())
				|| textOrId.equals(control.getData()))) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, textOrId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/* Unchecks a tree item as a click on its check box does */
	static void uncheck(TreeItem item) {
		// Setting a check state in code sends no SWT event, so a Selection event with detail CHECK
		// and the item is sent to the tree to reach the page's check listener.
		item.setChecked(false);
		Event event = new Event();
		event.item = item;
		event.detail = SWT.CHECK;
		item.getParent().notifyListeners(SWT.Selection, event);
	}

	static IEclipsePreferences jdtUi() {
		// Instance-scope JDT UI node that holds the type filter and the known-issue key removed in
		// tear-down.
		return InstanceScope.INSTANCE.getNode("org.eclipse.jdt.ui");
	}

	static void setTypeFilter(String value) {
		jdtUi().put(TYPE_FILTER, value);
	}

	static Map<String, HashSet<String>> storedKnownIssues() {
		// Parses the stored known-issue preference into a map from package to a set of paths.
		return Activator.getDefault().convertPrefToMap(Activator.getDefault().getKnownIssuePreferences());
	}

	java.nio.file.Path settingsFile() {
		// File-system path of P's JDT core settings, read and written directly with java.nio
		// rather than through the workspace.
		return project.getLocation().append(".settings/org.eclipse.jdt.core.prefs").toFile().toPath();
	}

	void setProjectKnownIssues(String value) throws Exception {
		// Replaces the whole file with the version line and one known-issue line.
		Files.writeString(settingsFile(), "eclipse.preferences.version=1\n" + KEY_LINE + value + "\n");
	}

	String projectKnownIssuesLine() throws Exception {
		// First line that starts with the key, or an empty string if there is none.
		return Files.readAllLines(settingsFile()).stream().filter(l -> l.startsWith(KEY_LINE)).findFirst().orElse("");
	}

	static IProject createProject(String name) throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		p.create(null);
		p.open(null);
		// UTF-8 so B's non-ASCII line is read back as the same characters it was written with.
		p.setDefaultCharset("UTF-8", null);
		IProjectDescription description = p.getDescription();
		// The Java nature and the classpath below make the auto-build compile the src folder.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		p.setDescription(description, null);
		IJavaProject jp = JavaCore.create(p);
		IFolder src = p.getFolder("src");
		src.create(true, true, null);
		jp.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
				JavaRuntime.getDefaultJREContainerEntry() }, p.getFullPath().append("bin"), null);
		// Creates the .settings folder, which setProjectKnownIssues needs because java.nio writes
		// the file without creating missing folders.
		createFile(p, ".settings/org.eclipse.jdt.core.prefs", "eclipse.preferences.version=1\n");
		// Stub classes for the imported packages so A and B compile.
		createFile(p, "src/com/cec/internal/Engine.java", "package com.cec.internal;\npublic class Engine {}\n");
		createFile(p, "src/com/cec/api/Service.java", "package com.cec.api;\npublic class Service {}\n");
		createFile(p, "src/com/cec/impl/Core.java", "package com.cec.impl;\npublic class Core {}\n");
		return p;
	}

	static IFile createFile(IProject p, String path, String content) throws Exception {
		IFile file = p.getFile(path);
		// Parent folders are created first because IFile.create needs an existing parent.
		mkdirs(file.getParent());
		// Force is on, and the content is encoded as UTF-8 to match the project charset.
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	static void mkdirs(IContainer c) throws Exception {
		// Recurses up to the first existing container; callers pass paths inside an open project,
		// so each container created here is a folder and the cast holds.
		if (!c.exists()) {
			mkdirs(c.getParent());
			((IFolder) c).create(true, true, null);
		}
	}

	/* Runs a registered command as the workbench does, then lets its asyncExec run */
	static void execute(String commandId) throws Exception {
		// Waits for any auto-build first so it does not overlap the command.
		waitForBuild();
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
		// A condition that never holds pumps events for the full 500 ms, giving work the command
		// posted with asyncExec time to run.
		waitUntil(() -> false, 500);
	}

	static void waitForBuild() {
		// Polls until no auto-build job is queued or running, for at most a minute.
		waitUntil(() -> Job.getJobManager().find(ResourcesPlugin.FAMILY_AUTO_BUILD).length == 0, 60000);
	}

	/* Keeps the event loop running until the condition holds or the time is up */
	static void waitUntil(BooleanSupplier done, long millis) {
		// Display.getCurrent() is null off the UI thread, so this must be called on the UI thread.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// readAndDispatch returns false when no event is waiting; the short sleep then keeps
			// the loop from spinning.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early; as with a timeout, nothing signals it, so
					// callers assert the result afterwards.
					return;
				}
			}
		}
	}

	static Set<Object> packages(IResource r) {
		// Collects the package attribute of each CEC marker; checked exceptions are wrapped so it
		// can be called inside a BooleanSupplier.
		try {
			Set<Object> pkgs = new HashSet<>();
			for (IMarker m : cecMarkers(r)) {
				pkgs.add(m.getAttribute(CECInternalAPIExplorer.MARKER_ATT_PKG_NAME));
			}
			return pkgs;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static IMarker[] cecMarkers(IResource r) throws Exception {
		// Keeps markers of exactly the problem type on the resource itself whose
		// CEC_NON_PUBLIC_API flag is true, so a plain problem marker is left out.
		return Arrays.stream(r.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO))
				.filter(m -> m.getAttribute("CEC_NON_PUBLIC_API", false)).toArray(IMarker[]::new);
	}
}
