/*
 * Looks up display strings for the preference page in a resource bundle that is loaded once, when
 * the class initializes. A missing key does not throw; it comes back wrapped in exclamation marks,
 * e.g. a missing "SamplePreferencePage.0" shows as "!SamplePreferencePage.0!" in the UI.
 */
package fr.zallavel.glips.remote.preferences;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "fr.zallavel.glips.remote.preferences.messages"; //$NON-NLS-1$

	/**
	 * If the bundle itself cannot be found, getBundle throws while the class initializes.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Because key is a String, the '+' performs string concatenation, not char arithmetic.
			return '!' + key + '!';
		}
	}
}
