/*
 * Collects a node's element children into a list and sorts it stably by name attribute, ignoring
 * case. It then appends each element in sorted order, so the elements end up last, in sorted
 * order.
 */
package fr.zallavel.glips.qualimeter.editor.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sorts the Element children of a node by their name attribute, ignoring case. Other children
 * (text, comments) stay, ahead of the sorted elements.
 */
public final class ChildSorter {

	private static final String NAME = "name"; //$NON-NLS-1$

	private ChildSorter() {
	}

	/**
	 * Sorts the Element children of a node; elements with the same name keep their order.
	 */
	public static void sort(Node parent) {
		List<Element> elements = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				elements.add((Element) child);
			}
		}
		Collections.sort(elements, new Comparator<Element>() {
			@Override
			public int compare(Element first, Element second) {
				// getAttribute gives an empty string for a missing attribute, so unnamed elements
				// sort first; e.g. "b", "A" and an unnamed one end as unnamed, "A", "b".
				return first.getAttribute(NAME).compareToIgnoreCase(second.getAttribute(NAME));
			}
		});
		// appending an element already in place moves it to the end, so the loop leaves them in order
		for (Element element : elements) {
			parent.appendChild(element);
		}
	}
}
