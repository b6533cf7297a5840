package fr.zallavel.glips.qualimeter.pl7pro.fef;

import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * check for FEF attributes
 * 
 *  
 */
public class CheckFEFAttributes {

	/**
	 * Rules and results live in the owner document of this element.
	 */
	GlipsQualimeterResultDocument gqre;

	Document fefDocument;

	IFile fefFile;

	public CheckFEFAttributes(GlipsQualimeterResultDocument gqre,
			Document fefDocument, IFile fefFile) {
		super();
		this.fefDocument = fefDocument;
		this.gqre = gqre;
		this.fefFile = fefFile;
	}

	/**
	 * Returns the fefDocument.
	 * 
	 * @return Document
	 */

	public Document getFEFDocument() {

		return fefDocument;
	}

	private Document getFEFDocument(IFile fefFile) {
		FEF fef = new FEF(fefFile);
		return fef.getDocument();
	}

	boolean isEnabled(Element node) {
		if (node.getAttribute("enabled").equals("false"))
			return false;
		else if (node.getParentNode() instanceof Element)
			return isEnabled((Element) node.getParentNode());
		else
			return true;
	}

	/**
	 * Replace all the <code>{attribute_name}</code>s in <code>msg</code>
	 * with their corresponding value stored as attribute in the
	 * <code>objElement</code>
	 * 
	 * @param msg
	 *            String
	 * @param objElement
	 *            Element
	 * @return String
	 */
	private String formatErrorMessage(String msg, Element objElement) {
		// Placeholders must be written in upper case. For example, "{NAME} unused" with attribute
		// NAME="X1" gives "X1 unused". The value is inserted literally, so
		// '$' and '\' in it are kept as they are.
		NamedNodeMap attributes = objElement.getAttributes();

		for (int j = 0; j < attributes.getLength(); j++) {
			String pattern = "\\{"
					+ attributes.item(j).getNodeName().toUpperCase() + "\\}";

			msg = msg.replaceAll(pattern, Matcher.quoteReplacement(attributes.item(j).getNodeValue()));

		}
		return msg;
	}

	/**
	 * Patterns are compiled from lower-cased text and the input is lower-cased, so letters match
	 * regardless of case. The whole input must match.
	 */
	private boolean matches(Pattern p, String input) {
		boolean retval = false;
		Matcher m = p.matcher(input.toLowerCase());

		retval = m.matches();

		return retval;
	}

	/**
	 * Chekcs for the attributes and reports errors
	 * 
	 * 
	 */
	public void checkFEFAttributesRemoved() {

		NodeList fefNodes = gqre.getOwnerDocument().getElementsByTagName(
				"fefAttributeCheck");

		// Last fallback parent for the copied evidence when no result element is found by id.
		Element root = gqre.getElementById("application");
		
		
		
		if (fefNodes == null || fefNodes.getLength() < 1)
			return;

		// The counter starts at 1 and is shared by all rules, so ids are far1/fap1, far2/fap2, and
		// so on.
		int errorCount = 1;
		for (int i = 0; i < fefNodes.getLength(); i++) {

			/*
			 * get all the child's(errorNode) of achecker element of the rule
			 * and add them with the correct path to the error report file
			 */
			Element node = (Element) fefNodes.item(i);

			// process if the node is enabled
			if (isEnabled(node)) {

				// getting the fefDocument & root node
				if (fefDocument == null)
					fefDocument = getFEFDocument(fefFile);

				// check for only notEqual
				String fefObjectName = node.getAttribute("fefObjectName")
						.toUpperCase();
				// Evidence is emitted when the pattern-match result equals this flag. With
				// checkType="notEqual" a matching value is reported; otherwise a non-matching one
				// is.
				boolean okIfNotEqual = node.getAttribute("checkType")
						.equalsIgnoreCase("notEqual");
				String checkedAttributeName = node.getAttribute(
						"checkedAttributeName").toUpperCase();
				String checkedAttributeValue = node
						.getAttribute("checkedAttributeValue");

				// filter
				boolean checkIfNotEqual = node.getAttribute("filterType")
						.equalsIgnoreCase("notEqual");
				String filterAttributeName = node.getAttribute(
						"filterAttributeName").toUpperCase();
				String filterAttributeValue = node
						.getAttribute("filterAttributeValue");

				// An empty attribute value compiles to a pattern matching only "". A missing FEF
				// attribute reads as "", so it matches it.
				Pattern matchFilterAttributeValue = Pattern
						.compile(filterAttributeValue.toLowerCase());
				Pattern matchCheckAttributeValue = Pattern
						.compile(checkedAttributeValue.toLowerCase());
				Pattern matchObjectName = Pattern.compile(fefObjectName.toLowerCase());
				// This variant looks up elements by the exact upper-cased tag name, not by
				// pattern.
				NodeList fefObjectList = fefDocument
						.getElementsByTagName(fefObjectName);

				for (int j = 0; j < fefObjectList.getLength(); j++) {
					Element fefNode = (Element) fefObjectList.item(j);

					boolean verifyMe = true;

					// checking for attributeFilter
					if (filterAttributeName.length() != 0) {
						String attributeVal = fefNode
								.getAttribute(filterAttributeName);
						// With filterType="notEqual", elements whose filter value matches are
						// skipped; otherwise non-matching ones are. An empty filter name disables
						// filtering.
						if (matches(matchFilterAttributeValue, attributeVal) == checkIfNotEqual)
							verifyMe = false;

					}

					// checking for Attribute to be compared
					if (verifyMe) {

						String attributeVal = fefNode
								.getAttribute(checkedAttributeName);

						// if i found what i don't want to delete
						if (matches(matchCheckAttributeValue, attributeVal) == okIfNotEqual) {
							
							String sevLevel = node.getAttribute("severity");
							if(sevLevel.length()==0)
								sevLevel="error";
							
							// The element name is the severity, defaulting to "error".
							Element evidenceNode = node.getOwnerDocument()
							.createElement(sevLevel);
							
							node.appendChild(evidenceNode);
							
							/*
							 * Format the error 
							 */
							

							String msg = formatErrorMessage(node
									.getAttribute("errorMessage"), fefNode);

							evidenceNode.setAttribute("name", msg);

							// create the id: far<counter>
							evidenceNode.setAttribute("id", "far" + Integer.toString(errorCount));
							// create the idref: fap<counter>
							evidenceNode.setAttribute("idref", "fap" + Integer.toString(errorCount));


							/*
							 * copy the evidenceNode to the concerned program
							 * this is done by using the GQREID of the FEF
							 * element
							 */
							Element programNode = gqre.getElementById(fefNode.getAttribute("GQREID"));
							// Target order: the FEF element's GQREID, then the rule's
							// defaultResultId, then the "application" element.
							if(programNode == null)
								programNode=gqre.getElementById(node.getAttribute("defaultResultId"));
							if (programNode == null)
								programNode=root;
							
							if(programNode!=null)
							{
								// copy the evidenceNode to the concerned program
								evidenceNode = (Element) evidenceNode.cloneNode(false);
								evidenceNode.setAttribute("idref", "far" + Integer.toString(errorCount));
								evidenceNode.setAttribute("id", "fap" + Integer.toString(errorCount));
								programNode.appendChild(evidenceNode);
							}

							// The counter advances only when evidence was created.
							errorCount++;
						}

					}

				}
			}
		}

	}

	/**
	 * Chekcs for the attributes and reports errors
	 * 
	 * 
	 */
	public void checkFEFAttributes() {

		NodeList fefNodes = gqre.getOwnerDocument().getElementsByTagName(
				"fefAttributeCheck");

		Element root = gqre.getElementById("application");
		
		
		
		if (fefNodes == null || fefNodes.getLength() < 1)
			return;

		int errorCount = 1;
		for (int i = 0; i < fefNodes.getLength(); i++) {

			/*
			 * get all the child's(errorNode) of achecker element of the rule
			 * and add them with the correct path to the error report file
			 */
			Element node = (Element) fefNodes.item(i);

			// process if the node is enabled
			if (isEnabled(node)) {

				// getting the fefDocument & root node
				if (fefDocument == null)
					fefDocument = getFEFDocument(fefFile);

				// check for only notEqual
				String fefObjectName = node.getAttribute("fefObjectName")
						.toUpperCase();
				boolean okIfNotEqual = node.getAttribute("checkType")
						.equalsIgnoreCase("notEqual");
				String checkedAttributeName = node.getAttribute(
						"checkedAttributeName").toUpperCase();
				String checkedAttributeValue = node
						.getAttribute("checkedAttributeValue");

				// filter
				boolean checkIfNotEqual = node.getAttribute("filterType")
						.equalsIgnoreCase("notEqual");
				String filterAttributeName = node.getAttribute(
						"filterAttributeName").toUpperCase();
				String filterAttributeValue = node
						.getAttribute("filterAttributeValue");

				Pattern matchFilterAttributeValue = Pattern
						.compile(filterAttributeValue.toLowerCase());
				Pattern matchCheckAttributeValue = Pattern
						.compile(checkedAttributeValue.toLowerCase());
				Pattern matchObjectName = Pattern
						.compile(fefObjectName.toLowerCase());

				// get root node of the FEF Document
				Element rootNode = fefDocument.getDocumentElement();
				// This variant walks the whole FEF tree and matches element names against
				// fefObjectName as a pattern. The counter is threaded through the return value.
				errorCount = checkSubTree(rootNode, matchObjectName,
						filterAttributeName, matchFilterAttributeValue,
						checkIfNotEqual, checkedAttributeName,
						matchCheckAttributeValue, okIfNotEqual, node,
						errorCount,root);

			}
		}

	}

	// returns the updated error counter
	int checkSubTree(Element node, Pattern matchObjectName,
			String filterAttributeName,
			Pattern matchFilterAttributeValue, 
			boolean checkIfNotEqual,
			String checkedAttributeName,
			Pattern matchCheckAttributeValue,
			boolean okIfNotEqual, Element checkNode, int errorCount, Element root) {

		// whether this node has to be verified
		boolean verifyMe = true;
		String nodeName = node.getNodeName();
		// Every element is visited; only those whose name matches the object pattern are
		// candidates.
		if (!matches(matchObjectName,nodeName.toLowerCase()))
			verifyMe = false;

		// filter mean check if the filterAttributeName matches
		// filterAttributeValue
		else if (filterAttributeName.length() != 0) {
			String attributeVal = node.getAttribute(filterAttributeName);
			if (matches(matchFilterAttributeValue, attributeVal) == checkIfNotEqual)
				verifyMe = false;

		}

		// checking for Attribute to be compared
		if (verifyMe) {

			String attributeVal = node.getAttribute(checkedAttributeName);

			// if i found what i don't want to delete
			if (matches(matchCheckAttributeValue, attributeVal) == okIfNotEqual) {
				String sevLevel = checkNode.getAttribute("severity");
				if (sevLevel.length() == 0)
					sevLevel = "error";

				Element evidenceNode = checkNode.getOwnerDocument()
						.createElement(sevLevel);

				checkNode.appendChild(evidenceNode);

				/*
				 * Format the error msg
				 *  
				 */

				String msg = formatErrorMessage(checkNode
						.getAttribute("errorMessage"), node);

				evidenceNode.setAttribute("name", msg);

				// create the id: far<counter>
				evidenceNode
						.setAttribute("id", "far" + Integer.toString(errorCount));
				// create the idref: fap<counter>
				evidenceNode.setAttribute("idref", "fap"
						+ Integer.toString(errorCount));
				

				/*
				 * copy the evidenceNode to the concerned program this is done
				 * by using the GQREID of the FEF element
				 *
				 */
				Element programNode = gqre.getElementById(node
						.getAttribute("GQREID"));
			
				if (programNode == null)
					programNode = gqre.getElementById(checkNode.getAttribute("defaultResultId"));
				if (programNode == null)
					programNode=root;
				
				if (programNode != null) {
					// copy the evidenceNode to the concerned program

					evidenceNode = (Element) evidenceNode.cloneNode(false);
					evidenceNode.setAttribute("idref", "far"
							+ Integer.toString(errorCount));
					evidenceNode.setAttribute("id", "fap"
							+ Integer.toString(errorCount));
					programNode.appendChild(evidenceNode);
				}

				errorCount++;
			}

		}

		Node child;
		child = node.getFirstChild();
		while (child != null) {
			// non-element children are skipped
			try {
				// If a child's subtree throws, errorCount keeps the value it had before that
				// child.
				errorCount = checkSubTree((Element) child, matchObjectName,
						filterAttributeName, matchFilterAttributeValue,
						checkIfNotEqual, checkedAttributeName,
						matchCheckAttributeValue, okIfNotEqual, checkNode,
						errorCount,root);
			} catch (Exception e) {
			}

			child = child.getNextSibling();
		}

		return errorCount;

	}
}
