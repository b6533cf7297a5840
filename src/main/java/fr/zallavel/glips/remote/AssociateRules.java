package fr.zallavel.glips.remote;

import fr.zallavel.glips.apis.IAutomationSquareServerAccess;
import fr.zallavel.glips.apis.IProgressMonitor;
import fr.zallavel.glips.apis.PLCProgram;
import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.pac.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Authenticator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class for retrieving the rules sets of a tool
 * 
 */
public class AssociateRules {

	/**
	 * An empty string
	 */
	private static final String EMPTY = ""; //$NON-NLS-1$

	/**
	 * the caption of the error message alerting the user when the alert has
	 * failed
	 */
	private static final String CAPTION = "error"; //$NON-NLS-1$

	/**
	 * the "rule" string
	 */
	private static final String RULE = "rule"; //$NON-NLS-1$

	/**
	 * Rules set map (filled from the server's answer).
	 */
	private Map<String, List<RuleSetFile>> rulesSetMap;

	/**
	 * Name of the tool
	 */
	private String toolName;

	/**
	 * Constructor.
	 */
	public AssociateRules() {
		super();
		toolName = EMPTY;
		// The empty tool name is sent as is with the rules request.
		this.rulesSetMap = new HashMap<String, List<RuleSetFile>>();
	}

	public AssociateRules(String toolName) {
		super();
		this.toolName = toolName;
		this.rulesSetMap = new HashMap<String, List<RuleSetFile>>();
	}

	/**
	 * Fills the map but returns nothing; getRulesSetMap sends its own request again.
	 */
	public void getRulesSet() {

		try {

			String server = GlipsPlugin.getGlipsServer();
			Authenticator authenticator = new EclipseGlipsAuthenticator();
			IAutomationSquareServerAccess access = new AutomationSquareAccess();
			IProgressMonitor monitor = null;

			PLCProgram program = new PLCProgram(server, authenticator, access, monitor);

			// sending the request to the server
			String rulesSet = program.getRulesSet(toolName);
			initRulesMapFromString(rulesSet);

		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Return rules set map
	 * 
	 * @return Map of rules set
	 */
	public Map<String, List<RuleSetFile>> getRulesSetMap() {

		try {

			String server = GlipsPlugin.getGlipsServer();
			Authenticator authenticator = new EclipseGlipsAuthenticator();
			IAutomationSquareServerAccess access = new AutomationSquareAccess();
			IProgressMonitor monitor = null;

			PLCProgram program = new PLCProgram(server, authenticator, access, monitor);

			// sending the request to the server
			String rulesSet = program.getRulesSet(toolName);
			initRulesMapFromString(rulesSet);
			// Prints the raw server answer to standard output.
			System.out.println((new StringBuilder()).append("Rules :").append(rulesSet).toString()); //$NON-NLS-1$

		} catch (Exception e) {
			handleException(e);
		}

		// When the request or the parse fails, the map from the previous successful call, or the
		// empty initial map, is returned.
		return rulesSetMap;
	}

	/**
	 * Initialize rules set
	 * 
	 * @param rules
	 *            Rules string
	 */
	private void initRulesMapFromString(String rules) {
		try {

			// creating the DOM document, without resolving external entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			Document document = factory.newDocumentBuilder()
							.parse(new InputSource(new StringReader(rules)));

			// getting the rules
			NodeList rulesList = document.getElementsByTagName(RULE);

			// filling the map with each rule
			rulesSetMap = new HashMap<String, List<RuleSetFile>>();
			for (int index = 0; index < rulesList.getLength(); index++) {
				// Rules sharing a type overwrite each other, so the later rule's files win.
				rulesSetMap.putAll(getFields((Element) rulesList.item(index)));
			}

		} catch (SAXException e) {
			handleException(e);
		} catch (IOException e) {
			handleException(e);
		} catch (ParserConfigurationException e) {
			handleException(e);
		}

	}

	/**
	 * Gets the fields map (Return also a list of files for each line of the rules map
	 * <RuleSetType, FileNameList>).
	 * 
	 * @param element
	 * @return a rules mapping the type and the files in the rule.
	 */
	private Map<String, List<RuleSetFile>> getFields(Element element) {

		Map<String, List<RuleSetFile>> fieldsMap = new HashMap<String, List<RuleSetFile>>();
		List<RuleSetFile> fileList = new ArrayList<RuleSetFile>();

		NodeList listNodes = element.getChildNodes();
		// Positions are fixed: the type must be the first child node and the files element the
		// third, with exactly one node, such as whitespace text, between them. Any other layout
		// skips the rule.
		Node type = listNodes.item(0);
		Node files = listNodes.item(2);

		if (type instanceof Element && files instanceof Element) {

			Node typeValue = type.getFirstChild();
			// A type element without text gives the key "".
			String value = EMPTY;

			if (typeValue instanceof Text) {
				value = typeValue.getNodeValue();
			}

			// For each file, get its path and name and store them into a list.
			if (files.hasChildNodes()) {

				NodeList nodes = files.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {

					// Whitespace text nodes have no children, so their item(0) is null and they
					// are skipped by the check below.
					Node file = nodes.item(i);
					NodeList children = file.getChildNodes();

					// Get the path and name and fill rule set file object.
					Node pathNode = children.item(0);
					// Same fixed layout for each file: the path is the first child node and the
					// name the third.
					Node nameNode = children.item(2);
					if (pathNode instanceof Element && nameNode instanceof Element) {

						Node pathValue = pathNode.getFirstChild();
						Node filenameValue = nameNode.getFirstChild();

						if (pathValue instanceof Text && filenameValue instanceof Text) {

							// RuleSetFile takes the file name first and the path second.
							RuleSetFile rule = new RuleSetFile(filenameValue.getNodeValue(), pathValue.getNodeValue());
							fileList.add(rule);
						}
					}
				}
			}

			// The type is stored even when no file was read, mapped to an empty list.
			fieldsMap.put(value, fileList);
		}
		return fieldsMap;
	}

	/**
	 * handles an exception thrown while retrieving the rules
	 * 
	 * @param e
	 *            the thrown exception
	 */
	private void handleException(Exception e) {

		// logs an error message
		GlipsPlugin
						.getDefault()
						.getLog()
						.log(new Status(IStatus.ERROR, "fr.zallavel.glips.platform", 0, EMPTY, e)); //$NON-NLS-1$

		new Message(CAPTION, e.toString(), SWT.ICON_ERROR);
	}

}
