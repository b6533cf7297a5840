/*
 * Looks up this plugin's localized text in one resource bundle, which is loaded once when the
 * class initializes.
 */
package fr.zallavel.glips.qualimeter.plcopen;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.plcopen.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns a visible marker, for example "!foo!", instead of throwing.
			return '!' + key + '!';
		}
	}
}
