package fr.zallavel.glips.qualimeter.editor.filter;

/**
 * Thrown when the end of the filter string is reached
 * 
 */
public class EndOfFilterException extends Exception {

	/**
	 * Auto-generated
	 */
	private static final long serialVersionUID = 1477383671502101927L;
}
