package fr.zallavel.glips.qualimeter.editor;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class is the preference page for configuring the split ratios and the
 * attribute column widths of the Editor
 */

public class GLIPSConverterPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	// debug
	private static final boolean DEBUG = false;

	/**
	 * The value of the horizontal ratio
	 */
	public static final String P_HORIZONTAL = "horizontalPreference";

	/**
	 * The value of the vertical ratio
	 */
	public static final String P_VERTICAL = "verticalPreference";

	/**
	 * The value of the attributeName ratio
	 */
	public static final String P_ATTRIBUTENAME = "attributeNamePreference";

	/**
	 * The value of the attributeValue ratio
	 */
	public static final String P_ATTRIBUTEVALUE = "attributeValuePreference";

	/**
	 * The field editor for horizontal ratio value
	 */
	private StringFieldEditor horizontalField;

	/**
	 * The field editor for vertical ratio value
	 */
	private StringFieldEditor verticalField;

	/**
	 * The field editor for attribute name width
	 */
	private StringFieldEditor attributeNameField;

	/**
	 * The field editor for attribute value width
	 */
	private StringFieldEditor attributeValueField;

	/**
	 * The constructor
	 */
	public GLIPSConverterPreferencePage() {

		// GRID layout places each field editor's label and text on one row.
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(EditorPlugin.getDefault().getPreferenceStore());
		// The defaults are set in the constructor, so getNonNullInt can build a page just to
		// register them.
		initializeDefaults();
	}

	/**
	 * This method intializes the default preference values
	 */
	private void initializeDefaults() {

		final IPreferenceStore store = getPreferenceStore();
		// The values are stored as strings and read back with getInt. The two split ratios and the
		// two column widths use the same store keys as the fields below.
		store.setDefault(P_HORIZONTAL, "25");
		store.setDefault(P_VERTICAL, "79");
		store.setDefault(P_ATTRIBUTENAME, "229");
		store.setDefault(P_ATTRIBUTEVALUE, "879");
	}

	/**
	 * This method creates the view controls
	 */
	public void createFieldEditors() {

		// create all Field Editors
		horizontalField = new StringFieldEditor(P_HORIZONTAL,
				GLIPSConverterMessages.getString("GLIPSConverter.horizontal"),
				getFieldEditorParent());

		verticalField = new StringFieldEditor(P_VERTICAL,
				GLIPSConverterMessages.getString("GLIPSConverter.vertical"),
				getFieldEditorParent());

		attributeNameField = new StringFieldEditor(P_ATTRIBUTENAME,
				GLIPSConverterMessages
						.getString("GLIPSConverter.attributeName"),
				getFieldEditorParent());

		attributeValueField = new StringFieldEditor(P_ATTRIBUTEVALUE,
				GLIPSConverterMessages
						.getString("GLIPSConverter.attributeValue"),
				getFieldEditorParent());

		// add all Field Editors
		addField(horizontalField);
		addField(verticalField);
		addField(attributeNameField);
		addField(attributeValueField);
	}

	/*
	 * (non-Javadoc) Method declared on IWorkbenchPreferencePage.
	 */
	public void init(IWorkbench workbench) {
	}

	public boolean performOk() {

		storeValues();
		// The store is saved at once, so OK persists the values without waiting for shutdown.
		EditorPlugin.getDefault().savePluginPreferences();
		return true;
	}

	/**
	 * This method stores lists to preferences
	 */
	private void storeValues() {

		final IPreferenceStore store = getPreferenceStore();
		// Field text is stored as typed.
		store.setValue(P_HORIZONTAL, horizontalField.getStringValue());
		store.setValue(P_VERTICAL, verticalField.getStringValue());
		store.setValue(P_ATTRIBUTENAME, attributeNameField.getStringValue());
		store.setValue(P_ATTRIBUTEVALUE, attributeValueField.getStringValue());
	}

	/**
	 * This method gets a non-zero int preference, falling back on the default
	 * value
	 * 
	 * @return The preference value
	 */
	private static int getNonNullInt(final String preference) {

		final IPreferenceStore store = EditorPlugin.getDefault()
				.getPreferenceStore();
		int returnValue = store.getInt(preference);
		// 0 counts as unset. A stored 0 is never returned; the default is used instead, so every
		// getter gives a non-zero value unless the default itself is 0.
		if (returnValue == 0) {
			// creating a page initializes the default values
			new GLIPSConverterPreferencePage();
			returnValue = store.getDefaultInt(preference);
		}
		return returnValue;
	}

	/**
	 * This method gets the horizontalSplitRatio preference
	 * 
	 * @return The horizontal split ratio
	 */
	public static int getHorizontalSplitRatio() {

		return getNonNullInt(P_HORIZONTAL);
	}

	/**
	 * This method gets the verticalSplitRatio preference
	 * 
	 * @return The vertical split ratio
	 */
	public static int getVerticalSplitRatio() {

		return getNonNullInt(P_VERTICAL);
	}

	/**
	 * This method gets the attributeNameWidth preference
	 * 
	 * @return The attribute Name column width wanted
	 */
	public static int getAttributeNameWidth() {

		return getNonNullInt(P_ATTRIBUTENAME);
	}

	/**
	 * This method gets the attributeValueWidth preference
	 * 
	 * @return The attribute Value column width wanted
	 */
	public static int getAttributeValueWidth() {

		return getNonNullInt(P_ATTRIBUTEVALUE);
	}
}
