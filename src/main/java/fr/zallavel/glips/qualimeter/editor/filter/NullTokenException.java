package fr.zallavel.glips.qualimeter.editor.filter;

/**
 * Thrown by FilterScanner when attempting to read a null string outside a selection.
 *  
 * @see FilterScanner
 */
public class NullTokenException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = -8300338526798151458L;

	//***************************************************************************
	// Constructor
	//***************************************************************************
	
	public NullTokenException() {
	}
	
}
