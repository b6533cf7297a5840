package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.qualimeter.editor.tabs.AttributesHelper;

import org.apache.commons.lang.WordUtils;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Attr;

/**
 * 
 * It is the {@link ColumnLabelProvider} used to display the attribute name
 * column on the GUI
 * 
 */
public class AttributeColumnLabelProvider extends CellLabelProvider {

	/**
	 * It is the {@link Composite} on the {@link TableViewer}
	 */
	private Composite tabFolder;
	
	/**
	 * It is the {@link AttributesHelper} used to facilitate retrieving the
	 * attributes name and description
	 */
	private AttributesHelper attributesHelper;

	/**
	 * It is the bold {@link Font} used for the attribute names, created once
	 */
	private Font boldFont;

	/**
	 * Constructor
	 * 
	 * @param tabFolder
	 *            It is the {@link Composite} on the {@link TableViewer}
	 */
	public AttributeColumnLabelProvider(final Composite tabFolder) {
		// The composite's font is the base from which update derives the bold font for attribute
		// names.
		this.tabFolder = tabFolder;
		attributesHelper = new AttributesHelper();
	}

	/**
	 * Returns the description of the given element, to be displayed on a tool
	 * tip
	 */
	public String getToolTipText(final Object element) {
		// getting the description of the attribute
		String description = attributesHelper
				.getAttributeDescription(((Attr) element).getName());

		// Descriptions are hard-wrapped at 100 characters per line. An attribute with no
		// description shows its own name instead. The element must be an Attr, or the cast above
		// throws.
		if (description != null) {
			description = WordUtils.wrap(description, 100);
		} else {
			description = ((Attr) element).getName();
		}

		return description;
	}

	/**
	 * Returns the offset point where the tool tip should be displayed relative
	 * to the cursor hot spot
	 */
	public Point getToolTipShift(final Object object) {
		// The tool tip appears 5 pixels right and 5 pixels down from the cursor hot spot.
		return new Point(5, 5);
	}

	/**
	 * Returns the time in milliseconds that should elapse before the tool tip
	 * is displayed. This value times the solication delay factor is the actual
	 * delay.
	 */
	public int getToolTipDisplayDelayTime(final Object object) {
		return 200;
	}

	/**
	 * Returns the time in milliseconds to elapse before the tool tip
	 * disappears. This value times the solication delay factor is the actual
	 * time.
	 */
	public int getToolTipTimeDisplayed(final Object object) {
		// 50000 ms, so a tool tip stays up for about 50 seconds.
		return 50000;
	}

	/**
	 * Updates and styles the attribute names
	 */
	public void update(final ViewerCell cell) {
		// getting the attribute
		Object element = cell.getElement();

		// Cells whose element is not an Attr keep their text and font unchanged.
		if (element instanceof Attr) {
			// getting the name
			cell.setText(((Attr) element).getName());

			// creating the font for the items once
			if (boldFont == null) {
				FontDescriptor boldDescriptor = FontDescriptor.createFrom(
						tabFolder.getFont()).setStyle(SWT.BOLD);
				// Display.getCurrent() is non-null only on the UI thread, so update must run there.
				boldFont = boldDescriptor.createFont(Display.getCurrent());
			}

			// setting the new font
			cell.setFont(boldFont);
		}
	}

	/**
	 * Disposes the bold font
	 */
	public void dispose() {
		if (boldFont != null) {
			boldFont.dispose();
			boldFont = null;
		}
		super.dispose();
	}
}
