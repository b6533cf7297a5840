package fr.zallavel.glips.qualimeter.pl7pro;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Cette classe s'occupe d'offrir des messages correspondant aux cles
 * donnees en parametre de la methode statique
 * 
 * 
 */
public class Messages {
	
	/** nom du fichier .properties qui contient les messages */
	private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.pl7pro.messages";

	/** objet ResourceBundle contenant les messages */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * ferme l'acces au constructeur
	 */
	private Messages() {
	}

	/**
	 * retourne un message
	 * @param key la cle designant le message desire
	 * @return le message issu du fichier .properties correspondant
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key between exclamation marks, e.g. "abc" gives "!abc!",
			// so a missing entry shows up as text instead of throwing.
			return '!' + key + '!';
		}
	}
}
