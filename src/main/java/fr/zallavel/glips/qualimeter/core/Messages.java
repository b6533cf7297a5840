package fr.zallavel.glips.qualimeter.core;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages bundle.
 * 
 *
 */
public class Messages {
	private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.core.Messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * This permits to return a message from its key
	 * @param key the key of the message to return
	 * @return String
	 */
	public static String getString(String key) {
		String result = "?";
		try {
			result = RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key is shown as !key! instead of throwing, so an absent translation is
			// visible in the UI.
			result = "!" + key + "!";
		}
		return result;
	}
	
	/**
	 * This permits to format a message from its key, with args
	 * @param key the key of the message to return
	 * @param object the tab of the repacement parameters
	 * @return String
	 */
	public static String getFormattedString(String key,Object[] object) {
		String message = null;
		String result = null;
		try {
			// getString already turns a missing key into "!key!", which is then formatted like any
			// other pattern.
			message = getString(key);
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
		result = MessageFormat.format(message, object);
		return result;
	}
	
	/**
	 * This permits to format a message from its key, with one arg
	 * @param key the key of the message to return
	 * @param obj the replacement parameter
	 * @return String
	 */
	public static String getFormattedString (String key,Object obj){
		String message = null;
		String result = null;
		try {
			message = RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
		
		// A null argument becomes an empty string, so "null" never appears in the message.
		if(obj==null)
			obj = "";
		Object[] object = {obj};
		
		result = MessageFormat.format(message, object);
		return result;
	}
}
