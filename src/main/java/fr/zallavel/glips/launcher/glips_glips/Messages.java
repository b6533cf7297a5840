package fr.zallavel.glips.launcher.glips_glips;

import fr.zallavel.glips.core.EncryptedResourceBundle;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	
	private static final String BUNDLE_NAME = "fr.zallavel.glips.launcher.glips_glips.Messages";
	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(BUNDLE_NAME);
	private static EncryptedResourceBundle encryptedResourceBundle;

	private Messages() {
	}

	/**
	 * get the string whose key is given as param.
	 * If not found, return the key surrounded by ! characters
	 * 
	 * @param key the key mapping to a given string
	 * @return the formatted string
	 */
	public static String getString(String key) {
		try {
			
			// "**" must be tested before "*", since "**x" also starts with "*". "**" reloads the
			// encrypted bundle before the lookup, while "*" reads it as it is. The prefix is
			// stripped before the lookup.
			if(key.startsWith("**")){
				return getEncryptedString(key.substring(2), true);
			}
			else if(key.startsWith("*")){
				return getEncryptedString(key.substring(1), false);
			}
			else{
				return RESOURCE_BUNDLE.getString(key);
			}
		} catch (MissingResourceException e) {
			// A missing key gives the key between exclamation marks, e.g. "title" gives "!title!",
			// instead of an exception.
			return '!' + key + '!';
		}
	}

	/**
	 * get the string whose key is given as param.
	 * If not found, return the key surrounded by ! characters.
	 * After having been found, the string is formatted with the params given
	 * and replacing them into the string
	 * 
	 * @param key the key mapping to a given string
	 * @param params the params to be integrated into the read string
	 * @return the formatted string
	 */
	public static String getFormattedString(String key, Object[] params) {
		String s = null;

		try {
			// getString already catches a missing key, so "!key!" reaches MessageFormat as the
			// pattern. Keys starting with "*" are resolved here.
			s = getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}

		return MessageFormat.format(s, params);
	}
	
	/**
	 * get the string whose key is given as param.
	 * If not found, return the key surrounded by ! characters.
	 * After having been found, the string is formatted with the param given
	 * and replacing it into the string
	 * 
	 * @param key the key mapping to a given string
	 * @param param the param to be integrated into the read string
	 * @return the formatted string
	 */
	public static String getFormattedString(String key, Object param) {
		String s = null;

		try {
			// This reads the plain bundle directly, so a "*" prefix is looked up as part of the
			// key.
			s = RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
		
		// A null param is formatted as an empty string.
		if(param==null){
			param = "";
		}

		return MessageFormat.format(s, param);
	}
	
	/**
	 * retourne une chaine de caractere de messages localisees cryptes
	 * @param key la clef du message
	 * @param init pour initialiser le fichier de ressources contenant les messages
	 * @return la chaine localisee demandee
	 */
	private static String getEncryptedString(String key, boolean init){
		
		String returnValue = "";
		
		// The encrypted bundle is created on first use. If creation fails, the field stays null
		// and "" is returned.
		if(encryptedResourceBundle==null){
			try{
				encryptedResourceBundle = EncryptedResourceBundle.create(LauncherPlugin.getDefault(), "fr.zallavel.glips.launcher.glips_glips");
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// With init, the field is replaced by the result of getResourceBundle() before the lookup.
		if(init && encryptedResourceBundle!=null){
			encryptedResourceBundle = 
				encryptedResourceBundle.getResourceBundle();
		}
		
		if(encryptedResourceBundle!=null){
			returnValue = encryptedResourceBundle.getString(key);
		}
		
		return returnValue;
	}
}
