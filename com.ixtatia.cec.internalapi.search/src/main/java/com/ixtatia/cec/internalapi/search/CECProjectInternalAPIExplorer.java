package com.ixtatia.cec.internalapi.search;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Search non-public CEC APIs used in Imports present in CEC Projects.
 * 
 *
 */
public class CECProjectInternalAPIExplorer extends CECInternalAPIExplorer {
	
	/* JDT packages object. The packages objects of CEC projects are considered as search
	 * scope.
	 */
	private IPackageFragment[] packages;

	/* Sets the projects to be searched
	 */
	public void setProjects(IProject[] projects) {
		this.projects = projects;
	}
	
	@Override
	public void seachCECInternalAPIs() throws JavaModelException {
		// With no projects set, nothing happens and the cursor is not changed.
		if(projects == null) {
			return;
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		Shell activeShell = display.getActiveShell();
		Cursor existingCursor = null;
		if(activeShell != null) {
			existingCursor = activeShell.getCursor();
			// The system cursor belongs to the display and is not disposed; the old cursor is
			// restored in finally.
			Cursor waitCursor = activeShell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT);
			activeShell.setCursor(waitCursor);
		}
		/* Collect the source packages of all projects into one list */
		List<IPackageFragment> packalgeList = new ArrayList<>();
		try {
			for (final IProject project : projects) {
				IJavaProject javaProject = JavaCore.create(project);
	            if (javaProject.exists()) {
					// Known issues are collected before packages are read, so
					// addProjKnownIssuesToPreferences sees every existing Java project.
					collectProjKnownIssuePrefs(javaProject.getProject());

					try {
						for(IPackageFragment mypackage : javaProject.getPackageFragments()) {
							// Binary packages are skipped, so library imports are never scanned or
							// marked.
							if(mypackage.getKind() == IPackageFragmentRoot.K_SOURCE) {
								packalgeList.add(mypackage);
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
	            }
	        }
			/* Add the collected Known Issues to preferences */
			addProjKnownIssuesToPreferences();
					
			// Must be set before search(), because getJavaSearchScope reads packages.
			packages = packalgeList.toArray(new IPackageFragment[packalgeList.size()]);

			/* Before marking resources, clean-up */
			for(IPackageFragment aPackageFragment: packalgeList) {
				ICompilationUnit[] compilationUnits = aPackageFragment.getCompilationUnits();
				for(ICompilationUnit aUnit: compilationUnits) {
					IResource resource = aUnit.getCorrespondingResource();
					try {
						// A compilation unit with no underlying file resource would fail this
						// cast.
						removeMarkersFromResource((IFile)resource);
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
			}
	        search();

		} finally {
			if(activeShell != null) {
				// A null existing cursor gives the shell its default cursor back.
				activeShell.setCursor(existingCursor);
			}
		}
	}
	

	/**
	 * Return search scope to search CEC projects within the scope of source packages
	 * 
	 * @return
	 */
	@Override
	protected IJavaSearchScope getJavaSearchScope() {
		return SearchEngine.createJavaSearchScope(packages, IJavaSearchScope.SOURCES);
	}
}
