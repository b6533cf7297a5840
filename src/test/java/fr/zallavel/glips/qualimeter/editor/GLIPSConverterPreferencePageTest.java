/*
 * Checks the static pane-size getters of GLIPSConverterPreferencePage against an in-memory
 * PreferenceStore, for unset, zero and set values.
 */
package fr.zallavel.glips.qualimeter.editor;

import static org.junit.Assert.assertEquals;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

/**
 * The pane sizes the editor reads come from the preference page's store, with its defaults
 * for values not set or set to 0.
 */
public class GLIPSConverterPreferencePageTest {

	@Test
	public void paneSizesFallBackOnTheDefaults() {
		final PreferenceStore store = new PreferenceStore();
		// The getters take no store argument, so they reach this in-memory store only through the
		// EditorPlugin created here.
		new EditorPlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return store;
			}
		};

		assertEquals(79, GLIPSConverterPreferencePage.getVerticalSplitRatio());
		assertEquals(229, GLIPSConverterPreferencePage.getAttributeNameWidth());
		assertEquals(879, GLIPSConverterPreferencePage.getAttributeValueWidth());

		store.setValue(GLIPSConverterPreferencePage.P_VERTICAL, "40");
		// A width of 0 counts as unset, so the default 229 comes back, while the set ratio of 40
		// is used as is.
		store.setValue(GLIPSConverterPreferencePage.P_ATTRIBUTENAME, "0");
		assertEquals(40, GLIPSConverterPreferencePage.getVerticalSplitRatio());
		assertEquals(229, GLIPSConverterPreferencePage.getAttributeNameWidth());
	}
}
