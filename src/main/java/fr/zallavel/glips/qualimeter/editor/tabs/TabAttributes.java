/*
 * Collects the attribute names of one tab in the order they are added. getAttributes returns the
 * list itself, so callers see later additions and can change it.
 */
package fr.zallavel.glips.qualimeter.editor.tabs;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribute names of one tab, in the order tabs.csv gives them. A "*" inside a name stands
 * for the language.
 */
public class TabAttributes {
	private List<String> attributes;

	/**
	 * @param tabName the name of the tab
	 */
	public TabAttributes(String tabName) {
		// The tab name is not stored; only the empty list is created.
		attributes = new ArrayList<String>();
	}

	/**
	 * Appends one attribute name to the tab.
	 */
	public void addAttribbute(String attribute) {
		attributes.add(attribute);
	}

	/**
	 * @return the attribute names, in the order of tabs.csv
	 */
	public List<String> getAttributes() {
		return attributes;
	}
}
