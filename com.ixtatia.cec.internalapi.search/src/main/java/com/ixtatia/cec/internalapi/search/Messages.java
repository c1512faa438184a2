/*
 * Holds localized strings in static fields, which NLS fills at class load from the messages bundle
 * by matching each field name to a key.
 */
package com.ixtatia.cec.internalapi.search;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.ixtatia.cec.internalapi.search.messages"; //$NON-NLS-1$

	//preference messages
	public static String CECInternalAPIExplorer_PREF_DELIMITER;				
	public static String CECInternalAPIExplorer_TYPE_FILTER_NOT_IMPORTED;


	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
