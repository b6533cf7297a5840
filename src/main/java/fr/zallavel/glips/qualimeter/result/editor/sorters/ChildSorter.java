package fr.zallavel.glips.qualimeter.result.editor.sorters;

import java.util.Arrays;
import java.util.Comparator;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import fr.zallavel.glips.qualimeter.result.editor.utils.PluginConstants;

/**
 * Sorts the Element children of a DOM node in place by detaching every child and appending the
 * Elements back in comparator order.
 */
public final class ChildSorter {

	private static final String NAME = "name"; //$NON-NLS-1$
	
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String ADDRESS = "address"; //$NON-NLS-1$

	/**
	 * Sorts the Element children of a Node
	 */
	public static void sort(Node parent) {
		// "name" matches none of the special branches, so children are compared by that attribute
		// as case-insensitive text.
		sort(parent, NAME, null);
	}

	/**
	 * Sorts the Element children of a Node, given an attribute name
	 */
	public static void sort(Node parent, String attributeName, String secondAttribute) {
		// Severity sorts by element tag name, not by an attribute.
		if(SorterType.SEVERITY.getAttribute().equals(attributeName)){
			sort(parent, new ElementComparatorByNodeName());
		}
		else if(SorterType.RULE.getAttribute().equals(attributeName)){
			// Rule sorting needs each child's rule id copied onto it first, see sortByRuleId.
			sortByRuleId(parent, new ElementComparatorByAttribute(attributeName));
		}
		else if(SorterType.STR.getAttribute().equals(attributeName)){
			// 2 : decimal comparison
			sort(parent, new ElementComparatorByAttribute(attributeName, 2));
		}
		else if(SorterType.TYPE.getAttribute().equals(attributeName)){
			// type compared as a string, address as a decimal
			sort(parent, new ElementComparatorByAttributes(TYPE, 1, ADDRESS, 2));
		}
		else if(SorterType.VARIABLE.getAttribute().equals(attributeName)){
			sort(parent, new ElementComparatorByAttribute(attributeName));
		}
		else if(SorterType.ADDRESS.getAttribute().equals(attributeName)){
			sort(parent, new ElementComparatorByAttribute(attributeName));
		}
		else{
			// Any other attribute name is compared as case-insensitive text.
			sort(parent, new ElementComparatorByAttribute(attributeName));
		}
	}

	/**
	 * Sorts the Element children of a Node
	 */
	public static void sort(Node parent, Comparator<Element> comparator) {
		/*
		 * get the number of Element children
		 */
		int nbChildElements = 0;
		Node child = parent.getFirstChild();
		// Counted first so the array can be sized exactly; with zero or one Element nothing is
		// moved.
		while (child != null) {
			if (child instanceof Element) {
				nbChildElements++;
			}
			child = child.getNextSibling();
		}
		/*
		 * if there is at least two children elements
		 */
		if (nbChildElements > 1) {
			/*
			 * fill the array containing the children elements
			 */
			Element[] childElements = new Element[nbChildElements];
			child = parent.getFirstChild();
			int index = 0;
			while (child != null) {
				if (child instanceof Element) {
					childElements[index] = (Element) child;
					index++;
				}
				child = child.getNextSibling();
			}
			/*
			 * sort the children elements
			 */
			Arrays.sort(childElements, comparator);
			/*
			 * copy back the sorted array of Element into the dom model
			 */
			child = parent.getFirstChild();
			// The next sibling is read before removal, since a removed node no longer has one.
			// Every child is removed, including text and comment nodes, and only Elements are put
			// back.
			while (child != null) {
				Node tbr = child;
				child = child.getNextSibling();
				parent.removeChild(tbr);
			}
			// Appending puts each Element back in sorted order; equal elements keep their previous
			// relative order because Arrays.sort on objects is stable.
			for (index = 0; index < childElements.length; index++) {
				parent.appendChild(childElements[index]);
			}
		}
	}

	/**
	 * Sorts the Element children of a Node
	 */
	public static void sortByRuleId(Node parent, Comparator<Element> comparator) {
		/*
		 * get the number of Element children
		 */
		int nbChildElements = 0;
		Node child = parent.getFirstChild();
		while (child != null) {
			if (child instanceof Element) {
				nbChildElements++;
			}
			child = child.getNextSibling();
		}
		/*
		 * if there is at least two children elements
		 */
		if (nbChildElements > 1) {
			/*
			 * fill the array containing the children elements
			 */
			Element[] childElements = new Element[nbChildElements];
			child = parent.getFirstChild();
			int index = 0;
			while (child != null) {
				if (child instanceof Element) {
					// The rule id sits on the parent of the element whose id matches this child's
					// idref; it is copied onto the child so the attribute comparator can read it.
					String ruleId = getElementRuleId((Element)child);
					if(ruleId != null) {
						((Element)child).setAttribute(PluginConstants.RULE_ID, ruleId);
					}
					childElements[index] = (Element) child;
					index++;
				}
				child = child.getNextSibling();
			}
			/*
			 * sort the children elements
			 */
			Arrays.sort(childElements, comparator);
			/*
			 * copy back the sorted array of Element into the dom model
			 * need to remove the ruleId which was added
			 */
			child = parent.getFirstChild();
			while (child != null) {
				// Removed only where it was copied (children with an idref to a rule), so the
				// temporary attribute does not stay and the rules' own ruleId is kept.
				if (child instanceof Element && getElementRuleId((Element)child) != null) {
					((Element)child).removeAttribute(PluginConstants.RULE_ID);
				}
				Node tbr = child;
				child = child.getNextSibling();
				parent.removeChild(tbr);
			}
			for (index = 0; index < childElements.length; index++) {
				parent.appendChild(childElements[index]);
			}
		}
	}
	
	/**
	 * Returns null when idref is empty or missing, no element has a matching id, the match's
	 * parent has no ruleId, or the XPath fails.
	 */
	private static String getElementRuleId(Element element) {
		if(element == null) return null;
		String idref = element.getAttribute(PluginConstants.IDREF);
		if(idref != null && idref.length() != 0) {
			Document document = element.getOwnerDocument();
			XPathFactory xFactory = XPathFactory.newInstance();
			XPath xpath = xFactory.newXPath();
			// the idref value is passed as an XPath variable, never inserted into the expression
			xpath.setXPathVariableResolver(variableName -> idref);
			try {
				XPathExpression expr = xpath.compile("//*[@id=$idref]");
				Object result = expr.evaluate(document, XPathConstants.NODE);
				if(result instanceof Node){
					Element resultElement = (Element) result;
					Element resultElementParent = (Element) resultElement.getParentNode();
					if( resultElementParent.hasAttribute(PluginConstants.RULE_ID)) {
						return resultElement.getParentNode().getAttributes().getNamedItem(PluginConstants.RULE_ID).getTextContent();
					}
					else{
						return null;
					}
				}
				else{
					return null;
				}
			} catch (XPathExpressionException e) {
				e.printStackTrace();
				return null;
			}
		}
		else{
			return null;
		}
	}
	
}
