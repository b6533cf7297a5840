/*
 * Builds a one-row editor for an address filter inside its FilterPartComposite: a label, then text
 * fields for the memory plan and the lowest and highest addresses, filled from the constructor
 * arguments. getFilterSubPartString reads the three fields back and writes them as "@" plan "("
 * min "," max ")", so it only works once the constructor has created the fields.
 */
package fr.zallavel.glips.qualimeter.editor.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Filter sub part editing an address filter: the memory plan and the address range
 * 
 */
public class AddressFilterSubPart extends AbstractFilterSubPart {
	/**
	 * the memory plan
	 */
	private Text memplan;

	/**
	 * the lowest address
	 */
	private Text min;

	/**
	 * the highest address
	 */
	private Text max;

	/**
	 * constructor
	 * 
	 * @param parent
	 *          the filter part composite containing this sub part
	 * @param memplanValue
	 *          the memory plan
	 * @param minValue
	 *          the lowest address
	 * @param maxValue
	 *          the highest address
	 */
	AddressFilterSubPart(FilterPartComposite parent, String memplanValue, int minValue, int maxValue) {
		// The widgets below are created on the parent, not on this sub part, so they land in the
		// parent's grid in creation order.
		super(parent, SWT.NONE);

		// label, memory plan, min and max fill the four columns of the parent
		parent.setLayout(new GridLayout(4, false));

		// A default GridData keeps the label at its natural width, so the three fields share the
		// rest of the row.
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText("address"); //$NON-NLS-1$

		memplan = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
		memplan.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		memplan.setText(memplanValue);

		// Bounds are right-aligned as numbers and shown in decimal through Integer.toString.
		min = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.RIGHT);
		min.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		min.setText(Integer.toString(minValue));

		max = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.RIGHT);
		max.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		max.setText(Integer.toString(maxValue));
	}

	/**
	 * @see AbstractFilterSubPart#getFilterSubPartString()
	 */
	@Override
	String getFilterSubPartString() {
		// throws NumberFormatException if a bound is not a number
		int minValue = Integer.parseInt(min.getText().trim());
		int maxValue = Integer.parseInt(max.getText().trim());
		// Example: plan "M", min " 10 " and max "20" give "@M(10,20)"; the bounds are trimmed by
		// the parse, while the plan text is used exactly as typed.
		return "@" + memplan.getText() + "(" + minValue + "," + maxValue + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
