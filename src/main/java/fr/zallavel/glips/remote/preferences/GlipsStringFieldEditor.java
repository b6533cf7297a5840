package fr.zallavel.glips.remote.preferences;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Used by the SamplePreferencePage to make possible to initialize
 * fields with arbitrary value.
 * 
 */
public class GlipsStringFieldEditor extends StringFieldEditor {

	/**
	 * Text shown by doLoad in place of the stored preference. doStore writes nothing, so edits
	 * reach storage only through the page.
	 */
	private String value;
	
	public GlipsStringFieldEditor(String name, String labelText, Composite parent, String value) {
		super(name, labelText, parent);
		this.value = value;
	}

	/**
	 * @return the style of the text control
	 */
	protected int getStyle() {
		return SWT.SINGLE | SWT.BORDER | SWT.LEFT;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.StringFieldEditor#getTextControl(org.eclipse.swt.widgets.Composite)
	 */
	public Text getTextControl(Composite parent) {
		// A Text is created with getStyle, so subclasses can add style flags by overriding it.
		return new Text(parent,getStyle());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.FieldEditor#doStore()
	 */
	protected void doStore() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.FieldEditor#doLoad()
	 */
	protected void doLoad() {
		setStringValue(value);
	}

}
