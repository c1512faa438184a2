/*
 * Shows a preference page where stored known-issue entries, each a package with its resources,
 * appear as a checkbox tree, and lets the user delete the items they uncheck. Preference strings
 * from Activator are parsed into pkgResMap. The content provider reads this map and the delete
 * handler prunes it in place. For each resource removed, the handler also rewrites the CEC key
 * line in the owning project's JDT core preference file. performOk later saves whatever is left of
 * the map as preference strings.
 */
package com.ixtatia.cec.internalapi.search;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class KnownIssuesPage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Filled on the first removal from the workspace location and reused for later ones.
	 */
	private String workspaceRootAbsPath;
	private Text newEntryText;
	/**
	 * Maps each package to its resources in insertion order. Each resource is stored as
	 * "resource;package", so the same resource under two packages is a different string in each.
	 */
	private final Map<String,Set<String>> pkgResMap = new HashMap<String,Set<String>>();
	
	public KnownIssuesPage() {
		super();
	}
	
	public KnownIssuesPage(String title) {
		super(title);
	}
	
	public KnownIssuesPage(String title, ImageDescriptor image) {
		super(title, image);
	}
	
	@Override
	public void init(IWorkbench workbench) {
		// Drops the Restore Defaults and Apply buttons, so the map is saved only through performOk
		// when OK is pressed.
		noDefaultAndApplyButton();
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	protected Control createContents(Composite parent) {
        Composite entryComposite = new Composite(parent, SWT.NONE);
        GridData data = new GridData();
        entryComposite.setLayoutData(data);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        entryComposite.setLayout(layout);
        Label filterLabel = new Label(entryComposite, SWT.NONE);
        final CheckboxTreeViewer treeViewer = new CheckboxTreeViewer(entryComposite, SWT.MULTI);
        treeViewer.getTree().setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL));
        treeViewer.setContentProvider(new KnownIssuesContentProvider(treeViewer, pkgResMap));
        treeViewer.setLabelProvider(new KnownIssuesLabelProvider());
        treeViewer.setAutoExpandLevel(3);//expand to pkg->resource folder->resource file level
        
		String [] knownIssuePreferencesAsArray = Activator.getDefault().getKnownIssuePreferencesAsArray();
			
        // Each entry is split on RESOURCE_DELIMITER: part 0 is the package and the rest are its
        // resources. For example, the parts ["p", "/proj/a", "/proj/b"] give key "p" with
        // {"/proj/a;p", "/proj/b;p"}. A repeated package replaces the earlier set.
        for (String pkgPlusResources : knownIssuePreferencesAsArray) {
        	String [] split = pkgPlusResources.split(Activator.RESOURCE_DELIMITER);
        	Set<String> resSet = new LinkedHashSet<String>();
        	for (int i = 1; i < split.length; i++) {
				String fullRes = split[i] + ";" + split[0];//PKG appended to resource
				resSet.add(fullRes);
			}
        	
        	pkgResMap.put(split[0], resSet);
        }
        
		treeViewer.setInput(pkgResMap);
		
		Set<Entry<String, Set<String>>> entrySet = pkgResMap.entrySet();
		
		// Checks every package's whole subtree, so the tree opens fully checked and only items the
		// user unchecks are deleted.
		for (Map.Entry<String, Set<String>> e : entrySet) {
			String key = e.getKey();
			treeViewer.setSubtreeChecked(key, true);
		}		
		
        final KnownIssuesCheckStateListener kiListener = new KnownIssuesCheckStateListener(treeViewer);
        
        treeViewer.addCheckStateListener(kiListener);

        final Button removeButton = new Button(entryComposite, SWT.PUSH | SWT.CENTER);
        removeButton.setEnabled(false);
        // The listener is handed the button, which starts disabled.
        kiListener.setRemoveButton(removeButton);
        removeButton.setText("Delete unchecked elements");
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Checked elements are package keys and "resource;package" strings. Only presence
                // in searchMap matters; the value is just a non-null marker.
                Object[] checkedElements = treeViewer.getCheckedElements();
                Map<String,String> searchMap = new HashMap<String,String>();
                
                for (Object elem : checkedElements) {
                	searchMap.put((String)elem, "+");
				}
                
        		Set<Entry<String, Set<String>>> entrySet = pkgResMap.entrySet();
        		
        		Iterator<Map.Entry<String, Set<String>>> itr = entrySet.iterator();
        		
        		// Removal goes through the iterators, so the map and its sets can be pruned while
        		// they are walked.
        		while(itr.hasNext()) {
                 	Map.Entry<String, Set<String>> entry = itr.next();
        			String pkg = entry.getKey();
        			Set<String> resSet = entry.getValue();
        			String searchVal = searchMap.get(pkg);
                	if(searchVal == null) {
                		//if pkg is not selected then remove all resources
                		removePkgAndResourcesFromProjects(pkg, resSet);
                		itr.remove();
                	}
                	else {
                		//if pkg is selected then remove those resources that are not selected
                		Iterator<String> iterator = resSet.iterator();
                		
                		while (iterator.hasNext()) {
							String res = iterator.next();
							String nextVal = searchMap.get(res);
							if(nextVal == null) {
								// Only the part before ';' is the resource path; the package
								// suffix is dropped before the preference file is edited.
								String [] fullResSplit = res.split(";");
								//removing only resources
								removeResourceFromProjectForPkg(pkg,fullResSplit[0]);
								iterator.remove();
							}
						}
                	}
        		}
        		
        		// Refreshes so the tree shows the pruned map, then disables the button until
        		// something is unchecked again.
        		treeViewer.refresh(true);
        		removeButton.setEnabled(false);                
            }

			private void removePkgAndResourcesFromProjects(String pkg,
					Set<String> resSet) {
				for (String aRes : resSet) {
					String [] fullResSplit = aRes.split(";");
					String res = fullResSplit[0];
					removeResourceFromProjectForPkg(pkg, res);
				}
			}

			// Finds the project's JDT core preference file and rewrites its CEC key line with res
			// taken out of pkg's entry. A read or write failure is printed, and the file is then
			// left as it was.
			private void removeResourceFromProjectForPkg(String pkg, String res) {
				IWorkspaceRoot myWorkspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
				// The workspace root is taken once from the workspace's own location.
				if(workspaceRootAbsPath == null) {
					workspaceRootAbsPath = myWorkspaceRoot.getLocation().toFile().getAbsolutePath();
				}
				// A resource stored with either separator is taken with the platform's own.
				res = res.replace('\\', '/').replace('/', File.separatorChar);
			
				// The project part runs from the leading separator to the next one. For example,
				// "/proj/src/A.java" gives projectRoot "/proj" and project name "proj".
				int nextSlashIndex = res.indexOf(File.separatorChar, 1);
				String projectRoot = res.substring(0, nextSlashIndex);
				// The resource path begins with "/project"; the project's own location is taken, as it
				// may lie outside the workspace folder, else the folder of that name in the workspace.
				IProject project = myWorkspaceRoot.getProject(projectRoot.substring(1));
				String projRootAbsPath = project.exists() ? project.getLocation().toFile().getAbsolutePath() : workspaceRootAbsPath + projectRoot;
				String corePrefAbsPath = projRootAbsPath + Activator.JDT_COREPREF_RELATIVE_PATH;

				Path path = Paths.get(corePrefAbsPath);
				try {
					// Copied into an ArrayList so one line can be replaced before the file is
					// written back.
					List<String> fileContent = new ArrayList<String>(Files.readAllLines(path, StandardCharsets.UTF_8));
					boolean isCecJdtCorePrefKeyExists = false;
					
					for (int i=0; i < fileContent.size();i++) {
						String aLine = fileContent.get(i);

						if(aLine.contains(Activator.CEC_JDT_COREPREF_KEY)) {							
							//check if package was part of the file
							//if it was remove it
							//if resource list is empty then remove entire pkg from resource list for that pkg
							aLine = aLine.replace('/', File.separatorChar);
							int index = aLine.indexOf("=");
							String pkgPlusRes = aLine.substring(index+1);
							Map<String, HashSet<String>> pkgResMap = Activator.getDefault().convertPrefToMap(pkgPlusRes);
							// If pkg is not in this line, the line stays as it is, but the flag
							// below is still set and the file is rewritten unchanged.
							if(pkgResMap.get(pkg) != null) {
								HashSet<String> resSet = pkgResMap.get(pkg);
								resSet.remove(res);
								// Removing pkg's last resource removes pkg too. If no packages
								// remain, the key is written with an empty value.
								if(resSet.size()==0) {
									pkgResMap.remove(pkg);
								}
								
								String updatedPref = "";
								if(pkgResMap.size() > 0) {
									updatedPref = Activator.getDefault().convertPkgResourceMapToPrefString(pkgResMap); 
								}
								// Stored separators are always written back as '/'.
								updatedPref = updatedPref.replaceAll("\\\\", "/");
								fileContent.set(i, Activator.CEC_JDT_COREPREF_KEY + "=" + updatedPref);
							}
						//else do nothing
						
							isCecJdtCorePrefKeyExists = true;
							// Only the first line containing the key is handled.
							break;
						}
					}
					
					// The file is rewritten only when a key line was found.
					if(isCecJdtCorePrefKeyExists) {
						Files.write(path, fileContent, StandardCharsets.UTF_8);
					}
					
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
        });
        
        data = new GridData();
        data.horizontalSpan = 2;
        removeButton.setLayoutData(data);        
		return entryComposite;
	}

	@Override
	public boolean performOk() {
		// getPrefAsArray returns null when the map is empty.
		Activator.getDefault().setknownIssuePackagePreference(getPrefAsArray(pkgResMap));		
		return super.performOk();
	}

	/**
	 * Rebuilds each entry as the package, then each resource with its ";package" suffix stripped,
	 * all joined by RESOURCE_DELIMITER. For example, "p" with {"/proj/a;p", "/proj/b;p"} gives
	 * "p", D, "/proj/a", D, "/proj/b", where D is the delimiter. The counter i adds the delimiter
	 * after every resource except the last.
	 */
	private String[] getPrefAsArray(final Map<String, Set<String>> pakgResMap) {
		if(pkgResMap.size() > 0) {
			String [] elements = new String[pkgResMap.size()];
			int index = 0;
			
			Set<Entry<String, Set<String>>> entrySet = pkgResMap.entrySet();
			
			for (Map.Entry<String, Set<String>> e : entrySet) {
				String pkg = e.getKey();
				Set<String> resSet = e.getValue();
				StringBuilder sb = new StringBuilder();
				
				int i = 1;
				int size = resSet.size();
				for (String aRes : resSet) {
					String [] fullResSplit = aRes.split(";");
					sb.append(fullResSplit[0]);
					
					if(i++ != size) {
						sb.append(Activator.RESOURCE_DELIMITER);
					}
				}
				
				elements[index++] = pkg + Activator.RESOURCE_DELIMITER + sb.toString(); 
			}
			
			return elements;
		}
		return null;
	}	
}
