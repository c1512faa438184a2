/*
 * Hands out two lazily created explorers held in static fields, one for projects and one for a
 * resource with its delta. Each call reuses the same instance and overwrites its inputs, so every
 * caller shares the inputs set most recently.
 */
package com.ixtatia.cec.internalapi.search.interfaces;

import com.ixtatia.cec.internalapi.search.CECProjectInternalAPIExplorer;
import com.ixtatia.cec.internalapi.search.CECResourceInternalAPIExplorer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;

public class CECInternalAPIExplorerFactory {
	
	private static CECProjectInternalAPIExplorer projExplorer;
	private static CECResourceInternalAPIExplorer resourceExplorer;
	
	public static ICECInternalAPIExplorer createCECProjectInternalAPIExplorer(IProject[] projects){
		if(projExplorer == null){
			projExplorer = new CECProjectInternalAPIExplorer();
		}
		projExplorer.setProjects(projects);
		return projExplorer;
	}
	
	public static ICECInternalAPIExplorer createCECResourceInternalAPIExplorer(IResource resource, IResourceDelta delta){
		if(resourceExplorer == null){
			resourceExplorer = new CECResourceInternalAPIExplorer();
		}
		
		resourceExplorer.setResource(resource);
		resourceExplorer.setDelta(delta);
		return resourceExplorer;
	}

	
}
