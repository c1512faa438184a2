/*
 * Eclipse plug-in activator that also keeps a known-issues list as one string in the
 * instance-scope preferences of the org.eclipse.jdt.ui node. The string holds entries each ended
 * by ";", each a package name followed by its resources joined with "&", for example "a&x&y;b;".
 * convertPrefToMap and convertPkgResourceMapToPrefString translate between that string and a map
 * from package to resource set. addToknownIssuePackagePreference merges new entries with the
 * stored ones and writes the result back, while the setters overwrite the stored string outright.
 * getDefault returns the instance only between start and stop.
 */
package com.ixtatia.cec.internalapi.search;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.BackingStoreException;

public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.ixtatia.cec.internalapi.search"; //$NON-NLS-1$
    /**
     * Built from the platform separator, so on Unix-like systems it is
     * "/.settings/org.eclipse.jdt.core.prefs".
     */
    public static final String JDT_COREPREF_RELATIVE_PATH = File.separatorChar + ".settings"
            + File.separatorChar + "org.eclipse.jdt.core.prefs";
    public static final String CEC_JDT_COREPREF_KEY = "com.ixtatia.cec.internalapi.search.knownissues";
    public static final int ERROR_PREF_NOT_IMPORTED = 1001;
    public static String PREFERENCE_DELIMITER = ";";
    public static final String RESOURCE_DELIMITER = "&";

    /**
     * Parsed copy of the stored preference, filled on first use by getKnownIssuePrefMap and
     * rebuilt only when its caller says the preference changed.
     */
    private Map<String, HashSet<String>> knownIssuePrefMap;

    private final String JDTUI_NODE_QUALIFIER = "org.eclipse.jdt.ui";
    public static final String KNOWN_ISSUES_PRE_FKEY = "jdt.extn.knownissues";
    /**
     * Returned by getKnownIssuePreferences when the key is unset; it parses to an empty map and to
     * an empty array.
     */
    private final String DEFAULT_VALUE = "";
    // The shared instance
    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set after super.start, so getDefault returns null until the bundle has started; stop
        // clears it before shutting down.
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Example: stored "a&x;" plus {a:[y], b:[z]} merges to a:[x,y] and b:[z] and is written as
     * "a&x&y;b&z;", with entries and resources in hash-set order. Nothing is written if the merge
     * comes out empty.
     */
    public void addToknownIssuePackagePreference(Map<String, HashSet<String>> pkgNameToResourceMap) {
        String kiPrefStr = getKnownIssuePreferences();
        Map<String, HashSet<String>> existingKIPref = convertPrefToMap(kiPrefStr);
        String unionPkg = createUnion(pkgNameToResourceMap, existingKIPref);
        if (unionPkg != null) {
            IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(JDTUI_NODE_QUALIFIER);
            prefs.put(KNOWN_ISSUES_PRE_FKEY, unionPkg);
            try {
                // flush persists the node to its backing store; a failure is printed and not
                // rethrown, so the caller is not told.
                prefs.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }

    }

    public String getKnownIssuePreferences() {
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(JDTUI_NODE_QUALIFIER);
        return preferences.get(KNOWN_ISSUES_PRE_FKEY, DEFAULT_VALUE);
    }

    /**
     * Adds each new package's resources into existingKIPref in place, creating a set for packages
     * not yet stored, then serialises that map; a null or empty input just re-serialises the
     * stored entries.
     */
    private String createUnion(Map<String, HashSet<String>> pkgNameToResourceMap, Map<String, HashSet<String>> existingKIPref) {
        if (pkgNameToResourceMap != null && pkgNameToResourceMap.size() > 0) {
            Iterator<Entry<String, HashSet<String>>> itr = pkgNameToResourceMap.entrySet().iterator();
            while (itr.hasNext()) {
                Entry<String, HashSet<String>> e = itr.next();
                String key = e.getKey();
                HashSet<String> resources = e.getValue();
                HashSet<String> existingResources = existingKIPref.get(key);
                if (existingResources == null) {
                    existingResources = new HashSet<String>();
                    existingKIPref.put(key, existingResources);
                }
                // addAll on a HashSet drops duplicates, so re-adding a resource already stored
                // changes nothing.
                existingResources.addAll(resources);
            }
        }
        return convertPkgResourceMapToPrefString(existingKIPref);
    }

    /**
     * split drops trailing empty strings, so the final ";" adds no entry, and empty entries are
     * skipped, so an empty input yields an empty map. The result is never null.
     */
    public Map<String, HashSet<String>> convertPrefToMap(String kiPref) {
        Map<String, HashSet<String>> pkgPlusResourcesMap = null;
        String[] pkgPlusResources = kiPref.split(PREFERENCE_DELIMITER);
        if (pkgPlusResources != null) {
            pkgPlusResourcesMap = new HashMap<String, HashSet<String>>();
            for (String aPkgPlusResources : pkgPlusResources) {
                if (aPkgPlusResources.isEmpty()) {
                    continue;
                }
                // The first part is the package and any further parts are its resources, so "b"
                // alone yields b with an empty set, and repeated entries for one package merge
                // into one set.
                String[] pkgAndResources = aPkgPlusResources.split(RESOURCE_DELIMITER);
                HashSet<String> resourcesSet = pkgPlusResourcesMap.get(pkgAndResources[0]);
                if (resourcesSet == null) {
                    resourcesSet = new HashSet<String>();
                    pkgPlusResourcesMap.put(pkgAndResources[0], resourcesSet);
                }
                if (pkgAndResources.length > 1) {
                    for (int j = 1; j < pkgAndResources.length; j++) {
                        resourcesSet.add(pkgAndResources[j]);
                    }
                }
            }
        }
        return pkgPlusResourcesMap;
    }

    /**
     * Pass true after changing the preference; otherwise the map parsed earlier is returned, and
     * every caller shares and can modify that same map.
     */
    public Map<String, HashSet<String>> getKnownIssuePrefMap(boolean bKIPrefChanged) {
        if (knownIssuePrefMap == null || bKIPrefChanged) {
            knownIssuePrefMap = convertPrefToMap(getKnownIssuePreferences());
        }

        return knownIssuePrefMap;
    }

    /**
     * Returns null for a null or empty map, otherwise a string ending in ";" that convertPrefToMap
     * parses back to an equal map when no name contains ";" or "&"; a null or empty resource set
     * writes the package name alone.
     */
    public String convertPkgResourceMapToPrefString(Map<String, HashSet<String>> kiPrefMap) {
        StringBuilder pkgPlusResources = null;
        if (kiPrefMap != null && kiPrefMap.size() > 0) {
            pkgPlusResources = new StringBuilder();
            Iterator<Entry<String, HashSet<String>>> itr = kiPrefMap.entrySet().iterator();
            while (itr.hasNext()) {
                Entry<String, HashSet<String>> e = itr.next();
                String pkg = e.getKey();
                HashSet<String> resources = e.getValue();
                pkgPlusResources.append(pkg);
                if (resources != null && resources.size() > 0) {
                    for (String aRes : resources) {
                        pkgPlusResources.append(RESOURCE_DELIMITER).append(aRes);
                    }
                }
                pkgPlusResources.append(PREFERENCE_DELIMITER);
            }

        }
        if (pkgPlusResources != null) {
            return pkgPlusResources.toString();
        }
        return null;
    }

    /**
     * Each element is written as given with ";" appended, so elements must be whole entries such
     * as "a&x"; a null array stores an empty string, clearing the list.
     */
    public void setknownIssuePackagePreference(String[] elements) {
        StringBuffer buffer = new StringBuffer();
        if (elements != null) {
            for (String element : elements) {
                buffer.append(element);
                buffer.append(PREFERENCE_DELIMITER);
            }
        }
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(JDTUI_NODE_QUALIFIER);
        preferences.put(KNOWN_ISSUES_PRE_FKEY, buffer.toString());
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores prefStr unchanged, replacing the whole list, so it must already be in the entry
     * format.
     */
    public void setknownIssuePackagePreference(String prefStr) {
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(JDTUI_NODE_QUALIFIER);
        preferences.put(KNOWN_ISSUES_PRE_FKEY, prefStr);
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    public String[] getKnownIssuePreferencesAsArray() {
        String kiPrefs = getKnownIssuePreferences();
        return convert(kiPrefs);
    }

    private String[] convert(String preferenceValue) {
        // StringTokenizer skips empty tokens, so "a&x;;b;" gives ["a&x", "b"] and an empty
        // preference gives an empty array; each element keeps its &-separated resources.
        StringTokenizer tokenizer = new StringTokenizer(preferenceValue, PREFERENCE_DELIMITER);
        final int tokenCount = tokenizer.countTokens();
        String[] elements = new String[tokenCount];
        for (int i = 0; i < tokenCount; i++) {
            elements[i] = tokenizer.nextToken();
        }
        return elements;
    }

}
