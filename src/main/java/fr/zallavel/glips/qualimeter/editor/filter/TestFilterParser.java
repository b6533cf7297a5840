package fr.zallavel.glips.qualimeter.editor.filter;

import fr.zallavel.glips.qualimeter.editor.RulesDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Cette classe fournit une méthode de vérification des filtres de la fiche de consolidation. 
 * La méthode statique {@link #test(Document)} permet d'obtenir une table des élèments à problèmes du DOM fourni en paramètre. Dans cette table
 * la clé correspond à l'élèment à problème, sa valeur correspond à la description du problème.
 *  
 *
 */
public class TestFilterParser {

	private static final String CATCH = "catch";
	private static final String EMPTY_STRING = "";
	
	//***************************************************************************
	// Constants
	//***************************************************************************
	
	/**
	 * Debug trace. 
	 */
	private static final boolean DEBUG = false;
	/**
	 * Accepts the empty string, or word characters followed by any number of %name% placeholders,
	 * each followed by word characters. "rule_1", "a%x%b" and "%x%%y%" match; "%1x%" and "a%x" do
	 * not.
	 */
	private static final Pattern ID_VALIDATOR = Pattern.compile("^([a-zA-Z0-9_]*(%[a-zA-Z][a-zA-Z0-9_]*%[a-zA-Z0-9_]*)*)?$");
	private static final String DUPLICATE_VALIDATOR = ".*%([a-zA-Z][a-zA-Z0-9_]*).[0-9]*%.*";
	/**
	 * Needs a letter plus at least one word character, with an optional ".digits". "rule.2" and
	 * "ab" match; "x" and "x.1" do not.
	 */
	private static final String DUPLICATE_ID = "([a-zA-Z])\\w+(\\.\\d+)?"; 

	//***************************************************************************
	// Methods
	//***************************************************************************
	
	/**
	 * Adds a message to the list of messages associated to this element.
	 * 
	 * @param element The element on which an error was detected.
	 * @param errors The table where errors are stored.
	 * @param newError The error associated to this element.
	 */
	private static void addErrorStatus( Element element, Map<Element, String> errors, String newError) {
		
		// The first message for an element also puts each ancestor element in the map with an
		// empty message. Later messages are joined with newlines, and the result is mirrored into
		// the editorStatus attribute.
		String error = errors.get(element);
		
		if (error == null) {
			// If there is no error associated to the element, associate an empty message
			// to its parents
			Node parent = element.getParentNode();
			while (parent != null) {
				if (parent instanceof Element) {
					synchronized (TestFilterParser.class) {
						errors.putIfAbsent((Element) parent, EMPTY_STRING);					
					}
				}
				parent = parent.getParentNode();
			}
			error=newError;
		} else {
			// add the message to the existing ones
			error+="\n"+newError;			
		}

		synchronized (TestFilterParser.class) {
			errors.put(element, error);
		}
		
		element.setAttribute("editorStatus", error);
	}

	/**
	 * Verify the correctness of the filter contained into the 'attributeName' attribute of element 'element'.
	 * 
	 * @param element The element to analyse
	 * @param attributeName The attribute which contains the filter to be analysed.
	 * @param errors The current list of errors.
	 * @param upperCaseEnabledIds The set of upper case enabled IDs (to be completed with new found IDs).
	 * @param enabledIds The map of enabled IDs (to be completed with new found IDs).
	 * @param disabledIds The set of disabled IDs (to be completed with new found IDs).
	 * @param scanners The map of scaners to be used to parse regular expressions.
	 */
	private static void check(Element element, String attributeName, Map<Element, String> errors, Set<String> upperCaseEnabledIds, Map<String, Element> enabledIds, Set<String> disabledIds, Map<String, FilterScanner> scanners) {
		// Récupère l'attribut comportant le filtre à vérifier
		String attribute = element.getAttribute(attributeName);
		List<String> idsInFilter = new ArrayList<String>();

		// An empty attribute is not parsed and produces no message.
		if (!attribute.isEmpty()) {
			// Si le filtre est écrit sous forme d'expression régulière
			FilterScanner scanner = scanners.get(attribute); // ...on utilise un 'scanner' existant pour la parser 
			if (scanner == null) {
				scanner = new FilterScanner(attribute); // ...ou on crée un nouveau 'scanner' si c'est une expression à analyser pour la première fois 
				synchronized (TestFilterParser.class) {
					scanners.put(attribute, scanner);
				}
			}
			// a cached scanner was left at the end by the element that last used it
			scanner.rewind();
			try {
				AbstractFilter filter = getFilter(scanner);
				// Filters are read one after another until getFilter finds no kind that matches.
				while (filter != null) {
					if (filter instanceof IdFilter) {
						IdFilter idFilter = (IdFilter) filter;
						String id = idFilter.getId();
						// enabledIds holds only ids validated so far in traversal order. A
						// reference counts as known only if its element was visited earlier and is
						// enabled.
						if (enabledIds.get(id) == null) {
							if (disabledIds.contains(id)) {
								addErrorStatus(element, errors, Messages.TestFilterParser_6+attributeName+Messages.TestFilterParser_7 + id + Messages.TestFilterParser_8);
							} else {
								addErrorStatus(element, errors, Messages.TestFilterParser_9+attributeName+Messages.TestFilterParser_10 + id + Messages.TestFilterParser_11); 
							}
						}
						// Each repeat of an id within one attribute adds its own message.
						if (idsInFilter.contains(id)) {
							addErrorStatus(element, errors, Messages.TestFilterParser_12 + attributeName+Messages.TestFilterParser_13+id); 
						} else {
							synchronized (TestFilterParser.class) {
								idsInFilter.add(id);
							}
						}
					}
					filter = getFilter(scanner);
				}
				// Input still left means some text matched no filter kind.
				if (scanner.hasNext()) {
					addErrorStatus(element, errors, Messages.TestFilterParser_14 + attributeName+Messages.TestFilterParser_15);
				}
				//If we found a duplicate id, analyse it, 
				//then verify if the catch associated to it is correctly defined
				
				if(attribute.matches(DUPLICATE_VALIDATOR)) {
					// Placeholder ids in the filter are also checked against the catch counts of
					// the elements they reference.
					verifyCatchDuplicate(attributeName, attribute, enabledIds, element, errors);
				}
			} catch (Exception e) {
				// Parse exceptions are recorded as messages, not propagated, so the rest of the
				// document is still validated.
				addErrorStatus(element, errors, Messages.TestFilterParser_0+e+Messages.TestFilterParser_19+attributeName);
			}
		}
		
	}

	/**
	 * Verifies if the "catch" elements correspond to the "duplicate" elements.
	 * 
	 * @param attributeName
	 * 								- The name of the attribute
	 * @param attribute
	 * 								- name of the duplicate element
	 * @param enabledIds
	 * 								- table that contains all active elements
	 * @param element
	 * 								- the element being checked
	 * @param errors
	 * 								- the current list of errors
	 */
	private static void verifyCatchDuplicate(String attributeName, String attribute, Map<String, Element> enabledIds, Element element, Map<Element, String> errors) {

		// Only the pieces inside placeholders (odd indexes) are tested. "a%rule.2%b" gives "a",
		// "rule.2" and "b", and only "rule.2" is looked up.
		String[] test = attribute.split("%");
		String reference, referenceWithCach; 
		Element referencedElement = null;
		Document document = element.getOwnerDocument();

		XPathFactory xFactory = XPathFactory.newInstance(); 
		XPath xpath = xFactory.newXPath();
		XPathExpression expr;
		Object result;

		for (int i = 1; i < test.length; i += 2) {
			String trueString = test[i];
				//cut the string to have the duplicate string
				
			if(trueString.matches(DUPLICATE_ID)) {
				referencedElement = null;
				referenceWithCach = trueString;
				if(referenceWithCach.contains(".")) {
					// "rule.2" gives reference "rule" and catch index 2.
					reference = referenceWithCach.substring(0, referenceWithCach.indexOf("."));
					// element found with: reference = id
					try {
						expr = xpath.compile("//*[@id='" + reference + "']");
						// NODE yields the first matching element in document order, or null when
						// none matches.
						result = expr.evaluate(document, XPathConstants.NODE);
						if (result instanceof Node) {
							referencedElement = ((Element) result);
						}
					} catch (XPathExpressionException e1) {
						// A compile failure is only printed; referencedElement stays null, so the
						// not-found message below is added.
						e1.printStackTrace();
					}
					if(referencedElement != null) {
						if(!isDuplicateCatchCorrect(referencedElement, 
								Integer.parseInt(referenceWithCach.substring(referenceWithCach.indexOf(".")+1)))) {
							addErrorStatus(element, errors, Messages.TestFilterParser_25 +
									referenceWithCach.substring(referenceWithCach.indexOf(".")+1) +
									Messages.TestFilterParser_27 +
									attributeName +	
									Messages.TestFilterParser_28 +	reference + ". "); 
						}
					}
				}else {
					reference = referenceWithCach;
					// element found with: reference = id
					try {
						expr = xpath.compile("//*[@id='" + reference + "']");
						result = expr.evaluate(document, XPathConstants.NODE);
						if (result instanceof Node) {
							referencedElement = ((Element) result);
						}
					} catch (XPathExpressionException e1) {
						e1.printStackTrace();
					}
				}
				// Covers both branches. A found element whose catch count is too small gets only
				// the catch message above.
				if(referencedElement == null) {
					addErrorStatus(element, errors, 
							Messages.TestFilterParser_30+reference+Messages.TestFilterParser_31);
				}
			}
		}
		
		
	}
	
	/**
	 * Verify if an ID exists
	 * 
	 * @param element
	 * 								- the element that references the rule ID
	 * @param ruleId
	 * 								- rule ID that we search
	 * @param errors
	 * 								- the current list of errors
	 * @param document
	 *													 	- The rules document
	 */
	
	private static void checkRuleIdExists(Element element, String ruleId, Map<Element, String> errors, Document document) {
		XPathFactory xFactory = XPathFactory.newInstance(); 
		XPath xpath = xFactory.newXPath();
		XPathExpression expr;
		Object result;
		// the rule ID is passed as a variable, not concatenated into the expression
		xpath.setXPathVariableResolver(variableName -> ruleId);
		try {
			expr = xpath.compile("//*[@id=$ruleId]");
			result = expr.evaluate(document, XPathConstants.NODE);
			// A null result means no element anywhere in the document has this id.
			if (!(result instanceof Node)) {
				addErrorStatus(element, errors, Messages.TestFilterParser_30+ruleId+Messages.TestFilterParser_31);
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Indicates if the "catch" elements correspond to the "duplicate" elements.
	 * 
	 * @param element
	 * 								- the element that contains the "duplicate" and the corresponding "catch"
	 * @param catchedElement
	 * 								- number of cach
	 * 
	 * @return  Boolean
	 */
	private static boolean isDuplicateCatchCorrect(Element element, int catchedElement) {
		// An element without a catch attribute rejects every index.
		if(element.hasAttribute(CATCH)) {
			String catchValue = element.getAttribute(CATCH);
		
			// The catch value is split on 'x' and ',', and an index is valid when it is no larger
			// than the number of pieces. With "2x3", indexes 0 to 2 pass.
			int num = split(catchValue, Arrays.asList('x', ','));
			if (catchedElement <= num)
				return true;
			else
				return false;
		}else
			return false;
	}

	/**
	 * Split one string according to some caracters
	 * 
	 * @param str
	 * 								- the string we want to split
	 * @param delims
	 * 								- character list for which we split the string 
	 * 
	 * @return  the number of the substring obtained
	 */
	private static int split(String str, List<Character> delims) {
		if(str==null || delims==null) return 0;
		
		int pos;
		List<String> results = Collections.<String>emptyList();

		if(!str.isEmpty() && delims.size() > 0){
			// List.toString gives "[x, ,]", so the pattern is "[[x, ,]]": a union class that
			// splits on spaces as well. String.split drops trailing empty pieces, so "3x" counts
			// 1.
			results = Arrays.asList(str.split("[" + delims + "]"));
			//used to parse the string and extract the absolute number of annotations
		}
		pos = results.size();
		return pos;
	}
	
	private static void validate(Element element, Map<Element, String> errors, Map<String, Element> enabledIds, Set<String> upperCaseEnabledIds, Set<String> disabledIds, Map<String, FilterScanner> scanners) {
		
		// Get the rule ID
		String id=element.getAttribute("id");

		
		// The status is cleared first so it reflects only this pass.
		element.setAttribute("editorStatus",EMPTY_STRING);
		
		// attributes to be checked for filters
		if (element.hasAttribute("treatments")) {
			// These five attributes are parsed as filters.
			check(element, "treatments", errors, upperCaseEnabledIds, enabledIds, disabledIds, scanners);
		}
		if (element.hasAttribute("filter")) {
			check(element, "filter", errors, upperCaseEnabledIds, enabledIds, disabledIds, scanners);
		}
		if (element.hasAttribute("expression")) {
			check(element, "expression", errors, upperCaseEnabledIds, enabledIds, disabledIds, scanners);
		}
		if (element.hasAttribute("variables")) {
			check(element, "variables", errors, upperCaseEnabledIds, enabledIds, disabledIds, scanners);
		}
		if (element.hasAttribute("memFilter")) {
			check(element, "memFilter", errors, upperCaseEnabledIds, enabledIds, disabledIds, scanners);
		}
		
		if (element.hasAttribute("enabledIds") && !"".equals(element.getAttribute("enabledIds"))) {
			//check that every referenced id exists
			String [] values = element.getAttribute("enabledIds").split(" ");
			Document document = element.getOwnerDocument();
			for (String ruleId:values) {
				if (!ruleId.equalsIgnoreCase("and") && !ruleId.equalsIgnoreCase("or") && !ruleId.equalsIgnoreCase("not"))
					checkRuleIdExists(element, ruleId, errors, document);
			}
		}
		
		
		//double-check boolean attributes (must be done in case of duplication in order to force default value)
		if (!element.hasAttribute("enabled") && !element.equals(element.getOwnerDocument().getFirstChild())) {
			// The document's first child is exempt.
			element.setAttribute("enabled","true");
		}
		
		if (element.hasAttribute("visibleId") && !"".equals(element.getAttribute("visibleId"))) {
			//check that every referenced id exists
			String [] values = element.getAttribute("visibleId").split(" ");
			Document document = element.getOwnerDocument();
			for (String ruleId:values) {
				if (!ruleId.equalsIgnoreCase("and") && !ruleId.equalsIgnoreCase("or") && !ruleId.equalsIgnoreCase("not"))
					checkRuleIdExists(element, ruleId, errors, document);
			}
		}

		
		if (!id.isEmpty()) {
			
			// A duplicate element may not use placeholders in its own id.
			if ("duplicate".equals(element.getNodeName()) && id.contains("%")) {
				addErrorStatus(element, errors, Messages.TestFilterParser_1);
			} else if (!ID_VALIDATOR.matcher(id).matches()) {
				addErrorStatus(element, errors, new StringBuilder("'").append(id).append(Messages.TestFilterParser_45).toString());
			} else {
				// Only enabled elements register their id. Disabled ids are kept apart so
				// references to them get a different message.
				if (RulesDocument.isEnabled(element)) {
					// Check if the ID is already used
					Element alreadyExistingElementWithSameId = enabledIds.get(id);
					if (alreadyExistingElementWithSameId != null) {
						// Both the earlier element and this one are flagged.
						addErrorStatus(alreadyExistingElementWithSameId, errors, Messages.TestFilterParser_46);
						addErrorStatus(element, errors, Messages.TestFilterParser_46);
					} else {
						synchronized (TestFilterParser.class) {
							enabledIds.put(id, element);
						}
					}
	
					// Ckecks if an ID of same name but with different case is used
					String upperCaseId = id.toUpperCase();
					// An exact duplicate also lands here, because its upper-case form was added by
					// the first element, so it gets both messages.
					if (upperCaseEnabledIds.contains(upperCaseId)) {
						addErrorStatus(element, errors, Messages.TestFilterParser_48);
					} else {
						synchronized (TestFilterParser.class) {
							upperCaseEnabledIds.add(upperCaseId);
						}
					}
					
					//If we found a duplicate id, analyse it, 
					//then verify if the catch associated to it is correctly defined
					if(id.matches(DUPLICATE_VALIDATOR)) {
						verifyCatchDuplicate("id", id, enabledIds, element, errors);
					}
				} else {
					synchronized (TestFilterParser.class) {
						disabledIds.add(id);
					}
				}
			}
			String error = errors.get(element);
			if (error != null) {
				element.setAttribute("editorStatus", error);
			}
		}
	}


	/**
	 * Recursively verifies every filter of every element of the DOM.
	 * 
	 * @param node		The node which will be checked, along with its descendants.
	 * @param errors The current list of errors.
	 * @param enabledIds The map of enabled IDs.
	 * @param upperCaseEnabledIds The set of upper case enabled IDs.
	 * @param disabledIds The set of disabled IDs.
	 * @param scanners The map of scaners to be used to parse regular expressions.
	 */
	private static void validateAll(Node node, Map<Element, String> errors, Map<String, Element> enabledIds, Set<String> upperCaseEnabledIds, Set<String> disabledIds, Map<String, FilterScanner> scanners) {
		
		if (node instanceof Element) {

			validate((Element) node, errors, enabledIds, upperCaseEnabledIds, disabledIds, scanners);
		}
		// Recurse on child elements
		for (node = node.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Pre-order, document order. check relies on this, since only ids visited earlier
			// count as enabled.
			validateAll(node, errors, enabledIds, upperCaseEnabledIds, disabledIds, scanners);
		}
	}

	//***************************************************************************
	// Public API
	//***************************************************************************
	
	/**
	 * Contructs and returns a map of all defective elements.
	 * 
	 * @return the map of all defective elements (the key is the defective element and the value is the associated message). 
	 */
	public static Map<Element, String> test(Document document) {
		Map<Element, String> errors = new HashMap<Element, String>();
		Set<String> upperCaseEnabledIds = new HashSet<String>();
		Set<String> disabledIds = new HashSet<String>();
		Map<String, Element> enabledIds = new HashMap<String, Element>();
		Map<String, FilterScanner> scanners = new HashMap<String, FilterScanner>();
		// Fresh collections on each call, so nothing carries over between calls.
		validateAll(document.getDocumentElement(), errors, enabledIds, upperCaseEnabledIds, disabledIds, scanners);
		return errors;
	}

	/**
	 * Get the filter using the FilterScanner.
	 * @param scanner The scaner.
	 * @return The AbstractFilter or null if no filter found.
	 * @throws FilterPatternException 
	 */
	private static AbstractFilter getFilter(FilterScanner scanner) throws FilterPatternException {
		AbstractFilter filter = null;

		// Order matters: the first kind that parses wins. Each failed create must leave the
		// scanner where it started, as RegExpNameFilter.create does, for the next kind to try.
		filter = IdFilter.create(scanner);
		if (filter != null) {
			return filter;
		}
		
		filter = RegExpNameFilter.create(scanner);
		if (filter != null) {
			return filter;
		}
		
		filter = NameFilter.create(scanner);
		if (filter != null) {
			return filter;
		}

		filter = AttributeFilter.create(scanner);
		if (filter != null) {
			return filter;
		}
		
		filter = AddressFilter.create(scanner);
		// A null here ends the caller's loop.
		return filter;
	}

	/**
	 * Test all the filter for the elements contained in the set only.
	 * @param elements The elements to be tested.
	 * @return the map of all defective elements (the key is the defective element and the value is the associated message).
	 */
	public static Map<Element, String> testListElements(Set<Element> elements) {
		Map<Element, String> errors = new HashMap<Element, String>();
	
		// A null set yields an empty map.
		if (elements != null) {			
			Set<String> upperCaseEnabledIds = new HashSet<String>();
			Set<String> disabledIds = new HashSet<String>();
			Map<String, Element> enabledIds = new HashMap<String, Element>();
			Map<String, FilterScanner> scanners = new HashMap<String, FilterScanner>();
			for (Element e : elements) {
				// Only the given elements are validated, in the set's iteration order. Descendants
				// are not visited, and ids defined outside the set count as unknown.
				validate(e, errors, enabledIds, upperCaseEnabledIds, disabledIds, scanners);
			}
		}
		
		return errors;		
	}

	
	
}
