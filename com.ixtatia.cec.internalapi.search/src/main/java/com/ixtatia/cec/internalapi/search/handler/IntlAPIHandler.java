/*
 * Collects every project in the workspace, passes them to the shared project explorer from the
 * factory, and queues the search to run later on the display thread. Because the work is queued
 * with asyncExec, execute returns null at once, before the search has run.
 */
package com.ixtatia.cec.internalapi.search.handler;

import com.ixtatia.cec.internalapi.search.interfaces.CECInternalAPIExplorerFactory;
import com.ixtatia.cec.internalapi.search.interfaces.ICECInternalAPIExplorer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.widgets.Display;

public class IntlAPIHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = workspaceRoot.getProjects();
		ICECInternalAPIExplorer explorer = CECInternalAPIExplorerFactory
				.createCECProjectInternalAPIExplorer(projects);

		// The search runs inside run(), so a JavaModelException from it cannot reach execute; it
		// is only printed there.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
			
					try {
						explorer.seachCECInternalAPIs();
					} catch (JavaModelException e) {
						e.printStackTrace();
					}
				}
		});
		return null;
	}
}
