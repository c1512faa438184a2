package com.ixtatia.cec.internalapi.search;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;

/**
 * Explores/Searches non-public CEC APIs in Java resources.
 * 
 * 
 */
public class CECResourceInternalAPIExplorer extends CECInternalAPIExplorer {
	/* JDT Java element object. The passed Java elements are considered as search
	 * scope.
	 */
	private IJavaElement[] elements;

	private IResourceDelta delta;

	/**
	 * Set the resource to be searched.
	 * 
	 * @param resource
	 */
	public void setResource(IResource resource) {
		this.resource = resource;
	}

	public void setDelta(IResourceDelta delta) {
		this.delta = delta;
	}

	@Override
	public void seachCECInternalAPIs() {

		/* Clean-up before getting resource markers */
		try {
			// Assumes setResource was called with a file; any other resource fails the cast.
			removeMarkersFromResource((IFile) resource);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		elements = new IJavaElement[1];
		// The scope is this one element; JavaCore.create returns null for a non-Java resource.
		elements[0] = JavaCore.create(resource);
		/* read known issues from project preferences */
		IProject project = resource.getProject();
		// Only the resource's own project contributes known issues in this flow.
		collectProjKnownIssuePrefs(project);
		/* Add the collected Known Issues to preferences */
		addProjKnownIssuesToPreferences();
		
		search();
	}


	/**
	 * Return search scope for a single resource(java file)
	 * 
	 * @return
	 */
	@Override
	protected IJavaSearchScope getJavaSearchScope() {
		return SearchEngine.createJavaSearchScope(elements, IJavaSearchScope.SOURCES);
	}
}
