package fr.zallavel.glips.qualimeter.editor;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * 
 * It is the editing support provider for the attribute editing column. It
 * creates the editor depending on the type of the attribute being edited
 * 
 */
public class AttributesColumnEditingSupport extends EditingSupport {

	/**
	 * It is the {@link TableViewer} associated to this {@link EditingSupport}
	 */
	private TableViewer tableViewer;

	/**
	 * It is the {@link RulesDocument} associated to this
	 * {@link EditingSupport}
	 */
	private RulesDocument document;

	/**
	 * It is the input element of this {@link EditingSupport}
	 */
	private Element inputElement;

	/**
	 * Constructor
	 * 
	 * @param viewer
	 *            It is the {@link ColumnViewer} for this
	 *            {@link EditingSupport}
	 * @param tableViewer
	 *            It is the {@link TableViewer} associated to this
	 *            {@link EditingSupport}
	 * @param document
	 *            It is the {@link RulesDocument} associated to this
	 *            {@link EditingSupport}
	 * @param inputElement
	 *            It is the input element of this {@link EditingSupport}
	 */
	public AttributesColumnEditingSupport(final ColumnViewer viewer,
			final TableViewer tableViewer, final RulesDocument document,
			final Element inputElement) {
		// inputElement is the element that setValue writes to; the Attr rows only supply the
		// attribute name. setInput can replace it later.
		super(viewer);
		this.tableViewer = tableViewer;
		this.document = document;
		this.inputElement = inputElement;
	}

	/**
	 * Returns the editor depending on the kind of attribute
	 */
	protected CellEditor getCellEditor(final Object element) {

		if (element instanceof Attr) {
			// getting the possible values of the attribute
			String[] strings = document.getAttributesEnumeratedList(
					inputElement, ((Attr) element).getName());

			// A null list and an empty list both fall back to a free text editor.
			if (strings != null && strings.length != 0) {
				// the attribute is an enumerated, it is displayed in a combo
				// box
				// editor
				final ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(
						tableViewer.getTable(), strings, SWT.READ_ONLY);

				// adding a key listener on the combo box editor
				comboBoxCellEditor.getControl().addKeyListener(
						new KeyAdapter() {

							public void keyReleased(final KeyEvent e) {
								// keyCode 99 is the 'c' key. The check only needs Ctrl held, so
								// Ctrl+Shift+C also copies the combo's shown text.
								if (e.keyCode == 99) {
									if ((e.stateMask & SWT.CTRL) == SWT.CTRL) {
										// must copy
										Clipboard cb = new Clipboard(Display
												.getDefault());

										TextTransfer textTransfer = TextTransfer
												.getInstance();
										cb.setContents(new Object[] { ((CCombo) comboBoxCellEditor
												.getControl()).getText() },
												new Transfer[] { textTransfer });

										// Each key press opens its own Clipboard and disposes it
										// before the event ends.
										cb.dispose();
									}
								}
							}
						});

				return comboBoxCellEditor;
			} else {
				// the attribute is a string, it is displayed in a text editor
				final TextCellEditor textCellEditor = new TextCellEditor(
						tableViewer.getTable());

				// adding a key listener on the text editor
				textCellEditor.getControl().addKeyListener(new KeyAdapter() {

					public void keyReleased(final KeyEvent e) {
						// Same copy shortcut as the combo, but it copies the editor's current
						// value.
						if (e.keyCode == 99) {
							if ((e.stateMask & SWT.CTRL) == SWT.CTRL) {
								// must copy
								Clipboard cb = new Clipboard(Display
										.getDefault());

								TextTransfer textTransfer = TextTransfer
										.getInstance();
								cb
										.setContents(new Object[] { textCellEditor
												.getValue() },
												new Transfer[] { textTransfer });

								cb.dispose();
							}
						}
						// keyCode 118 is the 'v' key. Paste needs Ctrl alone: with Shift or Alt
						// also held, the masked state differs from SWT.CTRL and nothing is pasted.
						if (e.keyCode == 118) {
							if ((e.stateMask & SWT.MODIFIER_MASK) == SWT.CTRL) {
								// must paste
								Clipboard cb = new Clipboard(Display
										.getDefault());

								TextTransfer textTransfer = TextTransfer
										.getInstance();
								Object o = cb.getContents(textTransfer);

								// Only text replaces the editor value; any other clipboard content
								// leaves it as it was.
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

		return null;
	}

	/**
	 * Returns true if the edition is possible for the given element
	 */
	protected boolean canEdit(final Object element) {
		// Every row is editable; getCellEditor chooses the kind of editor.
		return true;
	}

	/**
	 * Returns the value of the attribute
	 */
	protected Object getValue(final Object element) {
		String value = "";

		if (element instanceof Attr) {
			String name = ((Attr) element).getName();

			// getting the possible values of the attribute
			String[] strings = document.getAttributesEnumeratedList(
					inputElement, name);

			// case of an enumerated type
			int selectedIndex = 0;

			// Enumerated attributes are edited by their position in the list, so the combo gets an
			// Integer. For example, list {"a","b"} with value "b" gives 1. A value not in the list
			// gives -1, which setValue ignores.
			if (strings != null && strings.length > 0) {
				// getting the value of the attribute in this enumerated type
				value = ((Attr) element).getValue();

				if (value != null) {
					// the attribute is defined in the document
					selectedIndex = Arrays.asList(strings).indexOf(value);
				}

				return selectedIndex;
			} else {
				// getting the value of the attribute
				value = ((Attr) element).getValue();
			}
		}

		return value;
	}

	/**
	 * Changes the value of the given element
	 */
	protected void setValue(final Object element, final Object value) {
		String name = ((Attr) element).getName();

		// getting the possible values of the attribute
		String[] strings = document.getAttributesEnumeratedList(inputElement,
				name);

		// A null list and an empty list both count as non-enumerated. A value of the wrong type for its branch
		// writes nothing.
		if (strings != null && strings.length != 0) {
			// case of an enumerated attribute
			if (value instanceof Integer) {
				// the kind of editor was a combo
				int intValue = ((Integer) value).intValue();

				// A negative index, which comes from a value missing from the list, writes
				// nothing.
				if (intValue >= 0) {
					// the new value
					String newValue = Arrays.asList(strings).get(intValue);

					// changing the value of the attribute
					document.changeAttribute(inputElement, name, newValue);
				}
			}
		} else {
			// not an enumerated attribute
			if (value instanceof String) {
				// the kind of editor was a text
				String stringValue = (String) value;

				// changing the value of the attribute
				document.changeAttribute(inputElement, name, stringValue);
			}
		}

		// redraws the viewer
		tableViewer.update(element, null);
		// update redraws this row's labels; refresh then rereads every row from the content
		// provider.
		tableViewer.refresh();
	}

	/**
	 * Sets the input element to this {@link EditingSupport}
	 * 
	 * @param input
	 *            It is the new input element
	 */
	public void setInput(final Object input) {
		// Non-Element input is ignored, so the previous element stays the one written to.
		if (input instanceof Element) {
			inputElement = (Element) input;
		}
	}
}
