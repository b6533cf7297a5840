package fr.zallavel.glips.remote.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Used by the SamplePreferencePage to renders a password field editor.
 *
 */
public class GlipsPasswordStringFieldEditor extends GlipsStringFieldEditor {

	/**
	 * @param name
	 * @param labelText
	 * @param parent
	 * @param value
	 */
	public GlipsPasswordStringFieldEditor(String name, String labelText,
			Composite parent, String value) {
		super(name, labelText, parent,value);
	}

	/* (non-Javadoc)
	 * @see fr.zallavel.glips.remote.preferences.GlipsStringFieldEditor#getStyle()
	 */
	protected int getStyle() {
		// Adds PASSWORD to the base style so typed characters are masked. The text control is
		// created with getStyle.
		return super.getStyle() | SWT.PASSWORD;
	}
}
