/*
 * Builds one row of three cells in the parent's grid: a first control, a FilterPartComposite for
 * the sub part, and a composite of buttons. The cells must be created in row order, because a grid
 * places children in creation order. The add button pops up a menu of kinds; choosing one creates
 * a NormalFilterPart with an empty sub part and moves its controls next to this row. The remove
 * button disposes this row's controls. Both end by resizing the parent and any scrolled container
 * around it.
 */
package fr.zallavel.glips.qualimeter.editor.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

/**
 * One row of the filter dialog's three-column grid: a first control (the "+"/"-" sign, or a
 * spacer), the FilterPartComposite holding the sub part, and the add/remove buttons. "add" asks
 * for the kind of filter and inserts a new part; "remove" takes this part away.
 * 
 */
public abstract class AbstractFilterPart implements SelectionListener {
	/**
	 * the kinds of sub part offered by the add button
	 */
	private static final String[] KINDS = { "name", "id", "attribute", "address" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * the dialog shell
	 */
	private Shell shell;

	/**
	 * the composite holding all the parts
	 */
	private Composite parent;

	/**
	 * the edited element, whose document gives the ids
	 */
	private Element element;

	/**
	 * the first control of the row
	 */
	private Control firstControl;

	/**
	 * the include / exclude sign
	 */
	private Combo includeExclude;

	/**
	 * the container of the sub part
	 */
	private FilterPartComposite filterContainer;

	/**
	 * the composite of the add and remove buttons
	 */
	private Composite buttons;

	/**
	 * the add button
	 */
	private Button addButton;

	/**
	 * the remove button
	 */
	private Button removeButton;

	/**
	 * constructor
	 * 
	 * @param shell
	 *          the dialog shell
	 * @param parent
	 *          the composite holding all the parts
	 * @param element
	 *          the edited element
	 */
	public AbstractFilterPart(Shell shell, Composite parent, Element element) {
		this.shell = shell;
		this.parent = parent;
		this.element = element;
	}

	/**
	 * adds the sign of the part
	 * 
	 * @param include
	 *          true for "+", false for "-"
	 */
	void addIncludeExclude(boolean include) {
		includeExclude = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		includeExclude.setItems(new String[] { "+", "-" }); //$NON-NLS-1$ //$NON-NLS-2$
		// Index 0 is "+" and index 1 is "-", in the order given to setItems.
		includeExclude.select(include ? 0 : 1);
		includeExclude.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		setFirstControl(includeExclude);
	}

	/**
	 * adds the container of the sub part
	 */
	void addFilterContainer() {
		filterContainer = new FilterPartComposite(parent, SWT.NONE, this);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// The middle column gets at least 600 pixels and takes all extra width, so the sign and
		// button columns stay at their preferred size.
		data.minimumWidth = 600;
		filterContainer.setLayoutData(data);
	}

	/**
	 * adds the add button, and the remove button if asked
	 * 
	 * @param withRemove
	 *          true to add the remove button
	 */
	void addAddRemove(boolean withRemove) {
		buttons = new Composite(parent, SWT.NONE);
		// One grid column per button puts add and remove side by side; without remove,
		// removeButton stays null and never equals a real event widget.
		buttons.setLayout(new GridLayout(withRemove ? 2 : 1, false));
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		addButton = new Button(buttons, SWT.PUSH);
		addButton.setText("add"); //$NON-NLS-1$
		addButton.addSelectionListener(this);
		if (withRemove) {
			removeButton = new Button(buttons, SWT.PUSH);
			removeButton.setText("remove"); //$NON-NLS-1$
			removeButton.addSelectionListener(this);
		}
	}

	/**
	 * @param control
	 *          the first control of the row
	 */
	void setFirstControl(Control control) {
		firstControl = control;
	}

	/**
	 * @return the container of the sub part
	 */
	public FilterPartComposite getFilterContainer() {
		return filterContainer;
	}

	/**
	 * @return the sign widget, whose text is "+" or "-"
	 */
	public Combo getIncludeExclude() {
		return includeExclude;
	}

	/**
	 * @return the string of this part
	 */
	abstract String getFilterString();

	/**
	 * handles the add and remove buttons and the choice of the kind of the new part
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == addButton) {
			// A new pop-up menu is built on each click. Its items report to this same listener,
			// which is why widgetSelected also handles MenuItem events.
			Menu menu = new Menu(shell, SWT.POP_UP);
			for (String kind : KINDS) {
				MenuItem item = new MenuItem(menu, SWT.PUSH);
				item.setText(kind);
				item.addSelectionListener(this);
			}
			// Puts the menu at the bottom-left corner of the add button, converted to display
			// coordinates.
			Point location = addButton.toDisplay(0, addButton.getSize().y);
			menu.setLocation(location);
			menu.setVisible(true);
		} else if (e.widget == removeButton) {
			// Disposing the row's cells takes them out of the grid, and layout then closes the
			// gap.
			for (Control control : getControls()) {
				control.dispose();
			}
			layout();
		} else if (e.widget instanceof MenuItem) {
			// The item text is the kind, so addPart receives one of KINDS.
			addPart(((MenuItem) e.widget).getText());
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * adds a new part of the given kind: after this part, or before it when this part holds no
	 * filter
	 */
	private void addPart(String kind) {
		// The new row's controls are created at the end of the parent's children; the loop below
		// moves them into place.
		AbstractFilterPart part = new NormalFilterPart(shell, parent, true, element);
		FilterPartComposite container = part.getFilterContainer();
		// Kinds are matched against KINDS by index, and any other text falls through to the
		// address sub part, so reordering KINDS changes which sub part a given name creates.
		if (KINDS[0].equals(kind)) {
			new NameFilterSubPart(container, ""); //$NON-NLS-1$
		} else if (KINDS[1].equals(kind)) {
			new IdFilterSubPart(container, "", element); //$NON-NLS-1$
		} else if (KINDS[2].equals(kind)) {
			new AttributeFilterSubPart(container, false, "", true, true, ""); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			new AddressFilterSubPart(container, "", 0, 0); //$NON-NLS-1$
		}
		// Each moved control goes just below the one before, starting below this row's buttons, so
		// the new cells keep their order and follow this row directly.
		Control previous = buttons;
		for (Control control : part.getControls()) {
			if (filterContainer == null) {
				// Each control goes directly above firstControl, so c1, c2, c3 end as c1, c2, c3,
				// firstControl and keep their order ahead of this row.
				control.moveAbove(firstControl);
			} else {
				control.moveBelow(previous);
				previous = control;
			}
		}
		layout();
	}

	/**
	 * @return the controls of the row, in order
	 */
	private Control[] getControls() {
		// Lists only the cells this row created; addPart moves these cells of the new part and
		// remove disposes them.
		return filterContainer == null ? new Control[] { firstControl, buttons }
				: new Control[] { firstControl, filterContainer, buttons };
	}

	/**
	 * lays the parts out again after a change
	 */
	private void layout() {
		// The preferred size is computed first so that the parent grows or shrinks to fit its
		// changed rows. A scrolled parent then gets the same minimum size, so its scroll bars
		// cover the whole content.
		Point size = parent.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		parent.setSize(size);
		parent.layout(true, true);
		if (parent.getParent() instanceof ScrolledComposite) {
			((ScrolledComposite) parent.getParent()).setMinSize(size);
		}
	}
}
