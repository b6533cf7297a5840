/*
 * Orders DOM elements by the value of one attribute, so that ChildSorter can pass it to
 * Arrays.sort. A type code fixed at construction picks case-insensitive text comparison or numeric
 * comparison as doubles. ChildSorter builds it with code 2 for the str attribute and with the
 * default code for the other attributes.
 */
package fr.zallavel.glips.qualimeter.result.editor.sorters;

import java.util.Comparator;

import org.w3c.dom.Element;

public class ElementComparatorByAttribute implements Comparator<Element> {
	
	private String attribute;
	// 1 : string comparison, 2 : decimal comparison
	private int type;

	public ElementComparatorByAttribute(String name) {
		attribute = name;
		// Text comparison is the default, which ChildSorter uses for the rule, variable and
		// address sorts.
		type = 1;
	}
	
	public ElementComparatorByAttribute(String name, int type) {
		attribute = name;
		this.type = type;
	}
	
	/**
	 * Compares two Element objects
	 */
	@Override
	public int compare(Element firstElement, Element secondElement) {
		int result = 0;
		if(type == 1){
			String firstEltName = firstElement.getAttribute(attribute);
			String secondEltName = secondElement.getAttribute(attribute);
			result = firstEltName.compareToIgnoreCase(secondEltName);
		}
		// Any other type code leaves result at 0, so every pair compares equal and the stable
		// Arrays.sort keeps document order.
		if(type == 2){
			// When either value is blank the pair counts as equal; for example '' against '3.5'
			// gives 0.
			if(!"".equals(firstElement.getAttribute(attribute).trim()) && !"".equals(secondElement.getAttribute(attribute).trim())){
				// A value that is not a number makes Double.parseDouble throw
				// NumberFormatException out of the sort.
				double firstEltValue = Double.parseDouble(firstElement.getAttribute(attribute));
				double secondEltValue = Double.parseDouble(secondElement.getAttribute(attribute));
				if(secondEltValue > firstEltValue){
					result = -1;
				}
				else if(secondEltValue == firstEltValue){
					result = 0;
				}
				else if(secondEltValue < firstEltValue){
					result = 1;
				}
			}
		}
		return result;
	}
	
	/**
	 * Compares two Element objects by name
	 */
	public int compareByName(Element firstElement, Element secondElement) {
		String firstEltName = firstElement.getNodeName();
		String secondEltName = secondElement.getNodeName();
		return firstEltName.compareToIgnoreCase(secondEltName);
	}
	
}
