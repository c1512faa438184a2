package com.ixtatia.cec.internalapi.search;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Label provider for the known issue tree: a package shows its name, a resource
 * ("resource;package") shows its path.
 *
 */
public class KnownIssuesLabelProvider extends LabelProvider {

    @Override
    public String getText(final Object element) {
    	// Every element must be a String. A package name contains no ";", so it is shown whole.
    	return ((String) element).split(";")[0];
    }
}
