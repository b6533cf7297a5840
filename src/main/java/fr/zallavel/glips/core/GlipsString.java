package fr.zallavel.glips.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The class which handles the strings (for the internationalization)
 * files are loaded in this order, later ones overriding earlier ones:
 * first: messages/glipsmessages.properties
 * second: messages/glipsmessages_language.properties
 * third: messages/glipsmessages_language_country.properties
 * with language and country taken from the system properties
 */
public class GlipsString
{
	
	/**
	 * the name of the directory that
	 * contains the messages properties files
	 */
	public static final String MESSAGES = "messages";
	
	/**
	 * the id of the plugin that handles those properties
	 */
	private static final String PLUGINID = "fr.zallavel.glips.core";
	
	/**
	 * the underline character
	 */
	private static final String UNDERLINE = "_";
	
	/**
	 * the initial string
	 */
	private static final String GLIPSMESSAGES = "glipsmessages";
	
	/**
	 * the properties extension
	 */
	private static final String EXTENSION = ".properties";
	
	/**
	 * the properties handling strings
	 */
	private static Properties values = null;
	
	/**
	 * Private constructor
	 */
	private GlipsString()
	{
	}
	
	/**
	 * Load a file as properties in the properties
	 */
	private static void load(File pFile, Properties propertyFile)
	{
		InputStream is = null;
	
		try
		{
			is = new FileInputStream(pFile);
			// Any failure, including a missing file, is ignored, so keys already loaded stay as
			// they are.
			propertyFile.load(is);
		}catch(Exception e)
		{
			//nothing to do
		}finally
		{
			try
			{
				if(is!=null)
				{
				    is.close();
				}
			}catch(Exception ex)
			{
			    //nothing to do
			}
		}
	}
	
	/**
	 * Load the files containing information about language
	 * @return the loaded properties
	 */
	private static Properties load(String pLanguage, String pCountry)
	{
		// The three files are loaded into the same Properties in order, so a key in a more
		// specific file overrides the general one.
		Properties propertyFile = new Properties();

		/* file glipsmessages.properties */
		File file = GlipsPlugin.getDefault().getStateLocation().append("messages").append(GLIPSMESSAGES+EXTENSION).toFile();
		load(file, propertyFile);
		/* file glipsmessages_language.properties */
		file = GlipsPlugin.getDefault().getStateLocation().append("messages").append(GLIPSMESSAGES+UNDERLINE+pLanguage+EXTENSION).toFile();
		load(file, propertyFile);
		
		/* file glipsmessages_language_country.properties */
		file = GlipsPlugin.getDefault().getStateLocation().append("messages").append(GLIPSMESSAGES+UNDERLINE+pLanguage+UNDERLINE+pCountry+EXTENSION).toFile();
		load(file, propertyFile);
		
		return propertyFile;
	}
	
	
	/**
	 * Return a string according to the user's language
	 * @param pKey
	 * @return the translated string, or the key if none is found
	 */
	public static String getGlipsString(String pKey)
	{
		String result = pKey;
		
		// Loaded once on first use; later changes to the system properties or to the files are not
		// seen.
		if(values==null)
		{
			String language = System.getProperty("user.language");
			String country = System.getProperty("user.country");
			
			values = load(language, country);
		}
		
		if(values!=null)
		{
			// A missing key returns the key itself.
			result = values.getProperty(pKey, pKey);
		}		
		
		return result;
	}
	
}
