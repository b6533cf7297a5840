package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.qualimeter.editor.tabs.TabAttributes;
import fr.zallavel.glips.qualimeter.editor.tabs.TabNodeType;
import fr.zallavel.glips.qualimeter.editor.tabs.TabParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.w3c.dom.Element;

/**
 * This class presents a view showing a table viewer for editing the attributes
 * of a node in a rules document and enabling the user to modify these
 * attributes. If the node type is one which has an internationalization tab,
 * it enables the user to modify it through an I18N viewer.
 */

public class AttributesTableViewers {

	/**
	 * The list of TabViewer
	 */
	private List<AttributesTableViewerItem> attributesTableViewerItems;

	/**
	 * The map containing the types of nodes
	 */
	private Map<String, TabNodeType> nodesType;

	/**
	 * The input element
	 */
	private Element inputElement;

	/**
	 * The document of the node
	 */
	private RulesDocument document;

	/**
	 * The Tab Folder which contains the Tab Item
	 */
	private TabFolder tabFolder;

	/**
	 * The name of the special Tab item
	 */
	private static final String INTERNATIONALIZATION = "internationalization";

	/**
	 * The i18n viewer
	 */
	private I18NViewer i18nViewer = null;

	/**
	 * This method is in charge of updating the current active tab folder item
	 * 
	 * @param tabItem
	 *            The new current active TabItem
	 */
	public void updateCurrentActiveTab(final TabItem tabItem) {
		// Each item is told the newly active tab and compares it to its own tab. The I18N viewer
		// is not in this list, so it is notified on its own below.
		for (int i = 0; i < attributesTableViewerItems.size(); i++) {
			attributesTableViewerItems.get(i).updateIsTabActive(tabItem);
		}
		if (i18nViewer != null) {
			i18nViewer.updateCurrentActiveTab(tabItem);
		}
	}

	/**
	 * The constructor
	 * 
	 * @param tabFolder
	 *            The tab folder which contains the tab items
	 * @param document
	 *            The document of the node
	 */
	public AttributesTableViewers(final TabFolder tabFolder,
			final RulesDocument document) {
		this.tabFolder = tabFolder;
		this.document = document;
		attributesTableViewerItems = new ArrayList<AttributesTableViewerItem>();

		// The tab definitions are parsed once per instance and keyed by node name. The "all" entry
		// applies to every node.
		nodesType = new TabParser().getNodesType();
	}

	/**
	 * This method is in charge of refreshing the tab item
	 */
	public void refresh() {

		for (final AttributesTableViewerItem item : attributesTableViewerItems) {
			item.refresh();
		}
		if (i18nViewer != null) {
			i18nViewer.refresh();
		}
	}

	/**
	 * This method is called to dispose the TabItem object
	 */
	public void dispose() {

		for (final AttributesTableViewerItem item : attributesTableViewerItems) {
			item.dispose();
		}
		// The items are disposed before the list is emptied, so no disposed item stays reachable
		// through getAttributesTabViewerItems.
		attributesTableViewerItems.clear();
		if (i18nViewer != null) {
			i18nViewer.dispose();
		}
	}

	/**
	 * This method returns the hash map of nodes type
	 * 
	 * @return The hash map containing the attributes
	 */
	public Map<String, TabNodeType> getNodeType() {
		return nodesType;
	}

	/**
	 * This method returns the array list of AttributesTableViewer
	 * 
	 * @return the array list of AttributesTableViewer
	 */
	public List<AttributesTableViewerItem> getAttributesTabViewerItems() {
		return attributesTableViewerItems;
	}

	/**
	 * This method allows to set an element as the model of the table viewers,
	 * creating or disposing the tab items as needed.
	 * 
	 * @param input
	 *            The input object; anything else than an Element clears the
	 *            viewers
	 */
	public void setInput(final Object input) {

		// if the input is an Element
		if (input instanceof Element) {

			inputElement = (Element) input;
			final List<TabNodeType> tabNodeTypes = new ArrayList<TabNodeType>();
			// A LinkedHashMap keeps tab order: the "all" tabs come first. A node tab with the same
			// name as an "all" tab replaces its definition but keeps its position.
			final Map<String, TabAttributes> allTabs = new LinkedHashMap<String, TabAttributes>();

			// all the Tabs of every type of node
			final TabNodeType allNodeType = nodesType.get("all");
			if (allNodeType != null) {
				tabNodeTypes.add(allNodeType);
				allTabs.putAll(allNodeType.getTabs());
			}

			// all the Tabs of this type of node
			final TabNodeType nodeType = nodesType.get(inputElement
					.getNodeName());
			if (nodeType != null) {
				tabNodeTypes.add(nodeType);
				allTabs.putAll(nodeType.getTabs());
			}

			// First of all, we have to check if the existing Tab Items need
			// modifications of their Input
			if (!tabNodeTypes.isEmpty()) {

				// all the tab viewers
				for (final AttributesTableViewerItem viewerItem : attributesTableViewerItems
						.toArray(new AttributesTableViewerItem[attributesTableViewerItems
								.size()])) {

					// If the existing TabItem is in need of new input
					if (allTabs.containsKey(viewerItem.getItemName())) {
						viewerItem.setInput(inputElement);
					}
					// Else we have to make a clean-up in this table viewer tab
					// item
					else {
						viewerItem.dispose();
						// Removing here works because the loop walks an array copy of the list,
						// not the list itself.
						attributesTableViewerItems.remove(viewerItem);
					}
				}

				if (i18nViewer != null) {
					if (allTabs.containsKey(INTERNATIONALIZATION)) {
						i18nViewer.setInput(inputElement);
					}
					// Else we have to make a clean-up in this table viewer tab
					// item
					else {
						i18nViewer.dispose();
						i18nViewer = null;
					}
				}

				// We have to see if some of the viewer items are missings, in
				// which case they will have to be added
				for (final String tabName : allTabs.keySet()) {
					// exist looks only in the item list. The I18N tab is never added to that list,
					// so its presence is checked through the folder's tab texts below.
					boolean exist = false;
					boolean itemExist = false;

					for (int i = 0; i < attributesTableViewerItems.size()
							&& !exist; i++) {
						if (tabName.equals(attributesTableViewerItems.get(i)
								.getItemName()))
							exist = true;
					}
					// If this is a special Tab Item, we have to chack whether
					// it exists or not
					if (INTERNATIONALIZATION.equalsIgnoreCase(tabName)) {
						// The I18N tab is recognised by its text, ignoring case. A new viewer is
						// created only when no folder item carries that text.
						TabItem[] tabItems = tabFolder.getItems();
						for (int i = 0; i < tabItems.length && !itemExist; i++) {
							if (INTERNATIONALIZATION
									.equalsIgnoreCase(tabItems[i].getText()))
								itemExist = true;
						}
						if (!itemExist) {
							i18nViewer = new I18NViewer(tabFolder,
									inputElement, document, tabName, allTabs
											.get(tabName));
							i18nViewer.setInput(inputElement);
						}
					} else {
						if (!exist) {
							final AttributesTableViewerItem item = new AttributesTableViewerItem(
									tabFolder, inputElement, document, tabName,
									allTabs.get(tabName), false);
							attributesTableViewerItems.add(item);
							// New items get the element at once, so they do not show an empty
							// table until the next refresh.
							item.setInput(inputElement);
						}
					}
				}
			}

			// This also runs when no tab type matched the element. The existing items then keep
			// their previous input and are only refreshed.
			refresh();
		} else {
			// Any input that is not an Element, including null, disposes every tab and forgets the
			// element.
			for (final AttributesTableViewerItem item : attributesTableViewerItems) {
				item.dispose();
			}

			inputElement = null;

			if (i18nViewer != null) {
				i18nViewer.dispose();
			}
			i18nViewer = null;

			attributesTableViewerItems.clear();
		}
	}

	/**
	 * This method allows to set the last input to the table viewer objects
	 * 
	 */
	public void setInput() {

		// all the tab viewers
		for (final AttributesTableViewerItem viewerItem : attributesTableViewerItems
				.toArray(new AttributesTableViewerItem[attributesTableViewerItems
						.size()])) {
			// This reapplies the last element given to setInput(Object). After a clear it is null.
			viewerItem.setInput(inputElement);
		}

		if (i18nViewer != null) {
			i18nViewer.setInput(inputElement);
		}
	}
}
