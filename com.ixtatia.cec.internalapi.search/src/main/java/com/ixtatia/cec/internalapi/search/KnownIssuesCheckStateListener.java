package com.ixtatia.cec.internalapi.search;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.TreeItem;

public class KnownIssuesCheckStateListener implements ICheckStateListener {

    // Listens to check-state changes in the known issues CheckboxTreeViewer
    private final CheckboxTreeViewer tv;
    private Button removeButton;

    public KnownIssuesCheckStateListener(final CheckboxTreeViewer tv) {
        this.tv = tv;
    }

    @Override
    public void checkStateChanged(final CheckStateChangedEvent event) {

        // Get which element has just been checked
        final Object element = event.getElement();

        // Get the tree structure
        final ITreeContentProvider contentProvider = (ITreeContentProvider) this.tv.getContentProvider();

        // Find the parent of the object which has just been checked
        final Object parent = contentProvider.getParent(element);

        // Check or uncheck the children of the checked object. Set the state of its parent if the parent exists.
        if (this.tv.getChecked(element)) {
            /*
             * Object is checked, check parent
             */

            // If this item has a parent it's a resource
            if (parent != null) {
                // Checking a resource also checks its package, but sibling resources are left as
                // they are.
                this.tv.setChecked(parent, true);   
    			enableOrDisableRemoveButton();
                return;
            }
        } else {
            /*
             * Object is unchecked, check if any of its parents children stays
             * checked and uncheck parent if needed.
             */
            // Get the siblings of the un-checked child
            final Object[] childrens = contentProvider.getChildren(parent);

            // A null result falls through to the package branch below, which changes all children.
            if (childrens != null) {
                /*
                 * Look if any of the other children is still checked, if not
                 * uncheck the parent
                 */
                boolean isChildSetChecked = false;
                for (final Object child : childrens) {
                    if (this.tv.getChecked(child)) {
                        isChildSetChecked = true;
                        break;
                    }
                }

                // The parent is unchecked only when none of its children is still checked.
                if (!isChildSetChecked) {
                    this.tv.setChecked(parent, false);
                }
     
    			enableOrDisableRemoveButton();
                return;
            }
            // No children to handle, fall through
        }

        // If none of the above applies, manually make the children of the checked object follow its state. 
        
        // If this element has no parent, it is a package. Need to add/remove its resources
        if (parent == null) {
            // Only packages reach here, and every resource under them copies the package's new
            // state.
            final Object[] childrens = contentProvider.getChildren(element);

            if (childrens != null) {
                /*
                 * Set all children to same state as the selected object
                 */
                final boolean state = this.tv.getChecked(element);
                for (final Object child : childrens) {
                    this.tv.setChecked(child, state);
                }
            }
        } 
        enableOrDisableRemoveButton();
    }

	/**
	 * setRemoveButton must be called first, or every state change throws a NullPointerException.
	 */
	private void enableOrDisableRemoveButton() {
		/* Enable remove button if any item is unchecked, otherwise disable */
		TreeItem[] items = this.tv.getTree().getItems();
		for(TreeItem aItem: items) {
			if(aItem.getChecked() == false) {
				this.removeButton.setEnabled(true);
				return;
			} else {
				// Only two levels are checked, packages and their direct resources.
				TreeItem [] subItems = aItem.getItems();
				for(TreeItem aSubItem: subItems) {
					if(aSubItem.getChecked() == false) {
						this.removeButton.setEnabled(true);
						return;
					}
				}
			}
		}
		this.removeButton.setEnabled(false);				
	}

    public void setRemoveButton(Button removeButton) {
        this.removeButton = removeButton;
    }

}
