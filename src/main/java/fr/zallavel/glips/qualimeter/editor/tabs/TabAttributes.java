package fr.zallavel.glips.qualimeter.editor.tabs;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribute names of one tab, in the order tabs.csv gives them. A "*" inside a name stands
 * for the language.
 */
public class TabAttributes {
	private String tabName;

	private List<String> attributes;

	public TabAttributes(String tabName) {
		this.tabName = tabName;
		attributes = new ArrayList<String>();
	}

	/**
	 * Appends one attribute name to the tab.
	 */
	public void addAttribbute(String attribute) {
		attributes.add(attribute);
	}

	public List<String> getAttributes() {
		return attributes;
	}
}
