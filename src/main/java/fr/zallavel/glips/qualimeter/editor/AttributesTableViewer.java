package fr.zallavel.glips.qualimeter.editor;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Element;

/**
 * 
 * This class creates a {@link TableViewer} which displays the list of
 * attributes for a given element
 * 
 * @deprecated
 * 
 */
@Deprecated
public class AttributesTableViewer {

	/**
	 * Cette variable permet d'activer ou de désactiver les traces
	 * d'exécution
	 */
	private final boolean DEBUG = false;

	/**
	 * It is the {@link RulesDocument} from where we get the attributes values
	 * on the GUI
	 */
	private RulesDocument document = null;

	/**
	 * It is the name of the columns of the {@link TableViewer}
	 */
	private String[] columnProperties = new String[2];

	/**
	 * It is the attribute {@link TableViewer}
	 */
	private TableViewer tableViewer = null;

	/**
	 * It is the current input element of the {@link TableViewer}
	 */
	private Element inputElement = null;

	
	/**
	 * Always returns null; the file is never read.
	 */
	public HashMap<String, String> getTabs(File file){
		return null;
	}
	
	/**
	 * Constructor
	 * 
	 * @param tabFolder
	 *            It is the {@link TabFolder} of the GUI where the attributes
	 *            will be displayed using a {@link TableViewer}
	 * @param document
	 *            It is the document containing the attributes
	 * 
	 */
	public AttributesTableViewer(final Composite tabFolder,
			final RulesDocument document) {

		// setting the document of this viewer
		this.document = document;

		// creating the table viewer
		tableViewer = new TableViewer(tabFolder, SWT.FULL_SELECTION);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		// Rows here are attribute names as Strings. Hash lookup maps each name to its table item
		// for update(element, null).
		tableViewer.setUseHashlookup(true);

		// creating the properties
		columnProperties[0] = new String("name");
		columnProperties[1] = new String("value");
		// The property ids follow column order: "name" first, then "value".
		tableViewer.setColumnProperties(columnProperties);

		// setting the viewer in the document
		document.setTableViewer(tableViewer);

		// setting the content provider
		tableViewer.setContentProvider(new AttributesTableContentProvider());

		// setting the label provider
		tableViewer.setLabelProvider(new AttributesTableLabelProvider(
				tableViewer));

		// creating the name attribute column
		TableViewerColumn nameColumn = new TableViewerColumn(tableViewer,
				SWT.NONE);
		nameColumn.getColumn().setText(
				GLIPSConverterMessages.getString("GLIPSConverter.Property")); //$NON-NLS-1$
		nameColumn.getColumn().setWidth(
				GLIPSConverterPreferencePage.getAttributeNameWidth());
		// The default label text of a row is the attribute name string itself.
		nameColumn.setLabelProvider(new ColumnLabelProvider());

		// creating the value attribute column
		TableViewerColumn valueColumn = new TableViewerColumn(tableViewer,
				SWT.NONE);
		valueColumn.getColumn().setText(
				GLIPSConverterMessages.getString("GLIPSConverter.Value")); //$NON-NLS-1$
		valueColumn.getColumn().setWidth(
				GLIPSConverterPreferencePage.getAttributeValueWidth());
		valueColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(final Object element) {
				if (inputElement != null) {
					// Reads the value from the current input each time. DOM getAttribute gives ""
					// for an absent attribute.
					return inputElement.getAttribute((String) element);
				}

				// With no input, the cell falls back to the attribute name.
				return super.getText(element);
			}
		});

		// setting the editing support of the columns
		valueColumn.setEditingSupport(new EditingSupport(valueColumn
				.getViewer()) {

			protected void setValue(final Object element, final Object value) {

				// While the document is locked, an attribute is written only if its name occurs in
				// the input's "editable" attribute. This is a substring test, so "ab" passes when
				// "editable" holds "abc".
				if (AttributesTableViewer.this.document.isLocked()
						&& AttributesTableViewer.this.inputElement
								.getAttribute("editable").indexOf(
										(String) element) == -1) {

					return;
				}

				// getting the possible values of the attribute
				String[] strings = AttributesTableViewer.this.document
						.getAttributesEnumeratedList(
								AttributesTableViewer.this.inputElement,
								(String) element);

				// A null or empty list takes the text branch here. A combo yields an Integer index and a text
				// editor a String; a value of the other type writes nothing.
				if (strings != null && strings.length != 0) {
					// case of an enumerated attribute

					if (value instanceof Integer) {
						// the kind of editor was a combo
						int intValue = ((Integer) value).intValue();

						// -1 comes from a value missing from the list (see getValue) and writes
						// nothing.
						if (intValue >= 0) {
							// the new value
							String newValue = Arrays.asList(strings).get(
									intValue);

							// changing the value of the attribute
							AttributesTableViewer.this.document
									.changeAttribute(
											AttributesTableViewer.this.inputElement,
											(String) element, newValue);
						}
					}
				} else {
					// not an enumerated attribute
					if (value instanceof String) {
						// the kind of editor was a text
						String stringValue = (String) value;

						// changing the value of the attribute
						AttributesTableViewer.this.document.changeAttribute(
								AttributesTableViewer.this.inputElement,
								(String) element, stringValue);
					}
				}

				// redraws the viewer
				AttributesTableViewer.this.tableViewer.update(element, null);
			}

			protected Object getValue(final Object element) {
				String value = "";

				// getting the possible values of the attribute
				String[] strings = AttributesTableViewer.this.document
						.getAttributesEnumeratedList(
								AttributesTableViewer.this.inputElement,
								(String) element);

				// getting the value of the attribute
				value = AttributesTableViewer.this.inputElement
						.getAttribute((String) element);

				// A null or empty list means free text, as in getCellEditor. Otherwise the index
				// is returned: list {"yes","no"} with value "no" gives 1, and an absent value
				// gives -1.
				if (strings == null || strings.length == 0) {
					// case of a non enumerated type
					return (value != null) ? value : "";
				} else {
					// case of an enumerated type
					int selectedIndex = 0;

					if (value != null) {
						// the attribute is defined in the document
						selectedIndex = Arrays.asList(strings).indexOf(value);
					}

					return selectedIndex;
				}
			}

			protected CellEditor getCellEditor(final Object element) {
				// getting the possible values of the attribute
				String[] strings = AttributesTableViewer.this.document
						.getAttributesEnumeratedList(
								AttributesTableViewer.this.inputElement,
								(String) element);

				if (strings != null && strings.length != 0) {
					// the attribute is an enumerated, it is displayed in a
					// combo box editor
					final ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(
							tableViewer.getTable(), strings, SWT.READ_ONLY);

					// adding a key listener on the combo box editor
					comboBoxCellEditor.getControl().addKeyListener(
							new KeyAdapter() {

								public void keyReleased(final KeyEvent e) {
									// 99 is the 'c' key. Ctrl with any other modifiers still
									// copies the combo's shown text.
									if (e.keyCode == 99) {
										if ((e.stateMask & SWT.CTRL) == SWT.CTRL) {
											// must copy
											Clipboard cb = new Clipboard(
													Display.getDefault());

											TextTransfer textTransfer = TextTransfer
													.getInstance();
											cb
													.setContents(new Object[] { ((CCombo) comboBoxCellEditor
															.getControl())
															.getText() },
															new Transfer[] { textTransfer });

											// The clipboard is opened and disposed within the same
											// key event.
											cb.dispose();
										}
									}
								}
							});

					return comboBoxCellEditor;
				} else {
					// the attribute is a string, it is displayed in a text
					// editor
					final TextCellEditor textCellEditor = new TextCellEditor(
							tableViewer.getTable());

					// adding a key listener on the text editor
					textCellEditor.getControl().addKeyListener(
							new KeyAdapter() {

								public void keyReleased(final KeyEvent e) {
									if (e.keyCode == 99) {
										if ((e.stateMask & SWT.CTRL) == SWT.CTRL) {
											// must copy
											Clipboard cb = new Clipboard(
													Display.getDefault());

											TextTransfer textTransfer = TextTransfer
													.getInstance();
											cb.setContents(
													new Object[] { textCellEditor
															.getValue() },
													new Transfer[] { textTransfer });

											cb.dispose();
										}
									}
									// 118 is the 'v' key. Paste requires Ctrl with no other
									// modifier.
									if (e.keyCode == 118) {
										if ((e.stateMask & SWT.MODIFIER_MASK) == SWT.CTRL) {
											// must paste
											Clipboard cb = new Clipboard(
													Display.getDefault());

											TextTransfer textTransfer = TextTransfer
													.getInstance();
											Object o = cb
													.getContents(textTransfer);

											// Clipboard content that is not text leaves the editor
											// value unchanged.
											if (o instanceof String) {
												textCellEditor.setValue(o);
											}

											cb.dispose();
										}
									}
								}
							});

					return textCellEditor;
				}
			}

			protected boolean canEdit(final Object element) {
				// Editing is always offered; the lock is checked only when setValue writes the
				// value.
				return true;
			}
		});
	}

	/**
	 * Sets the input element of this viewer
	 * 
	 * @param input
	 *            It is the new input element
	 */
	void setInput(final Object input) {
		// A non-Element input clears both the field and the viewer, so the value column falls back
		// to attribute names.
		if (input instanceof Element) {
			inputElement = (Element) input;
			tableViewer.setInput(input);
		} else {
			inputElement = null;
			tableViewer.setInput(null);
		}
	}

	/**
	 * Refreshes the viewer
	 */
	public void refresh() {
		tableViewer.refresh();
	}

	/**
	 * Disposes this viewer
	 */
	public void dispose() {
	}
}
