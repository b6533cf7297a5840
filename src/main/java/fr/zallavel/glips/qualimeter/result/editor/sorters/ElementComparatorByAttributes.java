/*
 * Orders DOM elements by two attributes, reading each one as case-insensitive text or as a double
 * according to its type code. ChildSorter uses it for the type sort, with type as text and address
 * as decimal. Elements therefore group by type and run in numeric address order within each group.
 * Every value is trimmed before it is compared, and the four combinations of codes each take their
 * own branch in compare.
 */
package fr.zallavel.glips.qualimeter.result.editor.sorters;

import java.util.Comparator;

import org.w3c.dom.Element;

public class ElementComparatorByAttributes implements Comparator<Element> {
	
	private String firstAttribute;
	private String secondAttribute;
	private int firstAttributeType;
	private int secondAttributeType;
	/**
	 * These codes match the 1 and 2 that ElementComparatorByAttribute uses.
	 */
	private static final int STRING = 1;
	private static final int DECIMAL = 2;
	
	public ElementComparatorByAttributes(String firstAttribute, int firstAttributeType, String secondAttribute, int secondAttributeType) {
		this.firstAttribute = firstAttribute;
		this.secondAttribute = secondAttribute;
		this.firstAttributeType = firstAttributeType;
		this.secondAttributeType = secondAttributeType;
	}
	
	/**
	 * Compares two Element objects
	 */
	@Override
	public int compare(Element firstElement, Element secondElement) {
		int result = 0;
		// When both attributes are text, their values are joined and compared as one string; 'ab'
		// plus 'c' and 'a' plus 'bc' both give 'abc' and compare equal.
		if(firstAttributeType == STRING && secondAttributeType == STRING){
			String firstEltName = firstElement.getAttribute(firstAttribute).trim() + firstElement.getAttribute(secondAttribute).trim();
			String secondEltName = secondElement.getAttribute(firstAttribute).trim() + secondElement.getAttribute(secondAttribute).trim();
			result = firstEltName.compareToIgnoreCase(secondEltName);
		}
		else if(firstAttributeType == STRING && secondAttributeType == DECIMAL){
			String firstEltName = firstElement.getAttribute(firstAttribute).trim();
			String secondEltName = secondElement.getAttribute(firstAttribute).trim();
			result = firstEltName.compareToIgnoreCase(secondEltName);
			// Numbers break the tie only when the text parts match; e.g. with the same type,
			// address 9 sorts before 10. A blank number sorts before any other.
			String firstNumber = firstElement.getAttribute(secondAttribute).trim();
			String secondNumber = secondElement.getAttribute(secondAttribute).trim();
			if(result == 0 && (firstNumber.isEmpty() || secondNumber.isEmpty())){
				// Two blank numbers give Boolean.compare(false, false) = 0.
				result = Boolean.compare(!firstNumber.isEmpty(), !secondNumber.isEmpty());
			}
			else if(result == 0){
				double firstEltValue = Double.parseDouble(firstNumber);
				double secondEltValue = Double.parseDouble(secondNumber);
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
		else if(firstAttributeType == DECIMAL && secondAttributeType == DECIMAL){
				// When both attributes are decimal, the trimmed texts are joined before parsing;
				// type 1 and address 5 read as 15.0, not as a pair.
				double firstEltValue = Double.parseDouble(firstElement.getAttribute(firstAttribute).trim() + firstElement.getAttribute(secondAttribute).trim());
				double secondEltValue = Double.parseDouble(secondElement.getAttribute(firstAttribute).trim() + secondElement.getAttribute(secondAttribute).trim());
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
		else if(firstAttributeType == DECIMAL && secondAttributeType == STRING){
			// With a decimal first and text second, the number decides the order and the text only
			// breaks ties. Unlike the text-then-decimal branch, a blank number here throws
			// NumberFormatException.
			double firstEltValue = Double.parseDouble(firstElement.getAttribute(firstAttribute).trim());
			double secondEltValue = Double.parseDouble(secondElement.getAttribute(firstAttribute).trim());
			if(secondEltValue > firstEltValue){
				result = -1;
			}
			else if(secondEltValue == firstEltValue){
				result = 0;
			}
			else if(secondEltValue < firstEltValue){
				result = 1;
			}
			if(result == 0){
				String firstEltName = firstElement.getAttribute(secondAttribute).trim();
				String secondEltName = secondElement.getAttribute(secondAttribute).trim();
				result = firstEltName.compareToIgnoreCase(secondEltName);
			}
		}
		// Type codes other than 1 and 2 leave result at 0.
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
