package fr.zallavel.glips.qualimeter.editor;

import org.apache.commons.lang.WordUtils;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.w3c.dom.Attr;

/**
 * Class used to manage the display/edition of the meta information of the GQR
 * document loaded in the Qualimeter editor
 */
public class MetaInfoViewer {

	/**
	 * The title of the meta information tab item
	 */
	private final static String GQR_INFORMATION_TITLE = "GQR information";

	/**
	 * The table viewer of the meta information view
	 */
	private TableViewer metaInfo;

	/**
	 * denotes if the meta information tab is active
	 */
	private boolean isTabActive;

	/**
	 * the meta information tab item
	 */
	private TabItem tabItem;

	/**
	 * creates the meta information view
	 * 
	 * @param tabFolder
	 *            the parent folder
	 * @param attributesViewers
	 *            the attributes viewers
	 * @param document
	 *            the edited document
	 */
	public MetaInfoViewer(final Composite tabFolder,
			AttributesTableViewers attributesViewers,
			final RulesDocument document) {

		// tabFolder must really be a TabFolder despite its Composite type, since it is cast when
		// the tab item is created at the end.
		metaInfo = new TableViewer(tabFolder, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		// the document is given the viewer as soon as it exists, before columns, content provider
		// or input are set.
		document.setMetaInfoViewer(metaInfo);

		/*
		 * the column with the meta info names
		 */
		TableViewerColumn metaInfoName = new TableViewerColumn(metaInfo,
				SWT.NONE);
		final TableColumn metaInfoNameColumn = metaInfoName.getColumn();
		metaInfoNameColumn.setWidth(GLIPSConverterPreferencePage
				.getAttributeNameWidth());
		metaInfoName.setLabelProvider(new ColumnLabelProvider() {

			/**
			 * the bold font used for the attribute's names
			 */
			private Font boldFont;

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.viewers.CellLabelProvider#getToolTipText(java
			 * .lang.Object)
			 */
			@Override
			public String getToolTipText(Object element) {
				String name = null;
				// every row element is taken to be a DOM Attr; any other element makes this cast
				// throw.
				switch (((Attr) element).getName()) {
				case "id":
					name = "The identifier of the document root. The field is not editable.";
					break;
				case "title":
					name = "The document title.";
					break;
				case "author":
					name = "The author (email address) of this document.";
					break;
				case "version":
					name = "The document version.";
					break;
				case "binaryversion":
					name = "The binary version from which the document is supported. Default value is blank.";
					break;
				case "checksum":
					name = "The CRC value of the document computed from the last modification in the document.";
					break;
				case "date":
					name = "The date of the last update.";
					break;
				case "i18n":
					name = "The supported languages in this document. The language separator is '|'. For example to set french, german, english and italian languages, you will need to put 'fr|it|de|en' as a value of this option.";
					break;
				case "lang":
					name = "A dropdown list of supported languages, it allows enabling a specific language of the rule's editor.";
					break;
				// attributes without a description show their own name as tooltip.
				default:
					name = ((Attr) element).getName();
				}

				/*
				 * wrap the description text to be displayed
				 */
				name = WordUtils.wrap(name, 100);

				// the text is wrapped at 100 characters per line, so the i18n description spans
				// several tooltip lines.
				return name;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.viewers.CellLabelProvider#getToolTipShift(java
			 * .lang.Object)
			 */
			@Override
			public Point getToolTipShift(Object object) {
				// the tooltip opens 5 pixels right of and below the cursor.
				return new Point(5, 5);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.viewers.CellLabelProvider#getToolTipDisplayDelayTime
			 * (java.lang.Object)
			 */
			@Override
			public int getToolTipDisplayDelayTime(Object object) {
				// the tooltip appears 100 ms after the pointer rests on a cell.
				return 100;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.viewers.CellLabelProvider#getToolTipTimeDisplayed
			 * (java.lang.Object)
			 */
			@Override
			public int getToolTipTimeDisplayed(Object object) {
				// the tooltip stays up to 50000 ms, that is 50 seconds, leaving time to read the
				// longer descriptions.
				return 50000;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.viewers.CellLabelProvider#update(org.eclipse
			 * .jface .viewers.ViewerCell)
			 */
			@Override
			public void update(ViewerCell cell) {

				Object obj = cell.getElement();
				// cells of non-Attr elements are left untouched.
				if (obj instanceof Attr) {
					Attr attr = (Attr) obj;

					// displaying the attribute's name
					cell.setText(attr.getName());

					// improving the font of the attribute's name
					if (boldFont == null) {
						FontDescriptor boldDescriptor = FontDescriptor.createFrom(
								tabFolder.getFont()).setStyle(SWT.BOLD);
						// the bold font is derived from the tab folder font on the first cell update;
						// Display.getCurrent() is only non-null on the UI thread.
						boldFont = boldDescriptor.createFont(Display
								.getCurrent());
					}

					cell.setFont(boldFont);
				}
			}

			@Override
			public void dispose() {
				if (boldFont != null) {
					boldFont.dispose();
					boldFont = null;
				}
				super.dispose();
			}
		});

		/*
		 * the column with the meta info values
		 */
		TableViewerColumn metaInfoValue = new TableViewerColumn(metaInfo,
				SWT.NONE);
		final TableColumn metaInfoValueColumn = metaInfoValue.getColumn();
		metaInfoValueColumn.setWidth(GLIPSConverterPreferencePage
				.getAttributeValueWidth());
		metaInfoValue.setLabelProvider(new ColumnLabelProvider() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.viewers.ColumnLabelProvider#getText(java.lang
			 * .Object)
			 */
			@Override
			public String getText(Object element) {
				Attr attribute = (Attr) element;
				return attribute.getValue();
			}
		});
		// only the value column is editable; names stay as read from the document.
		metaInfoValue.setEditingSupport(new MetaInfoEditingSupport(metaInfoValue
				.getViewer(), metaInfo, document, attributesViewers));

		final Table table = metaInfo.getTable();
		table.setLinesVisible(true);
		// hash lookup lets the viewer find the table item of an Attr directly when elements are
		// refreshed or updated.
		metaInfo.setUseHashlookup(true);
		// the content provider must be set before setInput, which asks it for the rows.
		metaInfo.setContentProvider(new MetaInfoContentProvider());

		/*
		 * setting the data into the viewer
		 */
		metaInfo.setInput(document);

		// Enable tooltip support
		ColumnViewerToolTipSupport.enableFor(metaInfo, ToolTip.NO_RECREATE);

		// creating the meta information tab
		tabItem = new TabItem((TabFolder) tabFolder, SWT.NONE);
		tabItem.setText(GQR_INFORMATION_TITLE);
		tabItem.setControl(table);
	}

	/**
	 * refresh the view
	 */
	public void refresh() {
		// refreshes are skipped while another tab is shown; updateIsTabActive only records the
		// state and does not refresh.
		if (isTabActive) {
			metaInfo.refresh();
		}
	}

	/**
	 * frees some used resources
	 */
	public void dispose() {

		// freeing the meta information view
		if (metaInfo != null) {
			metaInfo.getTable().dispose();
			// clearing the field makes a second dispose call do nothing.
			metaInfo = null;
		}
	}

	/**
	 * updates the information on the activation of the meta information view
	 * 
	 * @param currentTabItem
	 *            the current tab item being active in the tab folder embedding
	 *            the module, rule, expert section and meta information views
	 *            representations in the editor
	 */
	public void updateIsTabActive(TabItem currentTabItem) {
		// identity comparison: only this viewer's own tab item counts as active.
		isTabActive = currentTabItem == tabItem;
	}
}
