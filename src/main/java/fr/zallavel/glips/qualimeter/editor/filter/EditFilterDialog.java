package fr.zallavel.glips.qualimeter.editor.filter;

import fr.zallavel.glips.qualimeter.editor.PluginLog;
import fr.zallavel.glips.qualimeter.editor.RulesDocument;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Element;

/**
 * A dialog to edit filter on elements
 * 
 */
public class EditFilterDialog extends TitleAreaDialog {
	/**
	 * the attribute name to be edited
	 */
	private String attributeName;

	/**
	 * the attribute value
	 */
	private String attributeValue;

	/**
	 * the document holding the selected node
	 */
	private RulesDocument document;

	/**
	 * the composite containing all filters
	 */
	private Composite filtersComposite;

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 */
	public EditFilterDialog(Shell parentShell, String attribute,
			RulesDocument document) {
		super(parentShell);
		this.document = document;
		this.attributeName = attribute;
		setShellStyle(getShellStyle() | SWT.MAX | SWT.RESIZE);
		// The selected node must be an Element. DOM getAttribute returns an empty string for a
		// missing attribute, so the dialog then starts with no parsed parts.
		attributeValue = ((Element) document.getSelectedNode())
				.getAttribute(attribute);
	}

	/**
	 * @see Window#configureShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell
				.setText("PLC Checker - filters");
	}

	/**
	 * Create the dialog and set its title and message
	 */
	@Override
	public void create() {
		super.create();
		setTitle("Filter edition of the attribute " + attributeName); //$NON-NLS-1$
		setMessage("You can edit and vizualize the results of this filter"); //$NON-NLS-1$
		setHelpAvailable(true);
		setDialogHelpAvailable(true);
	}

	/**
	 * @see Dialog#createDialogArea(Composite)
	 */
	@Override
	public Control createDialogArea(Composite parent) {
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.BORDER
				| SWT.H_SCROLL | SWT.V_SCROLL);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 500;
		sc.setLayoutData(data);

		filtersComposite = new Composite(sc, SWT.NONE);
		sc.setContent(filtersComposite);
		filtersComposite.setLayout(new GridLayout(3, false));

		addFilterPart((Element) document.getSelectedNode(), filtersComposite);

		// The minimum size is computed after the parts are added, so the scroll bars reflect the
		// full content.
		sc.setMinSize(filtersComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		filtersComposite.setFocus();

		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(
						filtersComposite,
						"fr.zallavel.glips.qualimeter.editor.filters"); //$NON-NLS-1$

		return parent;
	}

	/**
	 * Handle the ok button pressed event
	 */
	@Override
	protected void okPressed() {
		// The value is built before super.okPressed closes the dialog and disposes the widgets it
		// reads.
		setAttributeValue();
		super.okPressed();
	}

	/**
	 * Build the attribute value from the filter parts
	 * 
	 */
	private void setAttributeValue() {
		// Parts are joined in child order, and only FilterPartComposite children contribute. With
		// no such child, the result is the empty string.
		Control[] children = filtersComposite.getChildren();
		attributeValue = ""; //$NON-NLS-1$
		for (int index = 0; index < children.length; index++) {
			// if this is a filter composite
			if (children[index] instanceof FilterPartComposite) {
				attributeValue += ((FilterPartComposite) children[index])
						.getFilterString();
			}
		}
	}

	/**
	 * Add the filter parts to the filter composite. Filters are extracted from
	 * the attribute value
	 * 
	 * @param element
	 *            the selected element
	 * @param filtersComposite
	 *            the composite where to add the parts
	 */
	private void addFilterPart(Element element, Composite filtersComposite) {
		// if there is something in the composite containing all filters part
		if (attributeValue.length() > 0) {
			// the scanner used for getting the attribute value
			FilterScanner scanner = new FilterScanner(attributeValue);

			// Any exception stops parsing. Parts built so far stay, and the rest of the string
			// gets no part.
			try {
				AbstractFilter filter = getFilter(scanner);

				// getFilter returns null at the end of the string or at text no creator accepts,
				// which also ends the loop.
				while (filter != null) {
					// common part container
					FilterPartComposite subpart = new NormalFilterPart(
							getShell(), filtersComposite, filter.isInclude(),
							element).getFilterContainer();

					// switch on the filter type
					switch (filter.getFilterType()) {

					// The numbers are the values of getFilterType: NameFilter returns 1 and
					// IdFilter passes 2. Any other type gets a part with no sub part.
					case 1:

						// Type 1 is cast to RegExpNameFilter because NameFilter.create builds that
						// class.
						new NameFilterSubPart(
								subpart,
								((RegExpNameFilter) filter).isCaseSensitive(),
								((RegExpNameFilter) filter).getName());
						break;

					case 3:

						new AddressFilterSubPart(subpart,
								((AddressFilter) filter).getMemplan(),
								((AddressFilter) filter).getMin(),
								((AddressFilter) filter).getMax());
						break;

					case 4:

						new AttributeFilterSubPart(subpart,
								((AttributeFilter) filter).isInherited(),
								((AttributeFilter) filter).getAttributeName(),
								((AttributeFilter) filter).isEqual(),
								((AttributeFilter) filter).isIgnoreCase(),
								((AttributeFilter) filter).getAttributeValue());
						break;

					case 2:

						new IdFilterSubPart(subpart,
								((IdFilter) filter).getId(), element);
						break;

					default:
						break;
					}

					filter = getFilter(scanner);
				}

			} catch (Exception e) {
				PluginLog.logError(e.getLocalizedMessage(), e);
			}
		}

		// An empty part is always appended last, even when parsing failed.
		new NullFilterPart(getShell(), filtersComposite, element);
	}

	/**
	 * Get the next filter
	 * 
	 * @param scanner
	 *            the FilterScanner who parse the string
	 * @return the created filter
	 * @throws FilterPatternException
	 */
	private AbstractFilter getFilter(FilterScanner scanner)
			throws FilterPatternException {
		// Each create restores the scanner when it does not match, so the creators are tried in
		// turn and the first match wins. NameFilter comes last because it accepts the most general
		// text.
		AbstractFilter filter = AddressFilter.create(scanner);
		if (filter == null) {
			filter = AttributeFilter.create(scanner);
		}
		if (filter == null) {
			filter = IdFilter.create(scanner);
		}
		if (filter == null) {
			filter = RegExpNameFilter.create(scanner);
		}
		if (filter == null) {
			filter = NameFilter.create(scanner);
		}

		return filter;
	}

	/**
	 * @return the attribute value
	 */
	public String getAttributeValue() {
		return attributeValue;
	}
}
