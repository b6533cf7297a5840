package fr.zallavel.glips.qualimeter.rslogix5000;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * classe permettant d'obtenir les messages localis√©s
 */
public class Messages {
	private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.rslogix5000.messages";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {

	}

	/**
	 * Renvoi la valeur de 'key'
	 * 
	 * @return le texte localise de 'key'
	 */
	public static String getString(final String key) {

		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			// A missing key never throws; it yields the key wrapped in exclamation marks, e.g.
			// !title!.
			return new StringBuilder().append('!').append(key).append('!')
					.toString();
		}
	}
}
