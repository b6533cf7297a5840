/*
 * Holds the tabs of one node type, each tab collecting attribute names. The LinkedHashMap keeps
 * tabs in the order their names first appear.
 */
package fr.zallavel.glips.qualimeter.editor.tabs;

import java.util.LinkedHashMap;
import java.util.Map;

public class TabNodeType {
	private String nodeTypeName;
	private Map<String, TabAttributes> tabsMap;

	public TabNodeType(String nodeTypeName) {
		this.nodeTypeName = nodeTypeName;
		tabsMap = new LinkedHashMap<String, TabAttributes>();
	}

	/**
	 * The first use of a tab name creates the tab, and later calls append to it. For example,
	 * ("General","a") then ("General","b") gives one tab holding a and b.
	 */
	public void addTab(String tabName, String attribute) {
		if (!tabsMap.containsKey(tabName)) {
			final TabAttributes tabAttributes = new TabAttributes(tabName);
			tabAttributes.addAttribbute(attribute);
			tabsMap.put(tabName, tabAttributes);
		} else {
			final TabAttributes tabAttributes = tabsMap.get(tabName);
			tabAttributes.addAttribbute(attribute);
		}
	}

	public TabAttributes getTab(String tabName) {
		return tabsMap.get(tabName);
	}

	public Map<String, TabAttributes> getTabs() {
		return tabsMap;
	}

	public String getNodeTypeName() {
		return nodeTypeName;
	}

}
