/*
 * Orders DOM elements by tag name, ignoring case, for ChildSorter's severity sort. For example,
 * tags that differ only in case compare equal and keep their document order.
 */
package fr.zallavel.glips.qualimeter.result.editor.sorters;

import java.util.Comparator;

import org.w3c.dom.Element;

public class ElementComparatorByNodeName implements Comparator<Element> {
	
	/**
	 * Compares two Element objects by NodeName
	 */
	@Override
	public int compare(Element firstElement, Element secondElement) {
		String firstEltName = firstElement.getNodeName();
		String secondEltName = secondElement.getNodeName();
		return firstEltName.compareToIgnoreCase(secondEltName);
	}
	
}
