/*
 * Compares the module tree declared in a rule document with the PROG elements of a parsed FEF
 * document, and appends error elements under the rule's first fefStructureCheck element. Each
 * enabled childModule needs a PROG with the same name, ignoring case, whose parent carries the
 * name of the module's parent; a match marks both with checked="true". A second pass then reports
 * each PROG without that mark. The marks are written into the FEF document itself, so they stay on
 * it after the check.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CheckApplicationStructure {

	Document gqre;

	Document fefDocument;

	IFile fefFile;

	public CheckApplicationStructure(Document gqre, Document fefDocument,
			IFile fefFile) {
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

	/**
	 * Parses the file only when no FEF document was passed to the constructor.
	 */
	private Document getFEFDocument(IFile fefFile) {
		FEF fef = new FEF(fefFile);
		return fef.getDocument();
	}

	/**
	 * Walks up through element ancestors, so a node is disabled if it or any ancestor has
	 * enabled="false". An absent attribute reads as an empty string and counts as enabled.
	 */
	boolean isEnabled(Element node) {
		if (node.getAttribute("enabled").equals("false"))
			return false;
		else if (node.getParentNode() instanceof Element)
			return isEnabled((Element) node.getParentNode());
		else
			return true;
	}

	// Check for one Module if it respect the application structure
	void checkProcPresence(Element node, String moduleQME, String moduleDataID,
			NodeList procList) {
		// The first matching PROG ends the search. A parent that is not an Element raises a cast
		// exception, which is caught, and the next PROG is tried.
		for (int proc_index = 0; proc_index < procList.getLength(); proc_index++) {
			try {
				Element procNode = (Element) procList.item(proc_index);
				if (procNode.getAttribute("NAME")
						.equalsIgnoreCase(moduleQME)) {
					Element parentNode = (Element) procNode.getParentNode();
					if (parentNode.getAttribute("NAME").equalsIgnoreCase(
							moduleDataID)) {
						procNode.setAttribute("checked", "true");
						parentNode.setAttribute("checked", "true");
						return;
					}
				}
			} catch (Exception e) {
			}
		}

		// Reached only when no PROG matched. For example, module M1 expected in APP gives "Le
		// module M1 n'est pas dans le module APP."
		Document doc = node.getOwnerDocument();

		Element errorNode = doc.createElement("error");
		node.appendChild(errorNode);
		errorNode.setAttribute("name", "Le module " + moduleQME
				+ " n'est pas dans le module " + moduleDataID + ".");

	}

	public void checkApplicationStructure() {

		NodeList fefStructNodes = gqre
				.getElementsByTagName("fefStructureCheck");
		// Only the first fefStructureCheck element is used; with none there is nothing to check.
		if (fefStructNodes == null || fefStructNodes.getLength() < 1)
			return;

		Element node = (Element) fefStructNodes.item(0);

		if (isEnabled(node) == false) {
			return;
		}

		if (fefDocument == null)
			fefDocument = getFEFDocument(fefFile);

		NodeList modulesQME = gqre.getElementsByTagName("childModule");
		NodeList procList = fefDocument.getElementsByTagName("PROG");

		int counter = 0;

		/*
		 * For each module in qme, check for it presence in the data
		 */
		for (counter = 0; counter < modulesQME.getLength(); counter++) {

			Element currentModQME = (Element) modulesQME.item(counter);
			if (isEnabled(currentModQME) == false)
				continue;

			Element currentModQmeParent = (Element) currentModQME
					.getParentNode();

			// The expected container name is the name attribute of the QME module's parent
			// element.
			checkProcPresence(node, currentModQME.getAttribute("name"),
					currentModQmeParent.getAttribute("name"), procList);

		}

		/*
		 * check if there is some module in data that is not defined in qme
		 */
		for (counter = 0; counter < procList.getLength(); counter++) {

			Element currentModDATA = (Element) procList.item(counter);
			// This pass must run after the first loop, because it relies on the checked marks that
			// loop sets.
			if (!currentModDATA.getAttribute("checked")
					.equalsIgnoreCase("true")) {
				Document doc = node.getOwnerDocument();

				Element errorNode = doc.createElement("error");
				node.appendChild(errorNode);
				errorNode.setAttribute("name", "Le module "
						+ currentModDATA.getAttribute("NAME")
						+ " n'a pas \u00e9t\u00e9 trouv\u00e9 dans le programme.");

			}
		}

	}

}
