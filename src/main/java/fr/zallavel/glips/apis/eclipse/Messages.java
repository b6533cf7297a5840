/*
 * Holds the localized strings used by PLCProgram. The static initializer has NLS fill each public
 * static field from the messages bundle, using the field name as the key.
 */
package fr.zallavel.glips.apis.eclipse;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "fr.zallavel.glips.apis.eclipse.messages"; //$NON-NLS-1$
	public static String PLCProgram_10;
	public static String PLCProgram_11;
	public static String PLCProgram_12;
	public static String PLCProgram_13;
	public static String PLCProgram_14;
	public static String PLCProgram_15;
	public static String PLCProgram_2;
	public static String PLCProgram_8;
	public static String PLCProgram_9;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class is only used through its static fields, so it is never instantiated.
	 */
	private Messages() {
	}

}
