package fr.zallavel.glips.remote;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * The static fields are filled from the bundle by NLS, so their names must match the bundle keys.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "fr.zallavel.glips.remote.messages"; //$NON-NLS-1$

	public static String AssociateRights_10;

	public static String AssociateRights_11;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

	/**
	 * @param key the key of a message of the bundle
	 * @return the message, or the key wrapped in '!' when it is missing
	 */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
