package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.qualimeter.editor.tabs.TabAttributes;

import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.w3c.dom.Element;

/**
 * 
 * This class creates a {@link TableViewer} which displays the list of
 * attributes for a given element
 * 
 */
public class AttributesTableViewerItem {

	/**
	 * Cette variable permet d'activer ou de désactiver les traces
	 * d'exécution
	 */
	private final boolean DEBUG = false;

	/**
	 * It is the viewer for this tab item
	 */
	private TableViewer tableViewer = null;

	/**
	 * It is the current input element of the {@link TableViewer}
	 */
	private Element inputElement = null;

	/**
	 * It is the {@link TabItem} for the viewer of this item
	 */
	private TabItem tabItem;

	/**
	 * It is the name of this item
	 */
	private String itemName;
	
	/**
	 * It is the {@link AttributesColumnEditingSupport} of this item
	 */
	private AttributesColumnEditingSupport attributesColumnEditingSupport;

	/**
	 * It is true when the tab item of this viewer is the selected one
	 */
	private boolean isTabActive = false;

	/**
	 * Constructor
	 * 
	 * @param tabFolder
	 *            It is the {@link TabFolder} of the GUI where the attributes
	 *            will be displayed using a {@link TableViewer}
	 * @param inputElement
	 *            It is the input element
	 * @param document
	 *            It is the document containing the data
	 * @param itemName
	 *            It is the name of this item
	 * @param tabAttributes
	 *            It is the tab attributes which must be printed
	 * @param isTab
	 *            It is true when the content provider is a TAB provider
	 */
	public AttributesTableViewerItem(final Composite tabFolder,
			final Element inputElement, final RulesDocument document,
			final String itemName, final TabAttributes tabAttributes,
			final boolean isTab) {

		// initializing the name of this item
		this.itemName = itemName;

		// getting the input element
		this.inputElement = inputElement;

		// creating the table viewer
		tableViewer = new TableViewer(tabFolder, SWT.FULL_SELECTION
				| SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);

		// creating the name attribute column
		TableViewerColumn nameColumn = new TableViewerColumn(tableViewer,
				SWT.NONE);
		nameColumn.getColumn().setWidth(
				GLIPSConverterPreferencePage.getAttributeNameWidth());
		nameColumn
				.setLabelProvider(new AttributeColumnLabelProvider(tabFolder));

		// creating the value attribute column
		TableViewerColumn valueColumn = new TableViewerColumn(tableViewer,
				SWT.NONE);
		valueColumn.getColumn().setWidth(
				GLIPSConverterPreferencePage.getAttributeValueWidth());
		// This provider reads values from each Attr row, so it needs no update when the input
		// changes.
		valueColumn
				.setLabelProvider(new AttributesTableColumnLabelProvider(
						this.inputElement));

		// setting the editing support of the columns
		attributesColumnEditingSupport = new AttributesColumnEditingSupport(
				valueColumn.getViewer(), tableViewer, document,
				this.inputElement);
		// Kept in a field so setInput can change the element it writes to.
		valueColumn.setEditingSupport(attributesColumnEditingSupport);

		final Table table = tableViewer.getTable();
		table.setLinesVisible(true);

		tableViewer.setUseHashlookup(true);

		// setting the content provider
		if (isTab) {
			// isTab picks the provider that also receives the item name. Otherwise rows are the
			// DTD attributes found in the tab list.
			tableViewer.setContentProvider(new I18NContentProvider(
					tabAttributes, itemName));
		} else {
			tableViewer
					.setContentProvider(new AttributesTableContentProvider(
							tabAttributes));
		}

		// setting the input
		tableViewer.setInput(inputElement);

		// activating the tooltip on the table
		ColumnViewerToolTipSupport.enableFor(tableViewer, ToolTip.NO_RECREATE);

		// creating the tab item
		tabItem = new TabItem((TabFolder) tabFolder, SWT.NONE);
		// tabFolder must be a TabFolder, or the cast above throws.
		tabItem.setText(itemName);
		tabItem.setControl(table);
	}

	/**
	 * Sets the input element of this viewer
	 * 
	 * @param input
	 *            It is the new input element
	 */
	void setInput(final Object input) {

		if (input instanceof Element) {
			inputElement = (Element) input;
			attributesColumnEditingSupport.setInput(input);

		} else {
			// The editing support is not told here, so it keeps writing to its previous element.
			inputElement = null;
		}

		// An inactive tab skips the reload and keeps showing its earlier input until setInput is
		// called while it is active.
		if (isTabActive) {
			tableViewer.setInput(inputElement);
		}
	}

	/**
	 * Refreshes the viewer
	 */
	public void refresh() {
		// Inactive tabs skip the refresh as well.
		if (isTabActive) {
			tableViewer.refresh();
		}
	}

	/**
	 * Disposes this viewer
	 */
	public void dispose() {

		// After the first disposal, further calls do nothing.
		if (tabItem != null && !tabItem.isDisposed()) {
			tabItem.dispose();
		}
	}

	/**
	 * Sets the new status of this tab item, when another tab item is selected
	 * or when the editor is activated again
	 * 
	 * @param currentTabItem
	 *            It is the current tab item selected
	 */
	public void updateIsTabActive(final TabItem currentTabItem) {
		// Compared by identity. isTabActive starts false, so setInput and refresh leave the viewer
		// alone until this method is passed this item's tab.
		isTabActive = (currentTabItem == tabItem) ? true : false;
		
	}

	/**
	 * @return the itemName
	 */
	public String getItemName() {
		return itemName;
	}
}
