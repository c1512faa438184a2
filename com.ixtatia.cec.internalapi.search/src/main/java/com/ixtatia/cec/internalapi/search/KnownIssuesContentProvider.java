/*
 * Feeds a checkbox tree from a map: each key is a top-level node, and the strings in its set are
 * that node's children. getElements replaces the stored map with the viewer input, and the child
 * lookups use whichever map is current.
 */
package com.ixtatia.cec.internalapi.search;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content provider for the known issue packages and their resources.
 *
 */
public class KnownIssuesContentProvider implements ITreeContentProvider {
   // Map containing list of packages and resources under each package.
	private Map<String, Set<String>> pkgResMap;
    private final CheckboxTreeViewer tv;

    public KnownIssuesContentProvider(final CheckboxTreeViewer tv, Map<String, Set<String>> pkgResMap) {
        this.tv = tv;
        this.pkgResMap = pkgResMap;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }

    /* Returns the package names. The input map is assigned to pkgResMap. 
     */
    @Override
    public Object[] getElements(final Object inputElement) {
    	// Replaces the constructor's map, so later getChildren and hasChildren calls look keys up
    	// in the viewer input.
    	pkgResMap = (Map<String, Set<String>>) inputElement;
        return pkgResMap.keySet().toArray(new String[pkgResMap.size()]);
    }

    @Override
    public Object[] getChildren(final Object parentElement) {
    	Set<String> set = pkgResMap.get(parentElement);
    	// An unknown key gives null, not an empty array; the check-state listener tests for null
    	// before iterating.
    	if(set != null) {
    		return set.toArray();
    	}
    	return null;
    }

    @Override
    public Object getParent(final Object element) {
    	// Only a string with exactly two parts has a parent: "a;b" gives "b", while a key without
    	// ';' gives null and counts as top-level.
    	String [] elems = ((String) element).split(";");
    	if(elems != null && elems.length ==2) {		    		
    		return elems[1];
    	}
        return null;
    }

    @Override
    public boolean hasChildren(final Object element) {
    	Set<String> set = pkgResMap.get(element);
    	if(set != null && set.size() > 0) {
    		return true;
    	}
		return false;
    }
}
