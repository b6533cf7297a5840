package fr.zallavel.glips.qualimeter.tiaportal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class encapsulate the messages management.
 *
 */

public class Messages {

	/**
	 * The file in which are stored the messages
	 */
	private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.tiaportal.messages"; //$NON-NLS-1$

	/**
	 * The object which contains the messages
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @param key
	 * @return the message according to the key
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in exclamation marks, e.g. "!FOO!", instead of
			// throwing, so gaps stay visible as text.
			return '!' + key + '!';
		}
	}
}
