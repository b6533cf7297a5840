package fr.zallavel.glips.qualimeter.editor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * builder for GQR files validity check
 */
@Deprecated
public class ModuleVerificationBuilder implements IObjectActionDelegate {

	private IWorkbenchPart workbenchPart;
	private IStructuredSelection selection;
	private IFile gqrFile;

	private Document document;

	private final static String MODULESROOT = "modulesRoot";
	private final static String MODULE = "module";
	private final static String ID = "id";

	private Map<String, Element> idMap = new HashMap<String, Element>();

	/**
	 * gets the DOM document of the GQR file
	 * 
	 * @return the DOM document
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws CoreException
	 */
	private Document getDocument() throws SAXException, IOException,
			ParserConfigurationException, CoreException {
		// both external entity features are turned off before the builder is made, so parsing
		// never loads general or parameter entities from outside the file.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// external entities are not resolved
		factory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);
		// gqrFile is set by selectionChanged, which must be called before run.
		Document document = factory.newDocumentBuilder().parse(
				gqrFile.getContents());
		return document;
	}

	/**
	 * gets the module root of the GQR file
	 * 
	 * @param document
	 *            the DOM document of the GQR file
	 * @return GQR module root node
	 */
	private Node getModulesRoot(Document document) {

		Node result = null;

		// main document element
		Node currentNode = document.getDocumentElement();

		// searching at first level for the modules root
		currentNode = currentNode.getFirstChild();
		// only direct children of the document element are searched; the first element named
		// modulesRoot wins and null is returned when there is none.
		while (currentNode != null) {

			if (currentNode instanceof Element) {
				if (currentNode.getNodeName().equals(MODULESROOT)) {
					result = currentNode;
					// clearing currentNode ends the loop; the check below keeps getNextSibling
					// from being called on null.
					currentNode = null;
				}
			}

			if (currentNode != null) {
				currentNode = currentNode.getNextSibling();
			}
		}

		return result;
	}

	/*
	 * add the nodes having id attribute to the id map passed as parameter
	 */
	private void addIds(Node node, Map<String, Element> idMap) {

		// children are handled before the node itself, so with duplicate ids an ancestor
		// overwrites its descendants and a later sibling an earlier one.
		Node currentNode = node.getFirstChild();

		while (currentNode != null) {

			// looking for other elements under the current one
			addIds(currentNode, idMap);

			currentNode = currentNode.getNextSibling();
		}

		/*
		 * adding the node's id if the node is an element that has an id
		 * attribute
		 */
		if (node instanceof Element) {

			Element element = (Element) node;
			String id = element.getAttribute(ID);

			// getAttribute returns an empty string for a missing attribute, so elements without an
			// id are skipped.
			if (id.length() != 0) {
				// adding the element
				idMap.put(id, element);
			}
		}
	}

	/*
	 * gets the map of the ids of nodes of the GQR file
	 */
	private Map<String, Element> getIdMap(Document document) {

		Map<String, Element> idMap = new HashMap<String, Element>();
		addIds(document.getDocumentElement(), idMap);
		return idMap;
	}

	/*
	 * add the modules nodes present below the current node passed as parameter
	 */
	private void addModules(Node node, List<Element> list) {

		// modules nested inside modules are collected too, inner ones before their enclosing
		// module.
		Node currentNode = node.getFirstChild();

		while (currentNode != null) {

			// looking for other elements under the current one
			addModules(currentNode, list);

			currentNode = currentNode.getNextSibling();
		}

		/*
		 * adding the node if the node is a module
		 */
		if (node instanceof Element && node.getNodeName().equals(MODULE)) {

			// adding the element
			list.add((Element) node);
		}
	}

	/**
	 * gets the list of the modules of the GQR file
	 * 
	 * @param document
	 *            the DOM document of the GQR file
	 * @return the module elements
	 */
	private List<Element> getModules(Document document) {

		List<Element> result = new ArrayList<Element>();
		Node modulesRoot = getModulesRoot(document);

		// searching in the modules root only if it has been found
		if (modulesRoot != null) {

			addModules(modulesRoot, result);
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IActionDelegate#setActivePart(org.eclipse.jface.action
	 * .IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		workbenchPart = targetPart;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {

		// when parsing fails the stack trace is printed and document and idMap keep their previous
		// values.
		try {
			// getting the document of the GQR file
			document = getDocument();

			// getting the modules of the GQR file
			getModules(document);

			// building the id map
			idMap = getIdMap(document);

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action
	 * .IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {

		gqrFile = null;
		this.selection = (IStructuredSelection) selection;

		// only the first selected element is used, and it must be an IFile or the cast throws.
		gqrFile = (IFile) this.selection.getFirstElement();
	}
}
