package fr.zallavel.glips.qualimeter.tiaportal.core;

import fr.zallavel.glips.qualimeter.core.AbstractResultBuilder;
import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;
import fr.zallavel.glips.qualimeter.core.LocationHelper;
import fr.zallavel.glips.qualimeter.tiaportal.TIAPortalQualPlugin;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is used to build the XML result
 *
 */

public class ResultBuilder extends AbstractResultBuilder {

	/**
	 * Token key of the element type
	 */
	private static final String TYPE = "TYPE";

	/**
	 * Token key of the element name
	 */
	private static final String NAME = "NAME";

	/**
	 * Token key of the element address
	 */
	private static final String ADDRESS = "ADDRESS";

	/**
	 * Constructor
	 * 
	 * @param rulesFile
	 * @param encoding
	 * @param sourceFile
	 * @param resultFile
	 */
	public ResultBuilder(IFile rulesFile, String encoding, IFile sourceFile,
			IFile resultFile) {
		super(rulesFile, encoding, sourceFile, resultFile);
	}

	/**
	 * Permet d'ajouter un element du resultat
	 * 
	 * @param line
	 *            String
	 * @param document
	 *            GlipsQualimeterResultDocument
	 */
	private void addTiaportalElement(String line,
			GlipsQualimeterResultDocument document) {
		// marque le debut de chaque attribut "; cle=" par un separateur
		line = line.replaceAll("; ([a-zC]*)=", ";;\u00A7 $1=");
		// Only "; " followed by lowercase letters (or 'C') and '=' starts a new attribute, so
		// other semicolons stay in the value. For example, "type=FB; name=A;B" splits into
		// "type=FB" and " name=A;B".
		String array[] = line.split(";;\u00A7");
		Element tiaElementNode;

		// variables qui contiendront les informations recuperees
		String type,
		name,
		address,
		tiaElementName;

		HashMap<String, String> tokens = new HashMap<String, String>();

		int i;
		int j = -1;

		// rempli les variables avec les bonnes valeurs
		for (i = 0; i < array.length; i++) {
			j = array[i].indexOf("=");
			if (j != -1) {
				// The split is at the first '=', so a value may itself contain '='. Keys are
				// upper-cased to match TYPE, NAME and ADDRESS, and a repeated key keeps its last
				// value.
				String key = array[i].substring(0, j).trim().toUpperCase();
				String value = array[i].substring(j + 1, array[i].length())
						.trim();

				tokens.put(key, value);
			}
		}

		type = tokens.get(TYPE);
		name = tokens.get(NAME);
		address = tokens.get(ADDRESS);

		// A line without both a type and a name adds nothing.
		if (type == null || name == null) {
			return;
		}

		// ajoute un element si il n'existe pas
		if (address != null) {
			// For example, type "FB", address "12" and name "Main" give "FB12 Main". Without an
			// address the result is "FB Main" and the address attribute is empty.
			tiaElementName = type + address + " " + name;
		} else {
			address = "";
			tiaElementName = type + " " + name;
		}

		// Nothing is added when the document has no element with id "code".
		Element tiaElementsRoot = document.getElementById("code");

		if (tiaElementsRoot != null) {
			Node child = tiaElementsRoot.getFirstChild();
			Node toInsert;

			// recherche du bon placement de l'element
			boolean finded = false;
			boolean add = true;

			// Children of "code" are kept in compareAddress order. The walk stops at the first
			// greater element, at the first non-element node, or at the end. An equal element
			// cancels the insert.
			while (!finded) {
				if (child != null) {
					if (child instanceof Element) {
						int compareResult = compareAddress(((Element) child)
								.getAttribute("name"), ((Element) child)
								.getAttribute("type"), ((Element) child)
								.getAttribute("address"), tiaElementName, type,
								address);

						if (compareResult > 0) { // compareElementName >
							finded = true;
						} else if (compareResult < 0) { // compareElementName <
							child = child.getNextSibling();
						} else { // compareElementName =
							finded = true;
							add = false;
						}
					} else {
						finded = true;
					}
				} else {
					// si child = null
					finded = true;
				}
			}

			if (add) {
				// creation du nouvel element
				tiaElementNode = document.createElement("tiaObject");
				tiaElementNode.setAttribute("id", name.toUpperCase());
				tiaElementNode.setAttribute("name", tiaElementName);
				tiaElementNode.setAttribute("type", type);
				tiaElementNode.setAttribute("address", address);

				// The id is the upper-cased name alone, so a second object with the same name but
				// another type or address is not added.
				if (document.getElementById(tiaElementNode.getAttribute("id")) == null) {
					toInsert = tiaElementNode;

					if (child != null) {
						tiaElementsRoot.insertBefore(toInsert, child);
					} else {
						tiaElementsRoot.appendChild(toInsert);
					}

					// Registers the id so that later getElementById calls, including the check
					// above, find this element.
					document.addId(tiaElementNode);
				}
			}
		}
	}

	/**
	 * Permet de comparer l'adresse de deux element
	 * 
	 * @param name1
	 *            String
	 * @param type1
	 *            String
	 * @param address1
	 *            String
	 * @param name2
	 *            String
	 * @param type2
	 *            String
	 * @param address2
	 *            String
	 * @return int (0 elements equivalents meme adresse, - element1 < element2 et
	 *         + element1 > element2 )
	 */
	private int compareAddress(String name1, String type1, String address1,
			String name2, String type2, String address2) {
		// The order is type (ignoring case), then address length, then address text, then name.
		// Comparing lengths first puts "9" before "10", so "FB9" sorts ahead of "FB10".
		int returnValue = 0;
		int typecompare = type1.compareToIgnoreCase(type2);
		int addresscompare = address1.compareToIgnoreCase(address2);

		if (typecompare == 0) {
			// meme type
			if (address1.length() != address2.length()) {
				if (address1.length() < address2.length()) {
					returnValue = -1;
				} else {
					returnValue = 1;
				}
			} else {
				// meme nombre de digits

				if (addresscompare == 0) {
					// meme adresse
					returnValue = name1.compareToIgnoreCase(name2);
				} else if (addresscompare < 0) {
					// address1 precede address2
					returnValue = -1;
				} else {
					returnValue = 1;
				}
			}

		} else if (typecompare < 0) {
			// type1 precede type2
			returnValue = -1;
		} else {
			// type2 precede type1
			returnValue = 1;
		}

		return returnValue;
	}

	@Override
	protected Bundle getBundle() {
		return TIAPortalQualPlugin.getDefault().getBundle();
	}

	@Override
	protected LocationHelper getLocationHelper() {
		return TIAPortalLocationHelper.getInstance();
	}

	@Override
	protected boolean addPLCElement(String line) {
		// Only lines starting exactly with lowercase "type=" are parsed. Any other line returns
		// false.
		if (line.startsWith("type=")) {
			addTiaportalElement(line, document);
			return true;
		}

		return false;
	}

	/**
	 * @see fr.zallavel.glips.core.IGlipsStreamListener#start(
	 *      org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void start(IProgressMonitor monitor) {
	}
}
