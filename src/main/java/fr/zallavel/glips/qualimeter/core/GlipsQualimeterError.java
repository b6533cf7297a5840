package fr.zallavel.glips.qualimeter.core;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class builds a qualimeter error by analyzing a line of Glips output.
 * It detects counters, custom exceptions, duplicated error messages, and other stuff.
 */
public class GlipsQualimeterError {

	public static final String ERROR_VARIABLE_ATTRIBUTE = "variable"; //$NON-NLS-1$

	public static final String ERROR_MESSAGE_ATTRIBUTE = "name"; //$NON-NLS-1$

	public static final String ERROR_LOCATION_ATTRIBUTE = "location"; //$NON-NLS-1$

	public static final String ERROR_STR_ATTRIBUTE = "str"; //$NON-NLS-1$

	public static final String CODETOKEN = "LOCATION"; //$NON-NLS-1$

	public static final String FULLNAMETOKEN = "FULLNAME"; //$NON-NLS-1$

	public static final String DATATOKEN = "VARIABLE"; //$NON-NLS-1$

	public static final String OBJECTTOKEN = "OBJECT"; //$NON-NLS-1$

	public static final String TASKTOKEN = "TASK"; //$NON-NLS-1$

	public static final String FUNCTIONTOKEN = "FUNCTION"; //$NON-NLS-1$

	public static final String OFFSETTOKEN = "OFFSET"; //$NON-NLS-1$

	private static final String RULETOKEN = "RULE"; //$NON-NLS-1$

	private static final String MESSAGETOKEN = "MESSAGE"; //$NON-NLS-1$

	private static final String SEVERITY = "SEVERITY"; //$NON-NLS-1$

	private static final String ERRORTOKEN = "ERRNO"; //$NON-NLS-1$

	private static final String MATCHCOUNTTOKEN = "MATCHCOUNT"; //$NON-NLS-1$

	private static final String FAILCOUNTTOKEN = "FAILCOUNT"; //$NON-NLS-1$

	private static final String FAILRATETOKEN = "FAILRATE"; //$NON-NLS-1$

	private static final String STRTOKEN = "STR"; //$NON-NLS-1$

	private static final String NOT_MATCHED = "RULE_NO_MATCHED"; //$NON-NLS-1$

	/**
	 * Both are static and shared by all instances. They are reset only when create receives a
	 * count of 0.
	 */
	private static Map<String, String> errorMap = new HashMap<String, String>();
	private static int errorCount;

	private String matchCount = ""; //$NON-NLS-1$

	private String failCount = ""; //$NON-NLS-1$

	private String ruleNumber = ""; //$NON-NLS-1$

	private String errorName = ""; //$NON-NLS-1$

	private String codeName = ""; //$NON-NLS-1$

	private String dataName = ""; //$NON-NLS-1$

	//name of the new node to create
	private String newNodeName = "error"; //$NON-NLS-1$

	private String str;

	/**
	 * holds the tokens
	 */
	private Map<String, String> tokens;

	/**
	 * Builds a map of the tokens
	 * @param buffer the input line
	 * @return a map (token,value) 
	 */
	private Map<String, String> initTokens(String buffer, LocationHelper locationHelper) {
		Map<String, String> tokens = new HashMap<String, String>();
		//' ' is a separator
		buffer = buffer.replaceAll("; ([a-zC]*)=", ";;Â§ $1="); //$NON-NLS-1$ //$NON-NLS-2$
		// A trailing ';' becomes part of the closing marker, so it is not left in the last value.
		if ( buffer.endsWith(";")) { //$NON-NLS-1$
			buffer = buffer.trim().concat(";Â§"); //$NON-NLS-1$
		} else {
			buffer = buffer.trim().concat(";;Â§"); //$NON-NLS-1$
		}
		//remove declaration dump
		buffer = buffer.replaceAll("N_DECLAR_VAR: [0-9]+:","");  //$NON-NLS-1$//$NON-NLS-2$

		//split and take care of empty contexts
		final String[] items = buffer.split(";;Â§"); //$NON-NLS-1$
		for (int i = 0; i < items.length; i++) {
			// Items without '=' are dropped. Keys are trimmed and upper-cased, values are kept
			// untrimmed, and a repeated key keeps its last value.
			int index = items[i].indexOf("="); //$NON-NLS-1$
			if (index != -1) {
				String key = items[i].substring(0, index).trim().toUpperCase();
				String value = items[i].substring(index + 1, items[i].length());
				tokens.put(key, value);
			}
		}

		//add the generic ones
		tokens = locationHelper.getSpecificAttributes(tokens);
		return tokens;
	}

	/**
	 * constructor
	 */
	private GlipsQualimeterError(GlipsQualimeterResultDocument document, String buffer, int count, LocationHelper locationHelper) {
		//clear error memory if the count is zero
		if (count == 0) {
			// A count of 0 marks a new run: ids restart at r0/s0 and the duplicate memory is
			// emptied.
			errorCount = 0;
			clearErrorMap();
		}

		tokens = initTokens(buffer, locationHelper);

		// The RULE key comes from the leading "rule=" that callers require. Without it, trim()
		// throws NullPointerException.
		ruleNumber = tokens.get(RULETOKEN).trim();

		errorName = tokens.get(ERRORTOKEN);
		codeName = tokens.get(CODETOKEN);
		dataName = tokens.get(DATATOKEN);
		matchCount = tokens.get(MATCHCOUNTTOKEN);
		failCount = tokens.get(FAILCOUNTTOKEN);
		str = tokens.get(STRTOKEN);

		// A line carrying matchCount is a counter line and produces no error node.
		if (matchCount != null) {
			addCounters(document);
		} else {

			if (errorName == null)
				errorName = Messages.getString("GlipsQualimeterError.UNKNOWN_ERROR_21"); //$NON-NLS-1$
			if (codeName == null)
				codeName = ""; //$NON-NLS-1$
			if (dataName == null)
				dataName = ""; //$NON-NLS-1$
			if (str == null)
				str = ""; //$NON-NLS-1$

			//add an error node if necessary
			if (ruleNumber != null && !NOT_MATCHED.equalsIgnoreCase(errorName)) {
				addError(document, locationHelper);
			}
		}
	}

	/**
	 * Parsed a double from a rule and return a default value if the attribute does not exist or is invalid
	 */
	private double parseDouble(Element rule, String attribute, double defaultValue) {
		try {
			return Double.parseDouble(rule.getAttribute(attribute));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Adds a counter to the GQRE
	 */
	private void addCounters(GlipsQualimeterResultDocument document) {
		try {
			double match = 0;
			try {
				// A missing or unparsable count is treated as 0.
				match = Float.parseFloat(matchCount);
			} catch (Exception e) {
				match = 0;
				e.printStackTrace();
				System.out.println("error while parsing matchCount. Considered as 0"); //$NON-NLS-1$
			}
			double fail;
			try {
				fail = Float.parseFloat(failCount);
			} catch (Exception e) {
				fail = 0;
				e.printStackTrace();
				System.out.println("error while parsing failCount. Considered as 0"); //$NON-NLS-1$
			}
			Element rule = document.getElementById(ruleNumber);
			if (rule != null) {
				/*
				 * We don't create any counter element for rule group
				 */
				if (!rule.getNodeName().equals("rulesGroup")) { //$NON-NLS-1$
					/*
					 * Format the failure rate
					 */
					DecimalFormat formatter = new DecimalFormat("###.###%"); //$NON-NLS-1$
					// With fail 1 and match 8 the rate is 0.125, which the percent pattern prints
					// as "12.5%". With match 0 the division yields Infinity or NaN, printed as the
					// matching DecimalFormat symbol.
					double failRate = fail / match;
					tokens.put(FAILRATETOKEN, formatter.format(failRate));
					errorName = "COUNTERS";

					/*
					 * Read the rule's thresholds
					 */
					double warningThreshold = parseDouble(rule, "warningThreshold", Double.MAX_VALUE);  //$NON-NLS-1$
					double errorThreshold = parseDouble(rule, "errorThreshold", Double.MAX_VALUE);      //$NON-NLS-1$

					Element ruleErrorNode = null;
					/* report the noMatchMessage if the rule never matched */
					String noMatchMessage = rule.getAttribute("noMatchMessage");//$NON-NLS-1$
					if ((noMatchMessage.length() != 0)&&(match == 0)) { 			
						String severity = rule.getAttribute("severity");
						// Shares the static counter with addError, so r/s ids stay unique across
						// both counters and errors.
						String ruleId =  "r" + Integer.toString(errorCount); //$NON-NLS-1$
						String programId = "s" + Integer.toString(errorCount); //$NON-NLS-1$
						++errorCount;
						if (severity.length() == 0)
							severity = "error"; //$NON-NLS-1$
						ruleErrorNode = document.createElement(severity);
						ruleErrorNode.setAttribute(ERROR_MESSAGE_ATTRIBUTE, noMatchMessage);
						ruleErrorNode.setAttribute("id", ruleId); //$NON-NLS-1$
						ruleErrorNode.setAttribute("idref", programId); //$NON-NLS-1$
						rule.appendChild(ruleErrorNode);									

						/* find the Glips node that will be the parent of the error */
						Element resultNode = document.getElementById(rule.getAttribute("defaultResultId"));//$NON-NLS-1$
						if (resultNode == null) {
							resultNode = document.getElementById("application"); //$NON-NLS-1$
						}							

						/* Now if we have the default result node, create the error. We must create
						 * two error nodes: one on the rule node and one on the Glips entity */
						if (resultNode != null) {
							/* clone the error node without children to allow duplicating the node */
							ruleErrorNode = (Element) ruleErrorNode.cloneNode(false);
							ruleErrorNode.setAttribute("idref", ruleId); //$NON-NLS-1$
							ruleErrorNode.setAttribute("id", programId); //$NON-NLS-1$
							/* insert Glips Error node */
							resultNode.appendChild(ruleErrorNode);									
						}

					}
					String newNodeName = getCounterElementType(fail, failRate, warningThreshold, errorThreshold);
					String counterText = getErrorName(rule);
					ruleErrorNode = document.createElement(newNodeName);
					ruleErrorNode.setAttribute(ERROR_MESSAGE_ATTRIBUTE, counterText);
					// Inserted first so the counter precedes the rule's error children.
					rule.insertBefore(ruleErrorNode, rule.getFirstChild());
					rule.setAttribute("matchCount", matchCount); //$NON-NLS-1$
					rule.setAttribute("failCount", failCount); //$NON-NLS-1$

					/*
					 * If the node is not a plain counter, also link a copy of the
					 * rule and the node under the application node
					 */
					if (newNodeName != "counter") {
						ruleErrorNode = (Element) ruleErrorNode.cloneNode(true);
						/* 1) link the error with the root node */
						Element rootNode = document.getElementById("application");
						if (rootNode != null) {
							Element ruleFolder = (Element) rule.cloneNode(false);
							rootNode.appendChild(ruleFolder);
							ruleFolder.appendChild(ruleErrorNode);
						}
					}
				}
			} else {
				System.out.println("rule is null"); //$NON-NLS-1$
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getCounterElementType(double fail, double failRate, double warningThreshold, double errorThreshold) {
		return "counter"; //$NON-NLS-1$
	}

	/**
	 * Adds an error to the GQRE
	 */
	private void addError(GlipsQualimeterResultDocument document, LocationHelper locationHelper) {

		/* RuleExist */
		boolean noRule = false;
		Element rule = document.getElementById(ruleNumber);
		// Ids use the count before it is incremented: with a count of 4, this error gets r4/s4 and
		// the count becomes 5. A suppressed duplicate returns before the increment, so the next
		// error reuses those ids.
		String ruleId =  "r" + Integer.toString(errorCount); //$NON-NLS-1$
		String programId = "s" + Integer.toString(errorCount); //$NON-NLS-1$

		if (ruleNumber.equals("0")) //$NON-NLS-1$
		{
			noRule = true;
		}

		// An unknown rule falls back to rule "0", whose severity is forced to "info" every time.
		if (rule == null) {
			noRule = true;
			rule = document.getElementById("0"); //$NON-NLS-1$
			if (rule != null) {
				rule.setAttribute("severity", "info"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		/*  ErrorMessage */
		String errorText = tokens.get(MESSAGETOKEN);
		// Ignore a message identical to the error name
		if (errorText != null && errorText.equals(errorName))
			errorText = null;

		// Message priority: the MESSAGE token unless it equals the error name, then the rule's
		// errorMessage, then the raw token map for a known rule. An empty result takes the
		// localized default, and null becomes "NO_MESSAGE".
		if (errorText != null) {
			errorText = formatErrorMessage(errorText, rule);
		} else if (rule != null) {
			/* if ErrorMessage  doesn't exist and it's a rule ask errorMessage from the rule  */
			errorText = rule.getAttribute("errorMessage"); //$NON-NLS-1$
			if (errorText.length() != 0) {
				errorText = formatErrorMessage(errorText, rule);
			} else if (!noRule) {
				errorText = tokens.toString();
			}
		}

		/* Get default value */
		if (errorText != null && errorText.length() == 0) {
			errorText = getErrorName(rule);
		}

		if (errorText == null) {
			System.out.println("Error text is null. Will use NO_MESSAGE instead."); //$NON-NLS-1$
			errorText = "NO_MESSAGE"; //$NON-NLS-1$
		}

		// Duplicates are detected on the final message text, across all rules with
		// logDuplicate="false", until the memory is cleared.
		if (rule != null && rule.getAttribute("logDuplicate").equals("false")) { //$NON-NLS-1$
			if (errorMap.get(errorText) != null) {
				return;
			}
			errorMap.put(errorText, errorText);
		}

		/* increment the error counter for every new error*/		
		++errorCount;

		/* get the error type */
		String severity = tokens.get(SEVERITY);
		if (rule != null) {
			// A non-empty SEVERITY token overrides the rule's severity.
			if (severity == null) {
				severity = rule.getAttribute("severity"); //$NON-NLS-1$
			} else if (severity.equals("")) { //$NON-NLS-1$
				severity = rule.getAttribute("severity"); //$NON-NLS-1$
			}
			/*increment the rule counter of errors if the rule exist*/
			int occurence = 1;
			try {
				// A missing or unparsable count makes this the first occurrence, 1.
				occurence = Integer.parseInt(rule.getAttribute("count")) + 1; //$NON-NLS-1$
			} catch (Exception e) {
			}
			rule.setAttribute("count", Integer.toString(occurence)); //$NON-NLS-1$
		}

		if (severity != null) {
			// Unrecognized severities keep the "error" node name.
			if (severity.equals("fatal")) {//$NON-NLS-1$
				newNodeName = "fatal"; //$NON-NLS-1$
			}
			if (severity.equals("warning")) {//$NON-NLS-1$
				newNodeName = "warning"; //$NON-NLS-1$
			}
			if (severity.equals("info")) {//$NON-NLS-1$
				newNodeName = "info"; //$NON-NLS-1$
			}
			// "nolog" returns after both counters were advanced, so the error is counted but no
			// node is written.
			if (severity.equals("nolog")) {//$NON-NLS-1$
				return; //------------------------------------->
			}
		}

		/* Attach the error node to the rule and point to the error stream*/
		if (rule != null) {

			// The rule-side node carries the variable and location. The program-side node below
			// has only id, idref and message, with id and idref swapped.
			Element ruleErrorNode = document.createElement(newNodeName);

			/*
			 * id = "r" + count
			 * idref = "s" + count
			 */
			ruleErrorNode.setAttribute("id", ruleId); //$NON-NLS-1$
			ruleErrorNode.setAttribute("idref", programId); //$NON-NLS-1$
			ruleErrorNode.setAttribute(ERROR_MESSAGE_ATTRIBUTE, errorText);
			ruleErrorNode.setAttribute(ERROR_VARIABLE_ATTRIBUTE, dataName);
			ruleErrorNode.setAttribute(ERROR_LOCATION_ATTRIBUTE, codeName);

			if (!(str == null || "".equals(str))) {
				ruleErrorNode.setAttribute(ERROR_STR_ATTRIBUTE,str); //$NON-NLS-1$				
			}

			rule.appendChild(ruleErrorNode);
			document.addId(ruleErrorNode);
		}

		/* Attach the error node to the root node and point to the rule stream*/
		/* find the Glips node that will be the parent of the error */
		Element resultNode = document.getElementById(locationHelper.getResultIdFromLocation(document, rule, tokens));
		// If the location lookup fails, the search continues in order: full name, variable, the
		// rule's defaultResultId, then "application".
		if (resultNode == null) {
			resultNode = document.getElementById(locationHelper.getResultIdFromFullName(document, rule, tokens));
		}
		if ( resultNode == null && dataName != null && dataName.length() != 0) {
			/*
			 * if a pattern for variable is defined, then try to get the right resultId
			 */
			String resultId = locationHelper.getResultIdFromVariable(document, rule, tokens);
			resultNode = document.getElementById(resultId);
			/*
			 * if this variable does not exist, then it is created
			 */
			if (resultNode == null) {
				Node prefixNode = locationHelper.getResultIdForVariableCreation(document, rule, tokens);
				if (prefixNode != null) {
					resultNode = document.createElement("variable");
					resultNode.setAttribute("id", resultId); //$NON-NLS-1$
					resultNode.setAttribute("name", dataName); //$NON-NLS-1$
					// The helper is called again here, so it must return the same parent node as
					// the check above.
					locationHelper.getResultIdForVariableCreation(document, rule, tokens).appendChild(resultNode);
					document.addId(resultNode);
				}
			}
		}
		if (resultNode == null && rule != null && rule.getAttribute("defaultResultId") != null) {
			String resultNodeId = rule.getAttribute("defaultResultId");
			resultNode = document.getElementById(resultNodeId);
		}
		if (resultNode == null) {
			resultNode = document.getElementById("application"); //$NON-NLS-1$
		}

		/* Now if we have the result node, create the error. We must create
		 * two error nodes: one on the rule node and one on the Glips entity */
		if (resultNode != null) {
			Element ruleErrorNode = document.createElement(newNodeName);
			ruleErrorNode.setAttribute("idref", ruleId); //$NON-NLS-1$
			ruleErrorNode.setAttribute("id", programId); //$NON-NLS-1$
			ruleErrorNode.setAttribute(ERROR_MESSAGE_ATTRIBUTE, errorText);
			resultNode.appendChild(ruleErrorNode);
			document.addId(ruleErrorNode);
		} else {
			System.out.println("Don't know where to emit message:'" + errorText + "', id="+ programId + ", idref=" + ruleId);
		}
	}

	/**
	 * Gets the error name. 
	 * The default message could be localized.
	 * @param rule the corresponding rule, in order to fill some wildcards
	 */
	private String getErrorName(Element rule) {
		// The key is "GlipsQualimeterError." plus the error name, for example
		// "GlipsQualimeterError.COUNTERS" for counter lines. An empty result, or the "!key!" that
		// Messages gives for a missing key, takes the default message.
		String key = new StringBuilder().append("GlipsQualimeterError.").append(this.errorName).toString(); //$NON-NLS-1$
		String errorName =  Messages.getString(key);
		if (errorName.length() == 0 || errorName.equals("!" + key + "!")) { //$NON-NLS-1$ //$NON-NLS-2$
			errorName = Messages.getString("GlipsQualimeterError.DefaultErrorMessage"); //$NON-NLS-1$
		}
		return formatErrorMessage(errorName, rule);
	}

	/**
	 * computes the error message error name by replacing
	 * the tokens with their corresponding values
	 */
	private String formatErrorMessage(String errorName, Element rule) {
		// Placeholders use the token keys, which initTokens upper-cases, as in {VARIABLE}.
		for (String replaced : tokens.keySet()) {
			String regex1 = new StringBuilder().append("\\{").append(replaced).append("\\}").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			/*
			 * The replacement string must be protected from the
			 * back substitution process. (i.e. quoting)
			 */
			String newValue = tokens.get(replaced);
			if (newValue == null) {
				newValue = ""; //$NON-NLS-1$
			}
			// With these escapes, a value C:\a$1 is inserted as C:\a$1 rather than read as an
			// escape and a group reference.
			newValue = newValue.replaceAll("\\\\", "\\\\\\\\");
			newValue = newValue.replaceAll("\\$", "\\\\\\$");
			errorName = errorName.replaceAll(regex1, newValue);
		}
		if (rule == null) {
			return errorName;
		}
		// Rule attributes are substituted only while a brace remains, matched by the exact case of
		// the attribute name.
		if (errorName.indexOf('{')!=-1) {
			NamedNodeMap attributes = rule.getAttributes();
			for (int i=0, max = attributes.getLength(); i<max; ++i) {
				Node att = attributes.item(i);
				String regex = new StringBuilder().append("\\{").append(att.getNodeName()).append("\\}").toString(); //$NON-NLS-1$
				errorName = errorName.replaceAll(regex, Matcher.quoteReplacement(att.getNodeValue()));							
			}
		}
		return errorName;
	}

	private int getErrorCount() {
		return errorCount;
	}

	/**
	 * This method detects some Glips blatant exceptions.
	 * If format is detected we push the error message in the corresponding GQRE node.
	 * @param document the GQRE document
	 * @param buffer the current line from the Glips stream
	 * @return true if something has been found
	 */
	protected static boolean logException(GlipsQualimeterResultDocument document, String buffer) {

		boolean internalLog = false;
		// NYI: find a generic way to transform these codes in translated exceptions
		if ( buffer.startsWith("ERROR:")) { //$NON-NLS-1$
			internalLog = true;
			// Strips the prefix by its length: "ERROR:" and "Error:" are 6 characters, "Warning :"
			// is 9. The other forms keep the whole line.
			buffer = buffer.substring(6);
		} else if ( buffer.startsWith("Error:")) { //$NON-NLS-1$
			internalLog = true;
			buffer = buffer.substring(6);
		} else if ( buffer.startsWith("Warning :")) { //$NON-NLS-1$
			internalLog = true;
			buffer = buffer.substring(9);
			/* manage PEA exception */
		} else if (buffer.startsWith("Exception")) { //$NON-NLS-1$
			internalLog = true;
		} else if (buffer.startsWith("Unknown exception")) { //$NON-NLS-1$
			internalLog = true;
		} else if (buffer.startsWith("Syntax_Error :")) { //$NON-NLS-1$
			internalLog = true;
		}

		// Message detected ?
		if (internalLog) {
			// Recognized lines return true even when no internalLog element exists to hold them.
			Element log = document.getElementById("internalLog");  //$NON-NLS-1$
			if ( log != null) {
				Element ruleErrorNode = document.createElement("info");  //$NON-NLS-1$
				ruleErrorNode.setAttribute(ERROR_MESSAGE_ATTRIBUTE, buffer);
				log.appendChild(ruleErrorNode);
			}
		}

		return internalLog;
	}

	/**
	 * creates an error from the line and returns the updated error count
	 */
	public static int create(GlipsQualimeterResultDocument document, String buffer, int errorCount, LocationHelper locationHelper) {
		int returnValue = errorCount;

		GlipsQualimeterError error = new GlipsQualimeterError(document, buffer, errorCount, locationHelper);
		// Returns the shared static count, not the value passed in.
		returnValue = error.getErrorCount();

		return returnValue;
	}

	private static void clearErrorMap() {
		errorMap.clear();
	}
}
