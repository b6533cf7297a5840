package fr.zallavel.glips.qualimeter.core;

import fr.zallavel.glips.core.CsvDocumentWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class permits to manage a XML document representing the result
 * of a qualimeter ruleS verification execution
 * 
 *
 */
public class GlipsQualimeterResultDocument {
	
	/**
	 * Holds the id an element had in the rules file, copied there by addRuleId before the element
	 * is renumbered.
	 */
	public static final String RULE_RULEID_ATTRIBUTE = "ruleId";
	
	/**
	 * the Document object
	 */
	private Document document = null;
	
	/**
	 * the map containing the element of the document
	 */
	private HashMap idMap = null;
	
	/**
	 * Constructor
	 * @param rulesFile file containing the rules to an applied
	 * @param resultFileTemplate template to used to create a result 
	 * @param resultFile future result file 
	 */
	public GlipsQualimeterResultDocument(IFile rulesFile,URL resultFileTemplate,IFile resultFile) {
		// Uses a DocumentBuilder to create istance of a Document
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// If parsing the template fails, the error is printed and document stays null, so addRules
		// then throws and prints its own exception.
		DocumentBuilder builder;
			
		//Initialisation of document 
		try {
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			document=builder.parse(resultFileTemplate.openStream());
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		//Add the rules into the resultfile
		addRules(rulesFile);  
		
	}
	
	private void addRules(IFile rulesFile){
		Document rulesDocument=null;
		// Uses a DocumentBuilder to create istance of a Document
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			//Get the Document
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			rulesDocument = builder.parse(rulesFile.getContents());
			
			// The root of the rules file becomes the rules element of the result. It is renumbered
			// from 1, so later lookups of id "1" find it.
			Element element=rulesDocument.getDocumentElement();
			//Get and clone the root node of rulesFile
			element = (Element) document.importNode(element, true);
			
			//set the name for the rules
			element.setAttribute(IDTDConstants.NAME, Messages
					.getString("GlipsQualimeterThread.r_u00E8gles_v_u00E9rifi_u00E9es_184"));//$NON-NLS-1$
			
			// sets the rule identifiers into the rule tree
			// The new id of the first element is 1.
			addRuleId(element, 1);

			//Inserts the cloned Element after the first child of the root
			document.getDocumentElement().insertBefore(element, document.getDocumentElement().getFirstChild().getNextSibling());
			
			// rebuilds the id map
			resetId();
			
			//Adds a copy of the application element, without its children, in the rules part
			addNotSortedErrorInRulePart();			
			
			//removes the internal log unless displayLog is "true"
			if(!element.getAttribute("displayLog").equals("true")) {
				// This lookup depends on the map rebuilt by resetId just above. Without an
				// "internalLog" element it returns null, and the removal throws into the catch
				// below after the rules are already inserted.
				Element log = getElementById("internalLog");
				
				log.getParentNode().removeChild(log);
			}
			
		} catch (Exception e) {
			// Any failure here, including an unreadable rules file, is only printed, and the
			// result keeps whatever was added before it.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Adds a copy of the "application" element, without its children and with
	 * the id "0", under the rules element (id "1").
	 */
	private void addNotSortedErrorInRulePart(){
		// Both lookups use the id map and ignore case. "1" is the rules element renumbered in
		// addRules.
		Element elementToClone = getElementById("application");
		Element parentOfNewElement  = getElementById("1");
		
		if ( elementToClone!=null && parentOfNewElement != null ){
			
			// A shallow clone copies the attributes but no children. Its id is changed to "0"
			// before addId, so it is mapped under "0" while the original stays under
			// "application".
			Element newElement = (Element) elementToClone.cloneNode(false);
			newElement.setAttribute(IDTDConstants.ID, "0");
			parentOfNewElement.appendChild(newElement);
			addId(newElement);
			
		}
	}
	
	/**
	 * sets up the id map
	 */
	public void resetId(){
		// Dropping the map forces initIdMap to rescan the whole document. This is needed after ids
		// are changed in bulk, as addRuleId does.
		idMap=null;
		initIdMap();
	}	

	/**
	 * Moves the id of the input element and of each of its descendant elements into
	 * a 'ruleId' attribute and sets a new sequential id
	 * @param element the element from which a rule ruleId is set up
	 * @param id count of the ruleId
	 * @return the next free id
	 */
	private int addRuleId(Element element, int id){
		
		// sets the rule id into the 'rule id'; attribute
		//  and transfert actual id into ruleid attribute
		element.setAttribute(RULE_RULEID_ATTRIBUTE, element
				.getAttribute(IDTDConstants.ID));

		// increments the current identifier and sets an 'id' attribute to the
		// rule id
		element.setAttribute(IDTDConstants.ID, Integer.toString(id));
		// Ids are given depth-first in document order. For example, the root gets 1, its first
		// child 2, that child's first child 3, and the root's second child 4. An element without
		// an id gets an empty ruleId.
		id++;			
		
		// analyses all the children element of the element to be processed
		for (Node child = element.getFirstChild(); child != null; child = child
				.getNextSibling()) {

			if (child instanceof Element) {
				// considers the node if it's an element node
				id=addRuleId((Element) child, id);
			}
		}		
		return id;		
	}
	
	/**
	 * sets up an element into the idMaph
	 * @param child
	 */
	public void addId(Element child){
		// Builds the full map first if needed, so one added entry never stands in for the whole
		// document.
		initIdMap();
		if(child instanceof Element) {
			String id = child.getAttribute(IDTDConstants.ID);
			
			// Elements with no id are not mapped. Keys are upper-cased, so ids that differ only by
			// case replace each other.
			if(id.length()!=0)
				idMap.put(id.toUpperCase(), child);
		}		
	}

	/**
	 * Builds the map of the document elements by upper-cased id, if not already built
	 */
	private void initIdMap () {
		
		// The map is built only once. Later id changes are seen only through resetId or addId.
		if (idMap == null) {
			
			// initializes the map containing the elements of the document
			idMap = new HashMap();
			Node element = null;
			
			String id;
			NodeList nodeList = null;
			
			if(document == null) {
				// With no document the map stays empty, so every getElementById returns null.
				System.out.println("Document is null. Can not InitIdMap");
			}else{
			
				nodeList = document.getElementsByTagName("*");
	
				int nodeCount = nodeList.getLength();
				
				// Walks from the last element to the first. With duplicate ids (ignoring case),
				// the element earliest in document order is stored last and wins.
				while (nodeCount != 0){
					
					nodeCount--;
					
					element = nodeList.item(nodeCount);
					
					if(element instanceof Element) {
						id = ((Element)element).getAttribute(IDTDConstants.ID);
						
						if(id.length()!=0)
							idMap.put(id.toUpperCase(), element);
					}
				}
			}
		}
	}	
	
	/**
	 * @see org.w3c.dom.Document#getDocumentElement()
	 */
	public Element getDocumentElement () {
		
		return document.getDocumentElement();
	}	


	/**
	 * @see org.w3c.dom.Document#createElement(java.lang.String)
	 */
	public Element createElement (String tagName)
	throws DOMException {
		return document.createElement(tagName);
	}

	/**
	 * @see org.w3c.dom.Document#importNode(org.w3c.dom.Node, boolean)
	 */
	public Node importNode(Node importedNode, boolean deep)
	throws DOMException {
		return document.importNode(importedNode, deep);
	}	

	/**
	 * Returns the element with the given id, ignoring case
	 */
	public Element getElementById(String elementId) {
		initIdMap();
		Element result = null;
		if (elementId != null) {
			result = (Element) idMap.get(elementId.toUpperCase());
		}
		return result;
	}	
	
	public Document getOwnerDocument(){
		return document;
	}
	
	/**
	 * Removes the rules element if there is,  
	 *   the parameter displayRules with value "false"	 
	 */
	public void removeRulesIfRequired(){
		// If there is no element "1", the NullPointerException is swallowed below and nothing is
		// removed.
		try{
			Element rules = getElementById("1");
			//if the value of display rules is "false"
			if (rules.getAttribute("displayRules").equals("false")){
				
				Element parent =(Element) rules.getParentNode() ;
				parent.removeChild(rules);
			}
		}catch(Exception e){
			
		}
	}
	
	
	public void createCsvFile(IFile destinationFile){
		
		IPath path;
		try {
			path = destinationFile.getLocation();
			// For example, .../out.gqre becomes .../out.csv, next to the destination file.
			path = path.removeFileExtension().addFileExtension("csv");
			IFile csvFile =ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
			CsvDocumentWriter.write(csvFile,document, null,true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		
	}
	
	private class ErrorCounter {
		int fatal=0;
		int error=0;
		int warning=0;
		int info=0;
		int count=0;
		
		void addChildCounter(ErrorCounter childCounter){
			fatal+=childCounter.fatal;
			error+=childCounter.error;
			warning+=childCounter.warning;
			info+=childCounter.info;
			count+=childCounter.count;
			
		}
	}
	
	/**
	 * The monitor total is always 2*10 = 20 units, whatever the document size, while one unit is
	 * reported per counted message.
	 */
	private int errorCount=10;
	
	
	public void setErrorCount(IProgressMonitor monitor){
		
		monitor.subTask(Messages.getString("GlipsQualimeterThread.Phase_4___mise__u00E0_jour_du_fichier_r_u00E9sultat._197"));
		monitor.beginTask(null, 2*errorCount);
		
		//Get the document element as element.
		Element element=document.getDocumentElement();
		//instantiate a new "counter" 
		ErrorCounter counter=new ErrorCounter();
		//start to count
		setErrorCount(element, counter,monitor);
		
	}
	
	
	/**
	 * Elements named error, warning, info or fatal are counted as messages. Every other element is
	 * recursed into, and it and the root receive the count attributes.
	 */
	private void setErrorCount(Element element,ErrorCounter counter,IProgressMonitor monitor){		
		
		
		//get the "count" attribute value, 0 if it doesn't exist
		String count=element.getAttribute("count");
		if(count.length()==0){
			
			count="0";
			
		}
		// The element's own "count" is the starting value, and the children's counts are added
		// below. A non-numeric value throws NumberFormatException.
		counter.count=Integer.parseInt(count);
		
		//Take the first child node of the element.
		Node child=element.getFirstChild();
		
		while(child!=null){
			
			//if the child is an element
			if(child instanceof Element){					
				
				if(child.getNodeName().equals("error") ){					
					counter.error++;	
					monitor.worked(1);
				}
				else if(child.getNodeName().equals("warning") ){
					counter.warning++;
					monitor.worked(1);
				}else if(child.getNodeName().equals("info") ){
					counter.info++;	
					monitor.worked(1);
				}else if(child.getNodeName().equals("fatal") ){
					counter.fatal++;	
					monitor.worked(1);
				}else{									
					
					ErrorCounter childErrorCounter=new ErrorCounter();					
					setErrorCount((Element)child, childErrorCounter,monitor);				
					// The child's totals are final before they are added. For example, a child
					// with 2 errors and count 3 adds 2 and 3 here.
					counter.addChildCounter(childErrorCounter);
					
				}
			}	
			child=child.getNextSibling();
			// Cancelling stops the scan at this level. The partial totals are still written below.
			if(monitor.isCanceled()){
				child=null;
			}
		}
		
		String fatalCount=Integer.toString(counter.fatal);

		//set the error counts
		element.setAttribute("errorCount", Integer.toString(counter.error));
		//the fatalCount becomes the uncorrectedErrorCount
		element.setAttribute("fatalCount", fatalCount);
		// uncorrectedErrorCount always equals fatalCount.
		element.setAttribute("uncorrectedErrorCount", fatalCount);
		element.setAttribute("warningCount", Integer.toString(counter.warning));
		element.setAttribute("infoCount", Integer.toString(counter.info));
		// The stored count now includes the descendants, so a second pass over the same document
		// would add them again. Run this once per document.
		element.setAttribute("count", Integer.toString(counter.count));
	}

}
