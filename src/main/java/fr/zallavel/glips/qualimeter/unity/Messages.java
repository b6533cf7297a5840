package fr.zallavel.glips.qualimeter.unity;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Classe gerant les messages
 * 
 *
 */
public class Messages {
	
	/**
	 * le nom du fichier properties
	 */
	private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.unity.messages"; //$NON-NLS-1$
	
	/**
	 * le fichier properties
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @param key
	 *            clé recherchée dans le fichier de propriétés
	 * 
	 * @return la valeur associée à une clé
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} 
		catch (MissingResourceException e) {
			// A missing key returns the key between exclamation marks, e.g. "TITLE" gives
			// "!TITLE!". Callers never get null or a MissingResourceException.
			return '!' + key + '!';
		}
	}
}
