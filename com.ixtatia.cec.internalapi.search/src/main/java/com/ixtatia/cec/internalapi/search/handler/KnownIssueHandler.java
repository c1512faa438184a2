/*
 * Acts on the markers selected in the Problems view that carry a package-name attribute. Each such
 * marker has its resource path recorded under its package, both in the project's JDT core
 * preference file and in an in-memory map, and the marker is then deleted. The map is handed to
 * the Activator preference once the whole selection has been walked. isEnabled reads the same
 * selection and turns the command off if any selected marker lacks the attribute.
 */
package com.ixtatia.cec.internalapi.search.handler;

import com.ixtatia.cec.internalapi.search.Activator;
import com.ixtatia.cec.internalapi.search.CECInternalAPIExplorer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.markers.MarkerItem;

public class KnownIssueHandler extends AbstractHandler {

	private  final String PROBLEM_VIEW_ID = "org.eclipse.ui.views.ProblemView";
	/**
	 * This is the value getAttributeValue returns when the attribute is missing. A package
	 * literally named "DEFAULT" is therefore treated the same as no package.
	 */
	private final String MARKER_ATT_DEFAULT = "DEFAULT";
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Map<String, HashSet<String>> pkgNameToResourceMap = new HashMap<String, HashSet<String>>();

		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
		ISelectionService selectionService = activeWorkbenchWindow.getSelectionService();
		// The selection is looked up in the Problems view itself, not the active part. A null or
		// non-tree selection fails the instanceof test, so the command then does nothing.
		ISelection selection = selectionService.getSelection(PROBLEM_VIEW_ID);
		if (selection instanceof TreeSelection) {
			TreeSelection sel = (TreeSelection) selection;
			Iterator iterator = sel.iterator();

			while (iterator.hasNext()) {
				Object object = iterator.next();
				if (object instanceof MarkerItem) {
					MarkerItem markerItem = (MarkerItem) object;
					String pkgName = markerItem.getAttributeValue(CECInternalAPIExplorer.MARKER_ATT_PKG_NAME, MARKER_ATT_DEFAULT);
					IResource resource = markerItem.getMarker().getResource();
					String fullPath = resource.getFullPath().toOSString();

					if (!pkgName.equals(MARKER_ATT_DEFAULT)) {
						// Paths are grouped per package in a HashSet, so the same resource
						// selected twice is stored once.
						HashSet<String> resources = pkgNameToResourceMap.get(pkgName);
						if (resources != null) {
							resources.add(fullPath);
						} else {
							HashSet<String> hashSet = new HashSet<String>();
							hashSet.add(fullPath);
							pkgNameToResourceMap.put(pkgName, hashSet);
						}
						// The preference file is written before the marker is deleted. If delete
						// throws, the entry stays in the file but the marker remains.
						try {
							storeInJDTCorePrefFile(markerItem);
							markerItem.getMarker().delete();
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// This is reached even when no marker qualified, and then passes an empty map.
			Activator.getDefault().addToknownIssuePackagePreference(pkgNameToResourceMap);
		}

		return null;
	}

	/**
	 * Finds the first line containing the key, parses its value into a package-to-paths map and
	 * adds this marker's path under its package. If that package is new, the pair is appended to
	 * the line instead, and if no line has the key a new line is added. For example, with no key
	 * line, package a.b and Windows path \P\src\X.java, it appends key=a.b followed by
	 * RESOURCE_DELIMITER and /P/src/X.java.
	 */
	private void storeInJDTCorePrefFile(MarkerItem markerItem) {
		String pkgName = markerItem.getAttributeValue(CECInternalAPIExplorer.MARKER_ATT_PKG_NAME, MARKER_ATT_DEFAULT);
		String fullPath = markerItem.getMarker().getResource().getFullPath().toOSString();

		String projectPath = markerItem.getMarker().getResource().getProject().getLocation().toFile().getAbsolutePath();
		Path path = Paths.get(projectPath + Activator.JDT_COREPREF_RELATIVE_PATH);
		try {
			// readAllLines throws if the file is missing; the catch below then skips the write
			// entirely.
			List<String> fileContent = new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8));
			boolean isCecJdtCorePrefKeyExists = false;
			for (int i = 0; i < fileContent.size(); i++) {

				String aLine = fileContent.get(i);
				if (aLine.contains(Activator.CEC_JDT_COREPREF_KEY)) {
					// paths are kept with '/' in the file and with the platform's separator in memory
					aLine = aLine.replace('/', File.separatorChar);
					// Only the first '=' splits key from value. Without one, indexOf gives -1 and
					// substring(0) takes the whole line.
					int index = aLine.indexOf("=");
					String pkgPlusRes = aLine.substring(index + 1);
					Map<String, HashSet<String>> pkgResMap = Activator.getDefault().convertPrefToMap(pkgPlusRes);
					if (pkgResMap.get(pkgName) != null) {
						HashSet<String> resSet = pkgResMap.get(pkgName);
						resSet.add(fullPath);
						String updatedPref = Activator.getDefault().convertPkgResourceMapToPrefString(pkgResMap);
						// The regex "\\\\" matches a single backslash, so separators return to '/'
						// before the line is written back.
						updatedPref = updatedPref.replaceAll("\\\\", "/");
						fileContent.set(i, Activator.CEC_JDT_COREPREF_KEY + "=" + updatedPref);
					} else {
						// aLine already starts with the key, so appending to it keeps the line
						// well formed.
						String updatedPref = aLine + Activator.PREFERENCE_DELIMITER + pkgName + Activator.RESOURCE_DELIMITER + fullPath;
						updatedPref = updatedPref.replaceAll("\\\\", "/");
						fileContent.set(i, updatedPref);
					}
					isCecJdtCorePrefKeyExists = true;
					break;
				}
			}
			if (!isCecJdtCorePrefKeyExists) {
				fullPath = fullPath.replaceAll("\\\\", "/");
				fileContent.add(Activator.CEC_JDT_COREPREF_KEY + "=" + pkgName + Activator.RESOURCE_DELIMITER + fullPath);
			}
			// The whole file is rewritten from the edited copy of its lines.
			Files.write(path, fileContent, StandardCharsets.UTF_8);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Returns false as soon as any selected marker has no package attribute; otherwise, or for an
	 * empty selection, defers to the base class.
	 */
	public boolean isEnabled() {

		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
		ISelectionService selectionService = activeWorkbenchWindow.getSelectionService();
		ISelection selection = selectionService.getSelection(PROBLEM_VIEW_ID);
		if (selection instanceof TreeSelection) {
			TreeSelection sel = (TreeSelection) selection;
			Iterator iterator = sel.iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				if (object instanceof MarkerItem) {
					MarkerItem markerItem = (MarkerItem) object;
						String pkgName = markerItem.getAttributeValue(CECInternalAPIExplorer.MARKER_ATT_PKG_NAME, MARKER_ATT_DEFAULT);
						if(pkgName.equals(MARKER_ATT_DEFAULT)){
							return false;
						}
					}
				}
			}
		return super.isEnabled();
	}

	}
