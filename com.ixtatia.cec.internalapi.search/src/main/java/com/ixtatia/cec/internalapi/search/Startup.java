/*
 * At workbench startup, registers a ResourceChangeReporter with the workspace for POST_BUILD
 * events, so it receives each change delta after a build has run.
 */
package com.ixtatia.cec.internalapi.search;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IStartup;

public class Startup implements IStartup {

	public Startup() {
		super();
	}

	@Override
	public void earlyStartup() {
		IResourceChangeListener listener = new ResourceChangeReporter();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_BUILD);
	}

}
