/*
 * A check-box field editor whose shown value comes from the constructor argument rather than the
 * preference store, and which writes nothing back to the store. getChangeControl creates and keeps
 * the button. doLoad then sets the button's text and check state from the saved label and value,
 * and setBooleanValue changes only the check state. Both of those methods need getChangeControl to
 * have run first.
 */
package fr.zallavel.glips.remote.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Used by the SamplePreferencePage
 *
 */
public class GlipsBooleanFieldEditor extends BooleanFieldEditor {

	/**
	 * Not updated by setBooleanValue, so a later doLoad brings back the constructor value.
	 */
	private boolean value;
	private Button button;
	private String label;
	
	public GlipsBooleanFieldEditor(String name, String labelText,
			Composite parent, boolean value) {
		super(name, labelText, parent);
		this.value = value;
		this.label = labelText;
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
		// The button created in getChangeControl has no text, so the label is applied here.
		button.setText(label);
		button.setSelection(value);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.BooleanFieldEditor#getChangeControl(org.eclipse.swt.widgets.Composite)
	 */
	protected Button getChangeControl(Composite parent) {
		button = new Button(parent,SWT.CHECK);
		return button;
	}

	public void setBooleanValue(boolean value) {
		// Changes only the widget; nothing is written to the preference store.
		button.setSelection(value);
	}

}
