package com.ixtatia.cec.internalapi.search;

import com.ixtatia.cec.internalapi.search.interfaces.ICECInternalAPIExplorer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Explores non-public CEC APIs in Java project resources and marks them with the CEC_NON_PUBLIC_API problem marker. 
 * 
 */
public abstract class CECInternalAPIExplorer implements ICECInternalAPIExplorer {
	/* Marker attribute holding the package name */
	public static final String MARKER_ATT_PKG_NAME = "MARKER_ATT_PKG_NAME";

	/* JDT properties and preferences */
	private final String PREF_JDTUI_QUALIFIER = "org.eclipse.jdt.ui";
	/**
	 * Any JDT preference whose key contains this string (and not the known-issue key) sets
	 * isJdtPrefChanged, forcing the filter list and patterns to be rebuilt on the next search.
	 */
	private final String JDT_UI_PROPERTY = "org.eclipse.jdt.ui.typefilter";
	private final String PREF_JDTUI_TYPEFILTER_KEY = "org.eclipse.jdt.ui.typefilter.enabled";
	/**
	 * Returned when the type filter key is unset, so createSearchPatternFromPreferences reports
	 * the missing type filter in that case.
	 */
	private final String PREF_JDTUI_TYPEFILTER_DEFAULT_VALUE = "";
	
	protected final String MARKER_MESSAGE = "CEC non-Public API";
	protected final String MARKER_ATT_CEC_NON_PUBLIC_API = "CEC_NON_PUBLIC_API";

	protected IProject[] projects;
	protected IResource resource;

    /* Search engine for search */
	private final SearchEngine searchEngine;
    /* Search pattern for search */
	private SearchPattern pattern;
    /* Regex alternatives of the current filter list, emptied on every rebuild in getSearchPattern */
    private final StringBuilder regExPaternSb = new StringBuilder();
	/* Search scope for search */
	private IJavaSearchScope scope;
	private SearchRequestor requestor;
	/* List of filtered packages for search */
	private List<String> nonPublicAPIList;
	/* Pre-compiled RegEx pattern of filtered packages */
	private Pattern regExPattern;
	/* Check for change of JDT preferences. If yes, recalculate the filtered package list
	 * from preferences*/
	private boolean isJdtPrefChanged = false; 
	/**
	 * Set by the preference listener and passed to getKnownIssuePrefMap on each match check; this
	 * class never resets it.
	 */
	private boolean isKnownIssuePrefChanged = false;
    /* Known issue package names with files in a project. See format in the method convertPkgResourceMapToPrefString */
	protected Map<String, HashSet<String>> allProjPkgResMap;
	
	public CECInternalAPIExplorer() {
		searchEngine = new SearchEngine();
		/* Listen to JDT preference changes */
		JavaPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(new IPropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
            	// The known-issue check runs first, so a key containing both strings counts only
            	// as a known-issue change.
            	if (e.getProperty().contains(Activator.KNOWN_ISSUES_PRE_FKEY) )           	
            		isKnownIssuePrefChanged = true;
            	else if (e.getProperty().contains(JDT_UI_PROPERTY))
            		isJdtPrefChanged = true;
            }
        });		
	}
	/**
	 * Start searching CEC non-Public APIs.
	 *  
	 */
	protected void search() {
		// Must run before getSearchPattern, which reads nonPublicAPIList and would fail on a null
		// list.
		createSearchPatternFromPreferences();
		// A null list means no type filter was ever read; nothing is searched and no markers are
		// created.
		if(nonPublicAPIList == null) {
			return;
		}
		pattern = getSearchPattern();
		
		scope = getJavaSearchScope();
		// The requestor is created only once, but it reads regExPattern when each match arrives,
		// so it sees the regex rebuilt just above.
		createSearchRequester();

		/* Search for the pattern within the scope */
		try {

			searchEngine.search(pattern, new SearchParticipant[] {
				SearchEngine.getDefaultSearchParticipant()
			}, scope, requestor, null /* progress monitor */
			);
		} catch (CoreException e) {
			Activator.getDefault().getLog().log(e.getStatus());
		}
	}
	
    protected void collectProjKnownIssuePrefs(IProject iProject) {
		/* read known issues from project preferences */
		String iProjectPathStr = iProject.getLocation().toFile().getAbsolutePath();
        // The relative path is appended to the absolute project location as a string, so it must
        // begin with a separator.
        Path projectPrefPath = Paths.get(iProjectPathStr + Activator.JDT_COREPREF_RELATIVE_PATH);    		
		try {		

			List<String> fileContent = new ArrayList<>(Files.readAllLines(projectPrefPath, StandardCharsets.UTF_8));

			for (int i = 0; i < fileContent.size(); i++) {
				String aLine = fileContent.get(i);
				if(aLine.contains(Activator.CEC_JDT_COREPREF_KEY)){
					/* Replace forward / in project relative path with the platform's separator */
					aLine = aLine.replace('/', File.separatorChar);
					int index = aLine.indexOf("=");
					// Takes everything after the first '='; a line with no '=' gives index -1 and
					// keeps the whole line.
					String pkgPlusRes = aLine.substring(index + 1);
					Map<String, HashSet<String>> pkgResMap = Activator.getDefault().convertPrefToMap(pkgPlusRes);
					if(allProjPkgResMap == null) {
						allProjPkgResMap = new HashMap<String, HashSet<String>>();						
					}
			        // Merges into the shared map, so entries from several projects build up until
			        // addProjKnownIssuesToPreferences consumes them.
			        for(Entry<String, HashSet<String>>  e: pkgResMap.entrySet()) {
						String pkg = e.getKey();
						HashSet<String> hashSet = allProjPkgResMap.get(pkg);
			        	if ( hashSet == null ) {
			        		hashSet = new HashSet<String>();
				        	hashSet.addAll(e.getValue());
				        	allProjPkgResMap.put(pkg, hashSet);
			        	} else {
			        		hashSet.addAll(e.getValue());
			        	}
			        }

					// Only the first line containing the known-issues key is read; later ones are
					// ignored.
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Known issue packages and resources collected from the projects are appended to the 
	 * known issue preferences.
	 */
	protected void addProjKnownIssuesToPreferences() {
		Map<String, HashSet<String>> pkgResMap = null;        
		String kiPref = Activator.getDefault().getKnownIssuePreferences();
		if(kiPref != null && !kiPref.isEmpty()) {
			pkgResMap = Activator.getDefault().convertPrefToMap(kiPref);
		} else {
			pkgResMap = new HashMap<String, HashSet<String>>();
		}
		
		
		// Preferences are written only when at least one project contributed entries; otherwise
		// the stored value is left as is.
		if ( allProjPkgResMap != null && allProjPkgResMap.size() > 0) { 
	        for(Entry<String, HashSet<String>>  e: allProjPkgResMap.entrySet()) {
				String pkg = e.getKey();
				HashSet<String> hashSet = pkgResMap.get(pkg);
	        	if ( hashSet == null ) {
	        		hashSet = new HashSet<String>();
		        	hashSet.addAll(e.getValue());
		        	pkgResMap.put(pkg, hashSet);
	        	} else {
	        		hashSet.addAll(e.getValue());
	        	}
	        }
	        String prefStr = Activator.getDefault().convertPkgResourceMapToPrefString(pkgResMap);
	        Activator.getDefault().setknownIssuePackagePreference(prefStr);
	        
	        // Reset so the next collection starts empty and entries already written are not merged
	        // again.
	        allProjPkgResMap = null;
		}
	}
	
	/**
	 * Creates the search pattern from the filtered packages together with the regular expression
	 * used to post-process the search matches.
	 */
	protected SearchPattern getSearchPattern() {
		if (pattern == null || isJdtPrefChanged) {
			
			String secondSearchPatternStr = "";
			regExPaternSb.setLength(0);
			// Requires a non-empty list; an empty list would throw IndexOutOfBoundsException here.
			String firstSearchPatternStr = nonPublicAPIList.get(0);

			/* Create Regex pattern with first pattern */
			createRegExString(firstSearchPatternStr);

			/* Add second pattern, if there are additional non-public API names */
			if(nonPublicAPIList.size() > 1) {
				secondSearchPatternStr = nonPublicAPIList.get(1);

				/* Create Regex pattern with second pattern */
				createRegExString(secondSearchPatternStr);
			}
			int searchFor = IJavaSearchConstants.PACKAGE;
			int limitTo = IJavaSearchConstants.ALL_OCCURRENCES;
			// Pattern match lets '*' wildcards in filter entries match many packages in the JDT
			// search.
			int matchRule = SearchPattern.R_PATTERN_MATCH;
			SearchPattern pattern1 = SearchPattern.createPattern(firstSearchPatternStr, searchFor, limitTo, matchRule);
			/* Add second pattern, if there are additional non-public API names */
			if(nonPublicAPIList.size() > 1) {
				SearchPattern pattern2 = SearchPattern.createPattern(secondSearchPatternStr, searchFor, limitTo, matchRule);
				pattern = SearchPattern.createOrPattern(pattern1, pattern2);
			} else {
				pattern = pattern1;
			}

			/* Create Regex pattern with remaining patterns, if there are additional non-public API names */
			for(int i = 2; i < nonPublicAPIList.size(); i++) {

				String searchPatternStr = nonPublicAPIList.get(i);

				/* Create Regex pattern with this pattern */
				createRegExString(searchPatternStr);

				SearchPattern aPattern = SearchPattern.createPattern(searchPatternStr, searchFor, limitTo, matchRule);

				// Each further pattern is OR-ed onto the front of the existing one, e.g. for 4
				// entries: p3 OR (p2 OR (p0 OR p1)).
				pattern = SearchPattern.createOrPattern(aPattern, pattern);
			}

			// Every alternative ends with '|', so the regex ends with an empty alternative, and
			// matches() also accepts an empty name.
			/* Re-compile regular expression pattern */
			regExPattern = Pattern.compile(regExPaternSb.toString());
		}
		return pattern;
	}
	/**
	 * create the search pattern package string
	 */
	protected void createSearchPatternFromPreferences() {
		// The list is built on the first call and again after a JDT type filter change.
		if(nonPublicAPIList == null || isJdtPrefChanged) {
			// Cleared before the preference is read, so a change made during the search stays set;
			// the pattern is rebuilt from the list read now.
			isJdtPrefChanged = false;
			pattern = null;
			/* Get filtered package list from preferences.
			 * If the filtered list from preferences is empty, nothing can be done.*/
			String typeFilterStr = Platform.getPreferencesService().getString(PREF_JDTUI_QUALIFIER, PREF_JDTUI_TYPEFILTER_KEY, PREF_JDTUI_TYPEFILTER_DEFAULT_VALUE, null);
			if(typeFilterStr == null || typeFilterStr.isEmpty()) {
				String msg = Messages.CECInternalAPIExplorer_TYPE_FILTER_NOT_IMPORTED;
				ILog log = Activator.getDefault().getLog();
				IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, Activator.ERROR_PREF_NOT_IMPORTED, msg, null);
				log.log(status);			
				this.nonPublicAPIList = null;
			} else {
				// Arrays.asList is fixed-size but allows set(), so filters are trimmed in place.
				List<String> typeFilterList = Arrays.asList(typeFilterStr.split(Messages.CECInternalAPIExplorer_PREF_DELIMITER));

				for(int i = 0; i < typeFilterList.size(); i++) {
	
					String aTypeFilter = typeFilterList.get(i);
					/* Remove the last segment from the filter pattern */
					int lastIndex = aTypeFilter.lastIndexOf('.');
					if(lastIndex != -1) {
						// Drops the last segment, e.g. "a.b.C" becomes "a.b" and "a.b.*" becomes
						// "a.b"; entries with no dot are kept as they are.
						typeFilterList.set(i, aTypeFilter.substring(0, lastIndex));
					}
	
				}
	
				this.nonPublicAPIList = typeFilterList;
			}
		}
	}

	/**
	 * Create regular expression of non-Public API names to post-process for matches that
	 * are not required.
	 * 
	 */
	private void createRegExString(String searchPatternStr) {
		/* . is wildcard in regex. So, escape it, and turn the filter's wildcards * and ? into regex */
		searchPatternStr = searchPatternStr.replace(".", "\\.").replace("*", ".*").replace("?", ".");
		/* Append the escaped name followed by any dots and a last segment without dots, as an alternative */
		regExPaternSb.append(searchPatternStr + "\\.*[^.]*" + "|");
	}

	/**
	 * Return search scope to search CEC projects or files 
	 * 
	 * @return
	 */
	protected abstract IJavaSearchScope getJavaSearchScope();

	/**
	 * Search requester adds a marker to a search match found for the search pattern.
	 * Post-processing by matching the search match with the regular expression of non-Public API 
	 * package names. 
	 */
    protected void createSearchRequester() {
    	// Built once per explorer, so the known-issue lookup and regex are read at match time, not
    	// captured here.
    	if (requestor == null) {
	        requestor = new SearchRequestor() {
	            @Override
	            public void acceptSearchMatch(SearchMatch match) {
	            	/* Only import declarations in files are considered. */
	
            		if(match.getResource() instanceof IFile) {
						Object element = match.getElement();
		            	if (element instanceof IImportDeclaration) {
		                    IImportDeclaration impDecl = (IImportDeclaration) element;
		
		                    /* Match the Regex expression with full package string from import declaration */
		                    String elementName = impDecl.getElementName();
		        			// Full matching against the import name filters out packages the JDT
		        			// search matched too broadly.
		        			Matcher matcher = regExPattern.matcher(elementName);
		        			
		        			if(matcher.matches()) {
		        				IFile matchedFile = (IFile) match.getResource();
		        				
		        				/* Exclude the packages listed in Known Issues preferences. */	    
		        				if(isNotInKnownIssuePref(elementName, match.getResource().getFullPath().toOSString())) {
		        					createMarkerFromSearchMatch(matchedFile, match, elementName);
		        				}		        			
		        			}
		                }
	            	}
	            }
	
				private boolean isNotInKnownIssuePref(String elementName, String osString) {
					int lastIndexOf = elementName.lastIndexOf('.');
					// Assumes the import name contains a dot; one without a dot gives index -1 and
					// throws here.
					String pkgName = elementName.substring(0, lastIndexOf);

			        Map<String, HashSet<String>> knownIssuePrefMap = Activator.getDefault().getKnownIssuePrefMap(isKnownIssuePrefChanged );
			        for(Entry<String, HashSet<String>>  e: knownIssuePrefMap.entrySet()) {
						String pkg = e.getKey();
						if(pkg.equals(pkgName)) {
							HashSet<String> value = e.getValue();
							// A package only suppresses a marker for the files listed under it; a
							// null or non-matching set still marks the file.
							if(value != null && value.contains(osString)) {
								return false;
							}
						}			        		        	
			        }
					return true;
				}
	        };
    	}
    }
	
	/**
	 * Create marker by passing default values for marker attributes.
	 * 
	 * @param file
	 * @param match
	 * @param elementName 
	 * @return
	 */
	protected IMarker createMarkerFromSearchMatch(IFile file, SearchMatch match, String elementName) {
		// Stays null when any step fails, so callers can get null back.
		IMarker marker = null;
		try {

			/* Obtain line number from the file contents */
			int lineNumber = getLineNumber(match);
			int lastIndexOf = elementName.lastIndexOf('.');
			String pkgName = elementName.substring(0, lastIndexOf);

			Map<String, Object> attrs = new HashMap<>();
			attrs.put(MARKER_ATT_PKG_NAME, pkgName);
			attrs.put(MARKER_ATT_CEC_NON_PUBLIC_API, true);

			attrs.put(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			attrs.put(IMarker.MESSAGE, MARKER_MESSAGE);
			// Offsets come straight from the match, so the marker highlights the exact import
			// text.
			attrs.put(IMarker.CHAR_START, match.getOffset());
			attrs.put(IMarker.CHAR_END, match.getOffset() + match.getLength());
			attrs.put(IMarker.LINE_NUMBER, lineNumber);
			
		    marker = file.createMarker(IMarker.PROBLEM);
		    marker.setAttributes(attrs);
				
		} catch (CoreException | BadLocationException | IOException e) {
			e.printStackTrace();
		}
		return marker;
	}
	/**
	 * Get line number of the starting offset by creating a document object from
	 * contents of the resource. Return -1 if line number parsing is unsuccessful.
	 * 
	 * @param match
	 * @return
	 * @throws CoreException 
	 * @throws IOException 
	 * @throws BadLocationException 
	 */
	private int getLineNumber(SearchMatch match) throws BadLocationException, IOException, CoreException  {
		IResource resource = match.getResource();
		if(!(resource instanceof IFile)) {
			return -1;
		}
		IFile file = (IFile)resource;
		int offset = match.getOffset();
		/* The offset counts characters, so read the whole file in its own charset */
		String contents;
		try (InputStream in = file.getContents()) {
			contents = new String(in.readAllBytes(), file.getCharset());
		}
	    Document fileSource = new Document(contents);
	    /* starts with 1. So add 1 */
		return fileSource.getLineOfOffset(offset) + 1;
	}
/**
 * Remove the non-public API markers from the given file.
 * @param file
 */

	protected void removeMarkersFromResource(final IFile file)
		throws CoreException {
		// The false argument skips marker subtypes, so only plain PROBLEM markers are checked.
		IMarker[] problems = file.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);

		for (IMarker aProblem : problems) {
			/* Only problem markers carrying the non-public API attribute are removed */
			if (aProblem.exists()) {
				
					// Markers without this attribute, such as compiler problems, are kept.
					final Object nonPubAPI = aProblem.getAttribute(MARKER_ATT_CEC_NON_PUBLIC_API);
					if(nonPubAPI != null) {
						aProblem.delete();
					} 
		    }
		}

	}	
	
}
