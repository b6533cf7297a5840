package fr.zallavel.glips.qualimeter.core;

import fr.zallavel.glips.core.IGlipsStreamListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * For every FEF element that fails a fefAttributeCheck rule, appends an error under the rule and a
 * copy under the matching GQRE program node. Paired "far"/"fap" ids link the two copies.
 */
public class CheckFEFAttributes implements IDTDConstants {

	private static final String DEFAULTERRORNAME = "error";

	/**
	 * escape character designation for {}. Makes literal interpretation of
	 * special sequences
	 **/
	private static final String ESCAPE = "\\";

	/** placeholders to insert */
	private static final String SEPARATOR_BEGIN = "{";

	private static final String SEPARATOR_END = "}";

	/**
	 * escaped braces for use in regular expressions
	 **/
	private static final String ESCAPED_SEPARATOR_BEGIN = ESCAPE
			+ SEPARATOR_BEGIN;

	private static final String ESCAPED_SEPARATOR_END = ESCAPE + SEPARATOR_END;

	/**
	 * Prefixes that adds to the identifiers of errors reported by the function
	 * analysis builder
	 */
	private static final String RULETREEERRORPREFIX = "far";

	private static final String PROGRAMTREEERRORPREFIX = "fap";

	/** the checked document */
	GlipsQualimeterResultDocument gqre;

	Document fefDocument;
	private IGlipsStreamListener listener = null;

	public CheckFEFAttributes(GlipsQualimeterResultDocument document,
			Document fef) {
		this.fefDocument = fef;
		this.gqre = document;
	}

	public CheckFEFAttributes(IGlipsStreamListener listener,
			GlipsQualimeterResultDocument document, Document fef) {
		this.fefDocument = fef;
		this.gqre = document;
		this.listener = listener;
	}

	/**
	 * when the element or one of its ancestors has an attribute enabled set
	 * to false then we don't do anything
	 */
	boolean isEnabled(Element node) {
		// getAttribute returns "" for a missing attribute, so only the literal "false" disables.
		// The walk stops at the first non-Element parent, the Document.
		if (node.getAttribute("enabled").equals("false")) {
			return false;
		} else if (node.getParentNode() instanceof Element) {
			return isEnabled((Element) node.getParentNode());
		} else {
			return true;
		}
	}

	/** replace placeholder with their value */
	private String formatErrorMessage(String errorMessage, Element fefElement) {
		/*
		 * every attribute of the element replaces its upper case placeholder
		 */
		NamedNodeMap map = fefElement.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			// Attribute names are upper-cased, so an attribute type="AND" fills the placeholder
			// {TYPE}. Values are quoted, so a '$' or '\' in them is inserted literally.
			String regex = ESCAPED_SEPARATOR_BEGIN
					+ map.item(i).getNodeName().toUpperCase()
					+ ESCAPED_SEPARATOR_END;
			//NYI: does not take into account special characters in errMessage.
			errorMessage = errorMessage.replaceAll(regex, Matcher.quoteReplacement(map.item(i)
					.getNodeValue()));
		}
		return errorMessage;
	}

	/** matches the lower case value against the pattern */
	private boolean matches(Pattern pat, String str) {
		boolean returnValue = false;

		Matcher m = pat.matcher(str.toLowerCase());
		// matches() requires the whole value to fit the pattern, not just a substring.
		returnValue = m.matches();

		return returnValue;
	}

	/**
	 * entry point to check the attributes rules
	 */
	public void checkFEFAttributes() {
		NodeList rules;
		Element element;

		rules = gqre.getOwnerDocument()
				.getElementsByTagName("fefAttributeCheck");
		element = gqre.getElementById("application");

		if ((rules == null) || (rules.getLength() < 1)) {
			return; //------------------------------->
		}

		/* For every rule */
		int errorId = 1;
		// errorId carries over from rule to rule, so ids stay unique within one call, starting at
		// far1/fap1.
		for (int ruleIdx = 0; ruleIdx < rules.getLength(); ruleIdx++) {

			Element rule = (Element) rules.item(ruleIdx);

			//check if the node must be enabled
			if (!isEnabled(rule)) {
				continue; //-------------------^
			}

			String fefObjectName = rule.getAttribute("fefObjectName");
			boolean okIfNotEqual = (rule.getAttribute("checkType")
					.equalsIgnoreCase("notEqual"));
			String checkedAttributeName = rule
					.getAttribute("checkedAttributeName");
			String checkedAttributeValue = rule
					.getAttribute("checkedAttributeValue");

			boolean checkIfNotEqual = (rule.getAttribute(
					"filterType").equalsIgnoreCase("notEqual"));
			String filterAttributeName = rule
					.getAttribute("filterAttributeName");
			String filterAttributeValue = rule
					.getAttribute("filterAttributeValue");

			/*
			 * The rules are applied on the lower case XML attributes. It is
			 * obtained from the lower case rule by the lowerCase statement.
			 */
			Pattern filterValuePat = Pattern.compile(filterAttributeValue
					.toLowerCase());
			// An invalid regular expression in a rule throws PatternSyntaxException here and stops
			// the remaining rules. An empty value compiles to a pattern that matches only an empty
			// or missing attribute.
			Pattern checkedPat = Pattern.compile(checkedAttributeValue
					.toLowerCase());
			Pattern checkedObjectPat = Pattern.compile(fefObjectName
					.toLowerCase());

			/* Check the full FEF tree. */
			errorId = checkSubTree(fefDocument.getDocumentElement(),
					checkedObjectPat, filterAttributeName, filterValuePat,
					checkIfNotEqual, checkedAttributeName, checkedPat,
					okIfNotEqual, rule, errorId, element);
		}
	}

	/**
	 * recursive subroutine to check the full FEF tree
	 */
	int checkSubTree(Element fefNode, Pattern objectPat,
			String filterAttributeName, Pattern filterAttributeValuePat,
			boolean checkIfNotEqual, String checkedAttributeName,
			Pattern checkedPat, boolean okIfNotEqual, Element rule,
			int errorId, Element defaultResultElement) {

		boolean doCheck = true;

		/* To check this object, check the object type */
		String elementName = fefNode.getNodeName();
		if (!matches(objectPat, elementName.toLowerCase())) {
			doCheck = false;
		} else if (filterAttributeName.length() != 0) {
			/*
			 * If there is a filtering attribute and if its doesn't match the
			 * criterion then don't check.
			 */
			String filterAttributeValue = fefNode
					.getAttribute(filterAttributeName);
			// With filterType "notEqual", a matching filter value skips the element; otherwise a
			// non-matching one does. An empty filterAttributeName applies no filter.
			if (matches(filterAttributeValuePat, filterAttributeValue) == checkIfNotEqual) {
				doCheck = false;
			}
		}

		if (doCheck) {
			/* Check attribute to know if an error is reported. */
			String attributeValue = fefNode.getAttribute(checkedAttributeName);
			// The same inversion applies here: with checkType "notEqual" a match is the failure,
			// otherwise a non-match is.
			if (matches(checkedPat, attributeValue) == okIfNotEqual) {
				/*
				 * This test fails, so report an error. Errors are reported
				 * both in the rule file tree and in the program tree.
				 * First step: error on rule file tree. Retrieve the error's
				 * level. errorElement is an error object.
				 */
				String errorLevel = rule.getAttribute("severity");
				String refid;
				Element errorElement;

				if (errorLevel.length() == 0)
					errorLevel = DEFAULTERRORNAME;

				/* Create the error object */
				errorElement = rule.getOwnerDocument().createElement(errorLevel);
				rule.appendChild(errorElement);

				/* Compute its name (the error message). */
				String errorMessage = formatErrorMessage(rule
						.getAttribute("errorMessage"), fefNode);
				errorElement.setAttribute("name", errorMessage);
				// Rule-side copy: with errorId 3 it gets id="far3" and idref="fap3". The
				// program-side copy below swaps them.
				errorElement.setAttribute("id", RULETREEERRORPREFIX
						+ Integer.toString(errorId));
				errorElement.setAttribute("idref", PROGRAMTREEERRORPREFIX
						+ Integer.toString(errorId));
				
				/* Step 2. */
				/* Retrieve the object in the program tree corresponding to the checked
				 * object. */
				Element programNode = gqre.getElementById(fefNode
						.getAttribute("GQREID"));
				/* If object cannot be retrieved, try with the default object. */
				if (programNode == null) {
					// Fallback order is the element named by GQREID, then the rule's
					// defaultResultId, then the "application" element passed in.
					programNode = gqre.getElementById(rule
							.getAttribute("defaultResultId"));
				}
				/* If default object cannot be retrieved, use the default result element. */
				if (programNode == null) {
					programNode = defaultResultElement;
				}
				/* Attach the error. */
				/* clone the error node without children to allow duplicating the node */
				if (programNode != null) {
					// A DOM node has one parent, so appending the original would move it out of
					// the rule; the shallow clone keeps both. If no program node exists, the error
					// stays only under the rule, but errorId still advances.
					errorElement = (Element) errorElement.cloneNode(false);
					errorElement.setAttribute("idref", RULETREEERRORPREFIX
							+ Integer.toString(errorId));
					errorElement.setAttribute("id", PROGRAMTREEERRORPREFIX
							+ Integer.toString(errorId));
					programNode.appendChild(errorElement);
				}

				errorId++;
			}
		}

		/* Visit children */
		Node child = fefNode.getFirstChild();
		while (child != null) {
			try {
				// The id returned by each child feeds the next sibling, keeping the numbering
				// sequential over the whole tree.
				errorId = checkSubTree((Element) child, objectPat,
						filterAttributeName, filterAttributeValuePat,
						checkIfNotEqual, checkedAttributeName, checkedPat,
						okIfNotEqual, rule, errorId, defaultResultElement);
			} catch (Exception e) {
			} //silently drops the exceptions on non-Element nodes

			child = child.getNextSibling();
		}

		return errorId;
	}

}
