package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.core.EncryptedResourceBundle;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class allows to get messages internationalized via a resource bundle
 */
public class GLIPSConverterMessages {

	/**
	 * the RESOURCE_BUNDLE to use
	 */
	private static final String RESOURCE_BUNDLE = GLIPSConverterMessages.class
			.getName();

	/**
	 * the ResourceBundle object
	 */
	private static ResourceBundle fgResourceBundle = ResourceBundle
			.getBundle(RESOURCE_BUNDLE);

	/**
	 * the EncryptedResourceBundle object
	 */
	private static EncryptedResourceBundle encryptedResourceBundle = null;

	/**
	 * The private constructor to hide the public one
	 */
	private GLIPSConverterMessages() {
	}

	/**
	 * This method returns the string for the key
	 * 
	 * @param key
	 *            The key to search in the reaource bundle
	 * 
	 * @return The corresponding localized string
	 */
	public static String getString(final String key) {

		try {
			// "**" must be tested before "*", because a "**" key also starts with "*". For
			// example, "**k" looks up "k" with tryEncrypted true, and "*k" looks up "k" with it
			// false.
			if (key.startsWith("**")) {
				return getEncryptedString(key.substring(2), true);
			} else if (key.startsWith("*")) {
				return getEncryptedString(key.substring(1), false);
			} else {
				return fgResourceBundle.getString(key);
			}
		} catch (MissingResourceException e) {
			// A missing key gives "!key!" instead of throwing. For example,
			// "GLIPSConverter.horizontal" gives "!GLIPSConverter.horizontal!".
			return '!' + key + '!';
		}
	}

	/**
	 * This method returns the string for the key
	 * 
	 * @param key
	 *            The key to search in the resource bundle
	 * @param args
	 *            The attributes of the key
	 * 
	 * @return The corresponding localized string
	 */
	public static String getFormattedString(final String key, Object[] args) {

		String format = null;
		try {
			format = fgResourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}

		// The arguments fill the {0}, {1}… placeholders of the bundle text.
		return MessageFormat.format(format, args);
	}

	/**
	 * This method returns the string for the key
	 * 
	 * @param key
	 *            The key to search in the resource bundle
	 * @param arg
	 *            The attribute of the key
	 * 
	 * @return The corresponding localized string
	 */
	public static String getFormattedString(final String key, Object arg) {

		String format = null;

		try {
			format = fgResourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}

		// A null argument becomes "", so {0} renders as empty text.
		if (arg == null) {
			arg = "";
		}
		return MessageFormat.format(format, arg);
	}

	/**
	 * This method returns the element for the given key
	 * 
	 * @param key
	 *            the key of the buffered element
	 * @param tryEncrypted
	 *            a flag specifying whether to switch to the resource bundle
	 *            returned by the encrypted resource bundle or not
	 * 
	 * @return the corresponding string, empty if no bundle is available
	 */
	private static String getEncryptedString(String key, boolean tryEncrypted) {

		// "" is returned when no encrypted bundle can be created.
		String returnValue = "";

		// The encrypted bundle is created lazily, on the first prefixed key.
		if (encryptedResourceBundle == null) {
			encryptedResourceBundle = EncryptedResourceBundle.create(
					EditorPlugin.getDefault(), "fr.zallavel.glips.qualimeter.editor");
		}

		if (tryEncrypted && (encryptedResourceBundle != null)) {
			encryptedResourceBundle = encryptedResourceBundle
					.getResourceBundle();
		}

		if (encryptedResourceBundle != null) {
			returnValue = encryptedResourceBundle.getString(key);
		}
		return returnValue;
	}
}
