/*
 * A single operation that runs the search and may throw JavaModelException.
 */
package com.ixtatia.cec.internalapi.search.interfaces;

import org.eclipse.jdt.core.JavaModelException;

public interface ICECInternalAPIExplorer {
	
	public void seachCECInternalAPIs() throws JavaModelException;
}
