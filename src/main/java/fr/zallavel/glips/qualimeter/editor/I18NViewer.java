package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.qualimeter.editor.tabs.TabAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.w3c.dom.Element;

/**
 * this class shows the translatable attributes in one tab per supported language
 */
public class I18NViewer {

	/**
	 * the document associated to this i18n viewer
	 */
	private RulesDocument document;

	/**
	 * the inputelement of this i18n viewer
	 */
	private Element inputElement;

	/**
	 * the tab item of this i18n viewer
	 */
	private TabItem tabItem;

	/**
	 * the tab item selection listener
	 */
	private TabFolderSelectionListener tabFolderSelectionListener;

	/**
	 * the tabfolder which contains all supported languages
	 */
	private TabFolder tabFoldler;

	/**
	 * the list of supported language items
	 */
	private List<AttributesTableViewerItem> supportedlLanguageItems;
	
	/**
	 * the tab configuration document
	 */
	private TabAttributes tabAttributes ;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the parent composite
	 * @param inputElement
	 *            the edited element
	 * @param document
	 *            the edited document
	 * @param tabName
	 *            the name of the tab item
	 */

	public I18NViewer(TabFolder parent, Element inputElement,RulesDocument document, String tabName, TabAttributes tabAttributes ) {

		this.document = document;
		this.inputElement = inputElement;
		this.tabAttributes = tabAttributes;

		// creating the tab
		tabItem = new TabItem(parent, SWT.NONE);
		tabItem.setText(tabName);

		// creating the tabfolder containing the specific language tabs
		tabFoldler = new TabFolder(parent, 8650752);

		// adding a selection listener in order to edit document specific
		// tableviewers
		tabFolderSelectionListener = new TabFolderSelectionListener();
		tabFoldler.addSelectionListener(tabFolderSelectionListener);

		tabItem.setControl(tabFoldler);

		supportedlLanguageItems = new ArrayList<AttributesTableViewerItem>();
		createItems(tabFoldler);

	}

	/**
	 * this class listens to the selection of the language tabs
	 */
	private class TabFolderSelectionListener implements SelectionListener {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Passing the outer tab makes the active item the selected tab of the nested language
			// folder.
			updateCurrentActiveTab(tabItem);
			setInput();
		}
	}

	/**
	 * Creation of the language itemtab
	 * 
	 * @param parent
	 *            the parent composite
	 */
	private void createItems(TabFolder parent) {
		// The i18n attribute lists the languages separated by "|", e.g. "fr|en" gives two tabs.
		// Empty tokens as in "fr||en" are dropped, and a missing attribute gives no tabs.
		String i18nValue = document.getDocumentElement().getAttribute(
				"i18n");
		String[] supportedLanguages = StringUtils.split(i18nValue, "|");

		for (String lang : supportedLanguages) {
			AttributesTableViewerItem item = new AttributesTableViewerItem(
					tabFoldler, inputElement, document, lang,tabAttributes ,true);
			supportedlLanguageItems.add(item);
		}
	}

	/**
	 * disposes this i18n viewer
	 */
	public void dispose() {
		// The nested folder is disposed before the outer tab item it is attached to, then each
		// language item is disposed.
		tabFoldler.dispose();

		if (tabItem != null && !tabItem.isDisposed()) {
			tabItem.dispose();
		}

		for (AttributesTableViewerItem i : supportedlLanguageItems) {
			i.dispose();
		}

		supportedlLanguageItems.clear();
	}

	/**
	 * sets the given input as the current i18n viewer's input
	 * 
	 * @param input
	 *            the input, should be of type org.w3c.dom.Element
	 */
	void setInput(Object input) {
		// Any input that is not an Element clears the current element for every language item.
		if (input instanceof Element) {
			inputElement = (Element) input;

			for (AttributesTableViewerItem i : supportedlLanguageItems) {
				i.setInput(input);
			}
		} else {
			inputElement = null;

			for (AttributesTableViewerItem i : supportedlLanguageItems) {
				i.setInput(null);
			}
		}

	}

	/**
	 * sets to the current active tableviewer item the currentInput to be edited
	 */
	void setInput() {
		for (AttributesTableViewerItem i : supportedlLanguageItems) {
			i.setInput(inputElement);
		}
	}

	/**
	 * this method will refresh the lang tab items corresponding to the i18n
	 * production rule attributes.
	 */
	public void refresh() {
		String i18nValue = document.getDocumentElement().getAttribute(
				"i18n");
		List<String> supportedLanguages = Arrays.asList(StringUtils.split(
				i18nValue, "|"));		
		
		// Stale languages are removed whatever the counts of items and languages, so a replaced
		// language does not leave its item behind.
		if (!supportedlLanguageItems.isEmpty()) {

			// The loop runs over an array copy because items are removed from the list inside it.
			for (AttributesTableViewerItem item : supportedlLanguageItems
					.toArray(new AttributesTableViewerItem[supportedlLanguageItems
							.size()])) {
				// This test is case-sensitive, while the matching below ignores case.
				if (!supportedLanguages.contains(item.getItemName())) {
					item.dispose();
					supportedlLanguageItems.remove(item);
				}
			}
		}
		
		for (int i = 0, j = 0; i < supportedLanguages.size(); i++) {
			String lang = supportedLanguages.get(i);
			boolean exist = false;

			for (; j < supportedlLanguageItems.size(); j++) {
				AttributesTableViewerItem item = supportedlLanguageItems.get(j);

				if (item.getItemName().equalsIgnoreCase(lang)) {
					item.refresh();
					exist = true;
					j = supportedLanguages.size();
				}
				
			}
			// Each language scans the item list again from the start.
			j = 0; //the counter restarts from zero.
			if (!exist) {
				// A language with no matching item gets a new item appended to the list.
				AttributesTableViewerItem newItem = new AttributesTableViewerItem(
						tabFoldler, inputElement, document, lang,tabAttributes,true);
				supportedlLanguageItems.add(newItem);
			}

		}
	}

	/**
	 * updates the active tab composite
	 * 
	 * @param currentTabItem
	 *            the current active tab item
	 */
	public void updateCurrentActiveTab(TabItem currentTabItem) {
		// getting the value of the active tab item
		TabItem selectedTabItem;

		if (currentTabItem == tabItem) {
			// The nested folder must have a selected tab here; an empty selection throws.
			selectedTabItem = tabFoldler.getSelection()[0];
		} else {
			selectedTabItem = currentTabItem;
		}

		for (int i = 0; i < supportedlLanguageItems.size(); i++) {
			supportedlLanguageItems.get(i).updateIsTabActive(selectedTabItem);
		}

	}

}
