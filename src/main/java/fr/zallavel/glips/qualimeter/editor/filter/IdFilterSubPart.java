package fr.zallavel.glips.qualimeter.editor.filter;

import java.util.Arrays;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Filter sub part editing an id filter
 * 
 */
public class IdFilterSubPart extends AbstractFilterSubPart {

	/**
	 * the id
	 */
	private Combo id;

	/**
	 * the label
	 */
	private Label label;

	/**
	 * constructor
	 * 
	 * @param parent
	 */
	IdFilterSubPart(FilterPartComposite parent, String value, Element element) {

		super(parent, SWT.NONE);

		GridLayout layout = new GridLayout(2, false);
		parent.setLayout(layout);

		label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText("id"); //$NON-NLS-1$

		id = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		id.setLayoutData(layoutData);
		addIds(id, element);
		// value is the id read from the filter string.
		id.setText(value);
	}

	/**
	 * Add the list of all ids found before the element in combo
	 * 
	 * @param id2
	 *          combo
	 */
	private void addIds(Combo id2, Element element) {
		String[] ids = getIds(element);
		// The ids are sorted for display; duplicates are kept.
		Arrays.sort(ids);
		id2.setItems(ids);
	}

	/**
	 * Depth-first walk in document order. It collects the non-empty ids of the elements met before
	 * currentElement, ancestors included. It returns true once currentElement is reached, which
	 * stops every enclosing loop. currentElement, its descendants and all later nodes are left
	 * out.
	 */
	boolean addId(Node node, Vector<String> items, Node currentElement) {
		boolean returnValue = false;

		// If we find the sender node, return true
		if (node != currentElement) {

			if (node instanceof Element) {
				String id = ((Element) node).getAttribute("id"); //$NON-NLS-1$
				// getAttribute returns "" for a missing id, so such elements add nothing.
				if (id.length() != 0) {
					items.add(id);
				}
			}

			// recurse recursively
			Node currentChild = node.getFirstChild();
			while (currentChild != null) {
				returnValue = addId(currentChild, items, currentElement);
				if (!returnValue)
					currentChild = currentChild.getNextSibling();
				else
					currentChild = null;
			}

		} else {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Get a list of all ID
	 * 
	 * @return String : list of all id
	 */
	private String[] getIds(Element currentElement) {
		Vector<String> items = new Vector<String>();
		addId(currentElement.getOwnerDocument()
						.getDocumentElement(), items, currentElement);
		String[] v = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			v[i] = items.elementAt(i);
		}

		return v;
	}

	/**
	 * @return the substring of this part
	 */
	@Override
	String getFilterSubPartString() {
		return "#" + id.getText(); //$NON-NLS-1$
	}

}
