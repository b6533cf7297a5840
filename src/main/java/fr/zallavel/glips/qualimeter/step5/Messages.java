package fr.zallavel.glips.qualimeter.step5;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 
 * This class is used to obtain resource messages for this plugin
 *
 */
public class Messages {

	/**
	 * the bundle name where to find the messages
	 */
	private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.step5.messages";//$NON-NLS-1$

	/**
	 * the resource bundle
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Only static methods are used, so no instance is ever created.
	 */
	private Messages()
	{
	}

	/**
	 * returns the message corresponding to the providen key
	 * @param key the key of the message within the bundle file
	 * @return the message corresponding to the providen key
	 */
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch( MissingResourceException e ) {
			// A missing key does not throw: "FOO" comes back as "!FOO!", so the gap shows in the
			// UI.
			return '!'+key+'!';
		}
	}
}
