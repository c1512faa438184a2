/*
 * Responds to workspace changes by walking the change delta, and runs a CEC internal API search
 * when it reaches the file open in the active editor and that file is a Java file. resourceChanged
 * hands the delta to visit. For each visited node, visit asks the UI thread for the active editor
 * and compares that editor's file location with the node's. Nodes that don't match are descended
 * into.
 */
package com.ixtatia.cec.internalapi.search;

import com.ixtatia.cec.internalapi.search.interfaces.CECInternalAPIExplorerFactory;
import com.ixtatia.cec.internalapi.search.interfaces.ICECInternalAPIExplorer;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class ResourceChangeReporter implements IResourceChangeListener, IResourceDeltaVisitor {

	/**
	 * Set inside the UI-thread runnable and read right after syncExec, which waits for the
	 * runnable to finish.
	 */
	private IEditorPart activeEditor = null;
	
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		try {
			delta.accept(this);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean visit(IResourceDelta delta) throws CoreException {		
		Display display = PlatformUI.getWorkbench().getDisplay();
		
		// Returning false here stops the walk once the display is disposed.
		if(display.isDisposed()) {
			return false;
		}
		
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				// No workbench window is active, e.g. while the workbench closes: no active editor then.
				activeEditor = window == null ? null : window.getActivePage().getActiveEditor();
			}
		});
		
		// With no active editor nothing is searched, but returning true still lets the walk
		// descend.
		if(activeEditor == null) {
			return true;
		}

		IEditorInput input = activeEditor.getEditorInput();
		
		if(input instanceof FileEditorInput) {
			FileEditorInput fei = (FileEditorInput)input;
			IPath path = fei.getPath();
			
			IResource resource = delta.getResource();
			// Matches the editor's file by its location, so same-named files in other folders don't match.
			if(path.equals(resource.getLocation())) {
				if (resource != null && resource.getType() == IResource.FILE) {
					if ("java".equalsIgnoreCase(resource.getFileExtension())) {		
						ICECInternalAPIExplorer explorer = CECInternalAPIExplorerFactory.createCECResourceInternalAPIExplorer(resource,delta);
						explorer.seachCECInternalAPIs();
					}
				}
				// Stops descending once the editor's file is found.
				return false;
			}
		}
		return true;
	}
}
