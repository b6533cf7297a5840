package fr.zallavel.glips.qualimeter.editor.filter;

/**
 * Thrown when a filter token is malformed
 * 
 */
public class FilterException extends Exception {

	/**
	 * Auto-generated
	 */
	private static final long serialVersionUID = -5261981477487095618L;
}
