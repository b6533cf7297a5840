package fr.zallavel.glips.qualimeter.step7;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The class for the messages access
 *
 *
 */
public class Messages {

	private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.step7.messages"; //$NON-NLS-1$

	/**
	 * Loaded once when the class initializes. If the bundle is missing, that initialization fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * returns the string that is in the resource bundle for a key
	 *
	 * @param key
	 *            the key for the string in the resource bundle
	 * @return the string
	 */
	public static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			// A missing key gives the key wrapped in exclamation marks, for example "!FOO!",
			// instead of throwing.
			return '!' + key + '!';
		}
	}
}
