/*
 * Copies the structure of a Unity project into the result document. The constructor picks the file
 * to read: the selected file when its extension is XEF in any letter case, otherwise the XEF
 * produced from the ZEF archive. createUnityStructureInResultFile parses that file and fills the
 * document in a fixed order: the project name, DDT and DFB types, the sections of each task, then
 * variables. Types must come first because the VariableSorter sorts each variable's type using the
 * DDT and DFB names recorded earlier. Every element is created through add, which also registers
 * it with the result document.
 */
package fr.zallavel.glips.qualimeter.unity.core;

import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Une classe qui ajoute au document de resultat la structure d'un projet unity (.xef) : types
 * DDT et DFB, sections par tache, variables par sorte de type.
 * 
 */
public class XEF implements XEFDTD {

	/** les dossiers de variables du modele de resultat, sans le prefixe */
	private static final String[] VARIABLE_FOLDERS = { "variables_elementaires",
			"variables_derivees", "variables_derivees_e_s", "instances_fb_derive" };

	/** les noms des elements de variable de chaque dossier, EFB pour les autres */
	private static final String[] VARIABLE_ELEMENTS = { "EDT", "DDT", "IODDT", "instanceDFB" };

	/** le document de resultat */
	private GlipsQualimeterResultDocument document;

	/** le fichier xef lu */
	private IFile xefFile;

	/** le classement des variables par type */
	private VariableSorter sorter = new VariableSorter();

	/**
	 * Constructeur de la classe
	 * 
	 * @param document
	 *            le document de resultat
	 * @param rulesFile
	 *            le fichier de regles
	 * @param sourceFile
	 *            le fichier xef ou zef selectionne
	 * @param xefFromZefFile
	 *            le fichier xef genere a partir de l'archive zef (lu pour un zef)
	 */
	public XEF(GlipsQualimeterResultDocument document, IFile rulesFile, IFile sourceFile,
			IFile xefFromZefFile) {
		this.document = document;
		xefFile = "XEF".equalsIgnoreCase(sourceFile.getFileExtension()) ? sourceFile : xefFromZefFile; //$NON-NLS-1$
	}

	/**
	 * Ajoute la structure du projet unity au document de resultat.
	 * 
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws CoreException
	 */
	public void createUnityStructureInResultFile() throws SAXException, IOException,
			ParserConfigurationException, CoreException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turning off both kinds of external entity stops the parser from loading entity content
		// from outside the project file.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		Document xef = factory.newDocumentBuilder().parse(xefFile.getContents());

		//nom du projet
		NodeList headers = xef.getElementsByTagName(CONTENTHEADER);
		// Without a contentHeader the application element's name is left untouched; with one, the
		// result document must already hold an element of id "application".
		if (headers.getLength() != 0) {
			document.getElementById("application").setAttribute(NAME, //$NON-NLS-1$
					((Element) headers.item(0)).getAttribute(NAME));
		}

		//types derives
		NodeList ddts = xef.getElementsByTagName(DDTSOURCE);
		for (int index = 0; index < ddts.getLength(); index++) {
			String name = ((Element) ddts.item(index)).getAttribute(DDTNAME);
			// Recording the name before any variable is read lets the sorter recognise variables
			// of this type later.
			sorter.addDDT(name);
			add(document.getElementById("types_ddt_derives"), DDTSOURCE, name, null); //$NON-NLS-1$
		}

		//types fb derives, d'id dfb.<type>, et leurs sections
		NodeList dfbs = xef.getElementsByTagName(FBSOURCE);
		for (int index = 0; index < dfbs.getLength(); index++) {
			String name = ((Element) dfbs.item(index)).getAttribute(NAMEOFFBTYPE);
			sorter.addDFB(name);
			// The id is lower-cased, so a type named "Motor" gets the id "dfb.motor".
			Element type = add(document.getElementById("types_fb_derives"), FBSOURCE, name, //$NON-NLS-1$
					("dfb." + name).toLowerCase()); //$NON-NLS-1$
			// getElementsByTagName searches the whole subtree, so FBProgram elements nested deeper
			// inside this FBSource are included as well.
			NodeList sections = ((Element) dfbs.item(index)).getElementsByTagName(FBPROGRAM);
			for (int section = 0; section < sections.getLength(); section++) {
				String sectionName = ((Element) sections.item(section)).getAttribute(NAME);
				// Each section element is named after the first element child of its FBProgram,
				// e.g. STSource, or "folder" when there is none.
				add(type, getSourceName(sections.item(section).getFirstChild()), sectionName, null);
			}
		}

		//sections : l'id <tache>.<section> commence par l'id du dossier de la tache
		UnityLocationHelper helper = (UnityLocationHelper) UnityLocationHelper.getInstance();
		NodeList programs = xef.getElementsByTagName(IDENTPROGRAM);
		for (int index = 0; index < programs.getLength(); index++) {
			Element identProgram = (Element) programs.item(index);
			String id = helper.getResultId(identProgram);
			// An empty id skips the section. A non-empty id must contain a dot, since an id "T.S"
			// is added under the element of id "T". The element name comes from the first element
			// following identProgram among its siblings.
			if (id.length() != 0) {
				add(document.getElementById(id.substring(0, id.indexOf('.'))),
						getSourceName(identProgram.getNextSibling()), identProgram.getAttribute(NAME), id);
			}
		}

		//variables, d'id VARIABLE.<nom> comme UnityLocationHelper les cherche, classees par type
		NodeList blocks = xef.getElementsByTagName(DATABLOCK);
		for (int index = 0; index < blocks.getLength(); index++) {
			// Only direct children of each dataBlock named "variables" are taken; nested elements
			// of that name are not.
			for (Node node = blocks.item(index).getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeName().equals(VARIABLES)) {
					String name = ((Element) node).getAttribute(NAME);
					String type = ((Element) node).getAttribute(TYPENAME);
					String folderId = sorter.getVariablesResultFileId(type);
					// Each variable gets the id "VARIABLE." plus its name and a type attribute;
					// the chained call works because add returns the new element.
					add(document.getElementById(folderId), getVariableElementName(folderId), name, "VARIABLE." + name) //$NON-NLS-1$
							.setAttribute("type", type); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Ajoute un element au document de resultat.
	 * 
	 * @return l'element ajoute
	 */
	private Element add(Element parent, String elementName, String name, String id) {
		Element element = document.createElement(elementName);
		element.setAttribute(NAME, name);
		// A null id adds no id attribute, as for DDTs and DFB sections.
		if (id != null) {
			element.setAttribute("id", id); //$NON-NLS-1$
		}
		parent.appendChild(element);
		// Every new element is registered with the result document through addId, including those
		// without an id attribute.
		document.addId(element);
		return element;
	}

	/**
	 * @param node
	 *            le premier noeud a partir duquel chercher
	 * @return le nom du premier element a partir de node (STSource, LDSource...), "folder" sinon
	 */
	private static String getSourceName(Node node) {
		// Text, comments and other non-element nodes are skipped; a null start, or siblings with
		// no element, give "folder".
		while (node != null && !(node instanceof Element)) {
			node = node.getNextSibling();
		}
		return node == null ? "folder" : node.getNodeName(); //$NON-NLS-1$
	}

	/**
	 * @param folderId
	 *            l'id du dossier de variables
	 * @return le nom des elements de variable de ce dossier
	 */
	private static String getVariableElementName(String folderId) {
		// With no dot, indexOf gives -1 and the whole id is used. An id "p.variables_derivees"
		// gives "variables_derivees" and so "DDT".
		String folder = folderId.substring(folderId.indexOf('.') + 1);
		// The two arrays are matched by index, so they must keep the same length and order; any
		// folder not listed gets "EFB".
		for (int index = 0; index < VARIABLE_FOLDERS.length; index++) {
			if (VARIABLE_FOLDERS[index].equals(folder)) {
				return VARIABLE_ELEMENTS[index];
			}
		}
		return "EFB"; //$NON-NLS-1$
	}
}
