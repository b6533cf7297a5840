package fr.zallavel.glips.qualimeter.editor;

import org.eclipse.osgi.util.NLS;

/**
 * this class gets the application messages
 *
 */
public class Messages extends NLS {
	
	/**
	 * the path to the messages bundles
	 */
    private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.editor.GLIPSConverterMessages";
    
    static {
		// Static String fields of this class are filled from the bundle when the class loads.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
