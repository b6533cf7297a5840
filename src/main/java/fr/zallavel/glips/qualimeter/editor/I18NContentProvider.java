/*
 * Supplies a table viewer with those attributes of a DOM element that the tab configuration lists
 * as translatable for one language. getElements builds the wanted names, matches them against the
 * element's attributes and returns the matches. Any wanted name the element lacks is added to it
 * with an empty value, so reading elements can change the input. inputChanged clears the old
 * input's rows and adds the new input's rows, both through getElements.
 */
package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.qualimeter.editor.tabs.TabAttributes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * 
 * the content provider for the translatable attributes
 * 
 *
 */
public class I18NContentProvider implements IStructuredContentProvider {
	
	/**
	 * the tab configuration document
	 */
	private TabAttributes tabAttributes ;
	
	/**
	 * the language used by this table viewer
	 */
	private String lang;
	
	/**
	 * Constructor
	 */
	public I18NContentProvider(TabAttributes tabAttributes , String lang) {
		this.tabAttributes = tabAttributes;
		this.lang = lang;
	}

	@Override
	public void dispose() {}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (oldInput != null) {
			Object[] elements = getElements(oldInput);
			if (elements != null) {
				try{
					((TableViewer) viewer).remove(elements);
				}
				catch (Exception e) {
					e.getStackTrace().toString();
				}
			}

		}

		if (newInput != null) {
			Object[] elements = getElements(newInput);
			if (elements != null) {
				((TableViewer) viewer).add(elements);
			}
		}
	}
	
	@Override
	public Object[] getElements(Object inputElement) {
		final List<Attr> nodes = new ArrayList<Attr>();

		if (inputElement instanceof Element) {
			NamedNodeMap attributes = ((Element) inputElement).getAttributes();
			List<String> attributesOwn = tabAttributes.getAttributes() ;
			List<String> listTranslatableAttributes = new ArrayList<String>();
			for( String attribute : attributesOwn){
				// Turns a configured pattern into this viewer's language: with lang "en",
				// "label_*" becomes "label_en".
				attribute = StringUtils.replace(attribute,"*",lang);
				listTranslatableAttributes.add(attribute);
			}
			String selectedLanguage = ((Element) inputElement).getOwnerDocument().getDocumentElement().getAttribute("lang");
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attribute = (Attr) attributes.item(i);
				if(listTranslatableAttributes.contains(attribute.getName())){
					nodes.add(attribute);
					// Dropping a matched name leaves the list holding only names the element does
					// not yet have.
					listTranslatableAttributes.remove(attribute.getName());
				}
				if(lang.equalsIgnoreCase(selectedLanguage)){
					
				}
			}
			// Attributes created here are not in the returned array; they appear only on the next
			// call for this element.
			for(String name : listTranslatableAttributes){
				((Element) inputElement).setAttribute(name, "");
			}
		}

		return nodes.toArray();
	}

}
