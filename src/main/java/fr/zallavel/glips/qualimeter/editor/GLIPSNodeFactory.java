package fr.zallavel.glips.qualimeter.editor;

import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * this class creates nodes from factory data
 * 
 * 
 */
public class GLIPSNodeFactory {
	
	/**
	 * the document with the factories
	 */
	static Document document;
	
	/**
	 * the factory instance
	 */
	static GLIPSNodeFactory instance = null;
	
	/**
	 * Constructor
	 */
	public GLIPSNodeFactory() {
		try {
			URL newFileURL;
			newFileURL = EditorPlugin.getDefault().getBundle().getEntry("resources/add.gqr");
			// On failure the document stays null and the error is only logged.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(newFileURL.openStream());
		}
		catch (Exception e) {
			PluginLog.logError(e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * creates a node and return it
	 * 
	 * @param nodeName the name of the node to create
	 * @return the node
	 */
	public static Node createNode(String nodeName) {
		// The factory file is parsed on first use only. Two threads arriving together may both
		// parse it.
		if(document == null) {
			instance = new GLIPSNodeFactory();
		}
		
		// Only direct children of the root are searched, and the first match wins. The node
		// returned belongs to the factory document and is not copied here.
		for(Node currentNode = document.getDocumentElement().getFirstChild() ;currentNode != null ;currentNode = currentNode.getNextSibling()) {
			if(currentNode.getNodeName().equals(nodeName)) {
				return currentNode;
			}
		}
		return null;
	}
	
	/**
	 * returns the names of the possible child nodes of a nodename
	 * 
	 * @param parentNodeName the name of the parent node
	 * @return the names of the possible child nodes of a nodename
	 */
	public static String[] getChildrenNames(String parentNodeName) {
		if(document == null) {
			instance = new GLIPSNodeFactory();
		}
		
		String[] childrenNames;
		
		for(Node currentNode = document.getDocumentElement().getFirstChild() ;currentNode != null ;currentNode = currentNode.getNextSibling()) {
			// Child lists are stored under the parent name with "childs" appended, e.g. "rule" is
			// looked up as "rulechilds".
			if(currentNode.getNodeName().equals(parentNodeName+"childs")) {
				NodeList childNodesList = currentNode.getChildNodes();
				// Every child node is counted, so text nodes between elements are included and
				// show up as "#text".
				int i = childNodesList.getLength();
				childrenNames = new String[i];

				while(i>0) {
					i--;
					childrenNames[i] = childNodesList.item(i).getNodeName();
				}

				return childrenNames;
			}
		}
		// An unknown parent name gives an empty array, never null.
		return new String[0];
	}
}
