package fr.zallavel.glips.qualimeter.result.editor;

import fr.zallavel.glips.core.EncryptedResourceBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The class that manages the common labels of the plugin
 * 
 */
public class Messages {

	/**
	 * the resource bundle name
	 */
	private static final String BUNDLE_NAME = Messages.class.getName();

	/**
	 * the resource bundle
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * the encrypted resource bundle
	 */
	private static EncryptedResourceBundle encryptedResourceBundle;

	/**
	 * Constructor
	 */
	private Messages() {
	}

	/**
	 * Gets the string corresponding to the key given as parameter
	 * 
	 * @param key			the key of the string in the resource bundle
	 * 
	 * @return the string
	 */
	public static String getString(String key) {
		try {

			//cas d'une clé commencant par **
			if(key.startsWith("**")){
				// "**" must be tested before "*", since it also starts with "*". Here both stars
				// are stripped and the encrypted bundle is reloaded before the lookup.
				return getEncryptedString(key.substring(2), true);
			}

			//cas d'une clé commencant par *
			else if(key.startsWith("*")){
				// One star is stripped and the cached encrypted bundle is used as is.
				return getEncryptedString(key.substring(1), false);
			}

			//cas d'une clé de ressource normale
			else{
				return RESOURCE_BUNDLE.getString(key);
			}
		}
		catch (MissingResourceException e) {
			// A missing key comes back wrapped in '!', with any leading stars kept, e.g. "*foo"
			// gives "!*foo!".
			return '!' + key + '!';
		}
	}

	/**
	 * Gets the encrypted string corresponding to the key given as parameter
	 * 
	 * @param key				the key of the string in the resource bundle
	 * @param forcingReload		tells whether the resource bundle should be reloaded
	 * 
	 * @return the string
	 */
	private static String getEncryptedString(final String key, final boolean forcingReload){
		// An empty string is returned whenever no encrypted bundle could be obtained.
		String returnValue = "";

		//getting the encrypted resource bundle
		if(encryptedResourceBundle == null){
			// The bundle is created lazily; if creation yields null, it is attempted again on the
			// next call.
			encryptedResourceBundle = EncryptedResourceBundle.create(EditorPlugin.getDefault(), "fr.zallavel.glips.qualimeter.result.editor");
		}

		if(forcingReload && (encryptedResourceBundle != null)){
			encryptedResourceBundle = encryptedResourceBundle.getResourceBundle();
		}

		//getting the string
		if(encryptedResourceBundle != null){
			returnValue = encryptedResourceBundle.getString(key);
		}

		return returnValue;
	}
}
