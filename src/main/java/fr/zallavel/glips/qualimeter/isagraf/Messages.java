package fr.zallavel.glips.qualimeter.isagraf;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Classe de gestion des messages provenant du fichier de propriétés
 * 
 */
public class Messages
{
	/**
	 * le nom du fichier messages.properties
	 */
	private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.isagraf.messages";

	/**
	 * le bundle
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	/**
	 * Constructeur de la classe
	 */
	private Messages()
	{
	}

	/**
	 * Permet de récupérer le message correspondant à la clé key
	 * 
	 * @param key
	 *            la clé
	 * @return String le message
	 */
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key returns the key wrapped in exclamation marks instead of throwing, so
			// an absent translation shows up plainly in the text.
			return '!' + key + '!';
		}
	}
}
