package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.qualimeter.editor.tabs.TabAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This content provider shows the attributes from the input element definition
 * in the DTD whose name is in the given attribute list
 */
public class AttributesTableContentProvider implements IStructuredContentProvider {

	/**
	 * Cette variable permet d'activer ou de désactiver les traces
	 * d'exécution
	 */
	private final boolean DEBUG = false;

	// The dtdParser is needed for determining the valid attributes names
	private GLIPSDTDParser dtdParser;

	// The list of the attributes we want to show
	private TabAttributes tabAttributes;

	/**
	 * Leaves the parser and the tab list unset; getElements needs both for Element input.
	 */
	public AttributesTableContentProvider() {

	}

	/**
	 * Constructor
	 * 
	 * @param tabAttributes
	 *            the attributes we want to show in the displayed list
	 */
	public AttributesTableContentProvider(final TabAttributes tabAttributes) {
		this.tabAttributes = tabAttributes;
		dtdParser = new GLIPSDTDParser();
	}

	/**
	 * Returns the attributes of the input element that are part of the shown
	 * ones, creating the missing ones with an empty value
	 */
	public Object[] getElements(final Object inputElement) {
		List<Attr> nodes = new ArrayList<Attr>();

		if (inputElement instanceof Element) {
			// Get the possible attributes for the input element from the DTD
			List<String> dtdAttributes = new ArrayList<String>(Arrays
					.asList(dtdParser.getAttributes((Node) inputElement)));

			List<String> attributesTab = tabAttributes.getAttributes();

			// Finally filter the attributes to keep only the defined attributes
			// of the tab attributes for this element
			dtdAttributes.retainAll(attributesTab);
			// retainAll keeps the DTD order and drops names that are not in the tab list. Any
			// retained name missing on the element is added to it with an empty value. So this
			// call changes the document, and every shown name gets an Attr row.
			for (int i = 0; i < dtdAttributes.size(); i++) {
				if (!((Element) inputElement).hasAttribute(dtdAttributes.get(i)))
					((Element) inputElement).setAttribute(
							dtdAttributes.get(i), "");
			}

			// Get all attributes of the element and keep the retained ones
			NamedNodeMap domAttributes = ((Element) inputElement)
					.getAttributes();
			// Rows follow the DOM attribute map's order, not the DTD order, and include only the
			// retained names.
			for (int i = 0; i < domAttributes.getLength(); i++) {
				Attr attribute = (Attr) domAttributes.item(i);
				if (dtdAttributes.contains(attribute.getName()))
					nodes.add(attribute);
			}
		}
		// Returns an empty array when the input is not an Element.
		return nodes.toArray(new Attr[nodes.size()]);
	}

	public void dispose() {
	}

	/**
	 * Removes all elements from the non-null old viewer input and adds those of
	 * the new viewer input
	 */
	public void inputChanged(final Viewer viewer, final Object oldInput,
			final Object newInput) {

		// Collecting the old rows runs the same filter, so it can also add empty attributes to the
		// old element.
		if (oldInput != null) {
			Object[] objects = getElements(oldInput);
			if (objects != null) {
				// A failed removal is only logged, so the new rows below are still added.
				try {
					((TableViewer) viewer).remove(objects);
				} catch (Exception exc) {
					PluginLog.logError(exc.getLocalizedMessage(), exc);
				}
			}
		}

		if (newInput != null) {
			Object[] objects = getElements(newInput);
			if (objects != null)
				((TableViewer) viewer).add(objects);
		}
	}
}
