package fr.zallavel.glips.qualimeter.editor;

/**
 * This class is an equivalent SWT of the AWT Clipboard class for managing the
 * data to copy
 */

public class Clipboard {

	/**
	 * The object to copy in the clipboard
	 */
	Object clipboard;

	/**
	 * The static singleton instance
	 */
	static Clipboard instance;

	// singleton design pattern
	public Clipboard() {
		// Only the first constructed object becomes the singleton. Later objects created with new
		// hold their own contents, separate from getInstance().
		if (instance == null) {
			instance = this;
		}
	}

	// get singleton instance
	static Clipboard getInstance() {

		if (instance == null) {
			// The constructor registers itself as the instance, so the result is not kept here.
			new Clipboard();
		}
		return instance;
	}

	/**
	 * This method allows to get the clipboard's contents
	 * 
	 * @return the clipboard's contents
	 */
	public Object getContents() {

		return clipboard;
	}

	/**
	 * this method allows to set the clipboard's contents
	 * 
	 * @param clipboard
	 *            the clipboard's contents
	 */
	public void setContents(final Object clipboard) {

		this.clipboard = clipboard;
	}
}
