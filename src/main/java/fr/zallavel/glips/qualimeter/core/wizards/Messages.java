/*
 * Binds each public static String field below to the entry of the same name in the properties
 * bundle named by BUNDLE_NAME, using the Eclipse NLS mechanism. The static initializer runs once
 * when the class is first touched, so the fields hold their texts before any wizard or job reads
 * them. The wizard, its page and the finish job read these fields for window titles, task names,
 * dialog titles and the start and end of messages that they join with run-time values.
 */
package fr.zallavel.glips.qualimeter.core.wizards;

import org.eclipse.osgi.util.NLS;

/**
 * class associated to messages
 * 
 * 
 */
public class Messages extends NLS {

	/**
	 * Base name of the properties bundle, resolved on the classpath; NLS looks up each field's
	 * text under this name.
	 */
	private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.core.wizards.messages";//$NON-NLS-1$

	/**
	 * Each field name must match a key in the bundle exactly, since NLS fills fields by name;
	 * renaming a field without its key leaves that field without its text.
	 */
	public static String NewGlipsRemoteProjectWizardPage_1;
	public static String NewGlipsRemoteProjectWizardPage_3;
	public static String NewGlipsRemoteProjectWizardPage_4;
	public static String NewGlipsRemoteProjectWizardPage_5;
	public static String NewGlipsRemoteProjectWizardPage_6;
	public static String NewGlipsRemoteProjectWizardPage_7;
	public static String NewGlipsRemoteProjectWizardPage_8;
	public static String NewGlipsRemoteProjectWizardPage_9;
	public static String NewGlipsRemoteProjectWizardPage_10;
	public static String NewGlipsRemoteProjectWizard_4;
	public static String NewGlipsRemoteProjectWizard_5;
	public static String NewGlipsRemoteProjectWizard_20;
	public static String NewGlipsRemoteProjectWizard_25;
	public static String NewGlipsRemoteProjectWizardPage_12;
	public static String NewGlipsRemoteProjectWizardPage_13;
	public static String NewGlipsRemoteProjectWizardPage_14;
	public static String NewGlipsRemoteProjectWizardPage_15;
	public static String NewGlipsRemoteProjectWizardPage_16;
	public static String NewGlipsRemoteProjectWizardPage_17;
	public static String NewGlipsRemoteProjectWizardPage_18;
	public static String NewPlcCheckerProjectWizard_3;
	public static String NewPlcCheckerProjectWizard_4;
	public static String NewPlcCheckerProjectWizard_5;
	public static String NewPlcCheckerProjectWizard_ConnectionIssue;
	public static String NewPlcCheckerProjectWizard_ConnectionIssueMessage;
	public static String NewPlcCheckerProjectWizardPage_10;
	public static String NewPlcCheckerProjectWizardPage_11;
	public static String NewPlcCheckerProjectWizardPage_12;
	public static String NewPlcCheckerProjectWizardPage_13;
	public static String NewPlcCheckerProjectWizardPage1;
	public static String NewPlcCheckerProjectWizardPage14;

	/**
	 * constructor
	 */
	private Messages() {
		// The constructor is private, so no instances can be made from outside; the class is only
		// a holder of static texts.
		super();
	}

	static {
		// initializing the messages
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
