package fr.zallavel.glips.qualimeter.editor.filter;

/**
 * Thrown by FilterScanner when a pattern is requested is not found.
 *  
 * @see FilterScanner
 */
public class PatternNotMatchedException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 2767496199854639222L;

	//***************************************************************************
	// Constructor
	//***************************************************************************
	
	public PatternNotMatchedException() {
	}
	
}
