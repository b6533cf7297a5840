/*
 * Binds a sub part to its container at construction, so creating a sub part is enough to install
 * it; this base class ignores the style argument.
 */
package fr.zallavel.glips.qualimeter.editor.filter;

/**
 * Base class of the sub parts editing one filter kind. A sub part places its widgets directly in
 * its FilterPartComposite, which it lays out, and registers itself there so that the part can
 * read its string.
 * 
 */
public abstract class AbstractFilterSubPart {
	/**
	 * the composite holding the widgets of this sub part
	 */
	protected FilterPartComposite parent;

	/**
	 * constructor
	 * 
	 * @param parent
	 *          the filter part composite containing this sub part
	 * @param style
	 *          the swt style of the sub part (its widgets choose their own styles)
	 */
	public AbstractFilterSubPart(FilterPartComposite parent, int style) {
		this.parent = parent;
		// This runs before the subclass constructor body, so the subclass's own fields are not set
		// yet when the container first receives it.
		parent.setFilterSubPart(this);
	}

	/**
	 * @return the string of this sub part, written after the sign of its part
	 */
	abstract String getFilterSubPartString();
}
