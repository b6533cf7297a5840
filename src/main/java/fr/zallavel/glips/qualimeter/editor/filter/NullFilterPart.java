package fr.zallavel.glips.qualimeter.editor.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

/**
 * A part with no filter: an empty spacer and only an add button. It contributes nothing to the
 * filter string.
 */
public class NullFilterPart extends AbstractFilterPart {
	
	public NullFilterPart(Shell shell, Composite parent, Element element) {
		super(shell, parent, element);
		
		// Place a composite in the first control position...
		Composite empty = new Composite(parent, SWT.NONE);
		// ... and set its size
		GridData d = new GridData(GridData.GRAB_HORIZONTAL);
		// The spacer is at least 600 pixels wide and takes two grid columns.
		d.minimumWidth = 600;
		d.horizontalSpan = 2;
		empty.setLayoutData(d);
		setFirstControl(empty);

		// only the add button, no remove button
		addAddRemove(false);
		
		parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		parent.layout();
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.editor.filter.AbstractFilterPart#getFilterString()
	 */
	@Override
	String getFilterString() {
		// Empty, so this part adds nothing when part strings are combined.
		return "";
	}
}
