/*
 * Holds localized strings as public static fields, which NLS fills from the bundle named by
 * BUNDLE_NAME when the class is first loaded.
 */
package fr.zallavel.glips.qualimeter.editor.filter;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * NLS matches each public static String field to the bundle key with the same name, so
	 * renaming a field means renaming its key too.
	 */
	private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.editor.GLIPSConverterMessages";//$NON-NLS-1$

	public static String TestFilterParser_0;
	public static String TestFilterParser_1;

	public static String TestFilterParser_10;
	public static String TestFilterParser_11;
	public static String TestFilterParser_12;
	public static String TestFilterParser_13;
	public static String TestFilterParser_14;

	public static String TestFilterParser_15;
	public static String TestFilterParser_19;
	public static String TestFilterParser_25;
	public static String TestFilterParser_27;
	public static String TestFilterParser_28;
	public static String TestFilterParser_30;

	public static String TestFilterParser_31;
	public static String TestFilterParser_45;
	public static String TestFilterParser_46;
	public static String TestFilterParser_47;

	public static String TestFilterParser_48;
	public static String TestFilterParser_6;
	public static String TestFilterParser_7;

	public static String TestFilterParser_8;
	public static String TestFilterParser_9;

	/**
	 * A private constructor keeps other classes from creating instances; only the static fields
	 * are used.
	 */
	private Messages() {
	}

	static {
		// initialize resource bundle

		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
