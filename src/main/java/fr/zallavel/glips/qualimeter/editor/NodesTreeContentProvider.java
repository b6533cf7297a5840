package fr.zallavel.glips.qualimeter.editor;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Content provider class for the nodes tree of the GQR document
 */
public class NodesTreeContentProvider implements ITreeContentProvider {

	private static final boolean DEBUG = false;

	private RulesDocument document = null;

	/**
	 * Set referencing the displayable nodes
	 */
	HashSet<Object> displayableHtmlNodes = null;

	public NodesTreeContentProvider() {
	}

	@Override
	public Object[] getChildren(Object parentElement) {

		ArrayList<Node> nodes = new ArrayList<>();

		/*
		 * getting the list of children from the modules viewer or the child
		 * nodes of the element node
		 */
		if (parentElement == null) {

			// a null parent stands for the root: the document element's children are returned, not
			// the element itself.
			if (document != null && document.getDocumentElement() != null)
				return getChildren(document.getDocumentElement());

		} else {
			NodeList nodeList = ((Node) parentElement).getChildNodes();
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					// DOM names of non-element nodes such as text and comments start with '#'; all
					// other children are treated as elements.
					if (!nodeList.item(i).getNodeName().startsWith("#")) {
						Element elem = (Element) nodeList.item(i);

						// adding the child if the related tree item is visible
						if (document.isVisible(elem)) {
							nodes.add(elem);
						}
					}
				}
			}
		}

		return nodes.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return (element != null) ? ((Node) element).getParentNode() : null;
	}

	@Override
	public boolean hasChildren(Object element) {

		// the set is built once and kept until inputChanged or a forced reload clears it.
		initDisplayableHtmlElements(false);

		boolean returnValue = false;

		// element has children if its children list is not empty
		if (element != null && getChildren(element).length != 0) {
			if (displayableHtmlNodes.contains(element)) {
				returnValue = true;
			} else if (document.getGlipsDTDParser().getAttributes((Node) element) != null) {
				// adding elements with attributes
				returnValue = true;
			}
		}

		return returnValue;
	}

	/** allocates the set of displayable nodes if needed */
	public void allocDisplayableHtmlElements() {
		if (displayableHtmlNodes == null) {
			displayableHtmlNodes = new HashSet<>();
		}
	}

	/** builds the set of displayable nodes, rebuilding it if asked */
	public void initDisplayableHtmlElements(boolean forcereload) {
		if (forcereload) {
			displayableHtmlNodes = null;
		}
		if (displayableHtmlNodes == null) {
			addDisplayableHtmlElements(document.getDocumentElement());
		}

	}

	/**
	 * adds to the set the nodes below the given node that have a displayable
	 * child, and returns whether the given node is displayable
	 */
	public boolean addDisplayableHtmlElements(final Node node) {

		allocDisplayableHtmlElements();

		boolean isDisplayableHtmlElements = false;

		// trying to find a displayable subtree or an attribute
		for (Object children : getChildren(node)) {
			if (addDisplayableHtmlElements((Node) children)) {
				isDisplayableHtmlElements = true;
			}
		}

		// adding the node to the hash set if one of its children is
		// displayable
		if (isDisplayableHtmlElements) {
			// a node enters the set only through a displayable child; a leaf with attributes
			// returns true but is not stored itself.
			displayableHtmlNodes.add(node);
		} else {
			// showing nodes having attributes in the tree
			if (document.getGlipsDTDParser().getAttributes(node) != null) {
				isDisplayableHtmlElements = true;
			}
		}

		return isDisplayableHtmlElements;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof RulesDocument) {
			document = ((RulesDocument) inputElement);
			return getChildren(null);

		}

		return new Object[0];
	}

	@Override
	public void dispose() {
	}

	/**
	 * resets the set of displayable nodes
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// the cached set belongs to the old input, so it is rebuilt lazily for the new one.
		displayableHtmlNodes = null;
	}
}
