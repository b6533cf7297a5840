/*
 * Looks up user messages by key in one resource bundle, loaded for the default locale when the
 * class initializes.
 */
package fr.zallavel.glips.apis;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the server access.
 */
public class Messages
{
	private static final String BUNDLE_NAME = "fr.zallavel.glips.apis.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded once when the class initializes.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
	{
	}

	/**
	 * @param key the message key
	 * @return the message, or the key wrapped in '!' when it is missing
	 */
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key never throws: "X.0" comes back as "!X.0!", so the gap shows in the
			// text the user sees.
			return '!' + key + '!';
		}
	}
}
