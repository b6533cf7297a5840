package fr.zallavel.glips.qualimeter.editor.filter;

/**
 * Thrown when the filter string does not follow the expected pattern
 * 
 */
public class FilterPatternException extends Exception {

	/**
	 * Auto-generated
	 */
	private static final long serialVersionUID = -6482367015420299223L;

	/**
	 * Custom constructor to force the implementation of a message
	 */
	FilterPatternException(String string) {
		// The constructor is package-private, so only this package creates these exceptions.
		super(string);
	}
}
