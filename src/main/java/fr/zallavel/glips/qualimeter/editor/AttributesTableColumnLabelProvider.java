package fr.zallavel.glips.qualimeter.editor;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * 
 * It is the {@link ColumnLabelProvider} used to display the attribute value
 * column on the GUI
 * 
 */
public class AttributesTableColumnLabelProvider extends ColumnLabelProvider {

	/**
	 * It is the input element
	 */
	private Element inputElement;

	/**
	 * Constructor
	 * 
	 * @param inputElement
	 *            It is the input element
	 */
	public AttributesTableColumnLabelProvider(final Element inputElement) {
		// Stored but not read: the text comes from the Attr row itself.
		this.inputElement = inputElement;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ColumnLabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(final Object element) {
		// Rows that are not Attr show an empty cell.
		if (element instanceof Attr) {
			return ((Attr) element).getValue();
		}
		return "";
	}
}
