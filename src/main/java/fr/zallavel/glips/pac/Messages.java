/*
 * Holds localized strings; NLS fills each public static field from the same-named key in the
 * messages bundle when the class loads.
 */
package fr.zallavel.glips.pac;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "fr.zallavel.glips.pac.messages"; //$NON-NLS-1$

	public static String Helper_caption;
	public static String Helper_caption0;
	public static String Helper_caption1;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
