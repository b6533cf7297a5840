/*
 * Turns the tokens parsed for one Step7 result into ids in the qualimeter result document through
 * one shared instance. getSpecificAttributes copies LOCATION into FUNCTION and NETWORK into
 * OFFSET, using an empty OFFSET when there is no network. getResultIdFromLocation reads FUNCTION
 * and strips a trailing parenthesised suffix. Variables are identified by the VARIABLE token and
 * created under the element with id "variables".
 */
package fr.zallavel.glips.qualimeter.step7.core;

import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;
import fr.zallavel.glips.qualimeter.core.LocationHelper;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Used while searching for the id of nodes.
 *
 *
 */
public class Step7LocationHelper implements LocationHelper {

	private static final LocationHelper instance = new Step7LocationHelper();

	/**
	 * Gives the unique instance of this class
	 *
	 * @return the instance of this singleton class
	 */
	public static LocationHelper getInstance() {
		return instance;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdFromLocation(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument,
	 * org.w3c.dom.Element, java.util.Map)
	 */
	public String getResultIdFromLocation(final GlipsQualimeterResultDocument document, final Element rule, final Map tokens) {
		// A missing FUNCTION token gives a null id.
		return removeAddress((String)tokens.get("FUNCTION"));
	}

	private String removeAddress(String name) {
		if (name != null) {
			System.out.println(name);
			System.out.println("=> "+name.replaceAll(" \\([^\\)]+\\)$", ""));
			// Only a final group preceded by a space and holding no closing parenthesis is
			// removed, e.g. "Motor (FC12)" becomes "Motor", while "Motor(FC12)" stays unchanged.
			return name.replaceAll(" \\([^\\)]+\\)$", "");
		} else {
			return name;
		}
	}
	
	public String getResultIdFromFullName(final GlipsQualimeterResultDocument document, final Element rule, final Map tokens) {
		// Lookups by full name always give null for Step7.
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdFromVariable(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument,
	 * org.w3c.dom.Element, java.util.Map)
	 */
	public String getResultIdFromVariable(final GlipsQualimeterResultDocument document, final Element rule, final Map tokens) {
		return (String)tokens.get("VARIABLE");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getSpecificAttributes(java.util.Map)
	 */
	public Map getSpecificAttributes(final Map tokens) {
		// The map passed in is changed in place and returned, so callers see the new keys in their
		// own map.
		tokens.put("FUNCTION", (String) tokens.get("LOCATION"));
		if (tokens.get("NETWORK") == null) {
			tokens.put("OFFSET", "");
		} else {
			tokens.put("OFFSET", (String) tokens.get("NETWORK"));
		}
		return tokens;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdForVariableCreation(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument,
	 * org.w3c.dom.Element, java.util.Map)
	 */
	public Node getResultIdForVariableCreation(final GlipsQualimeterResultDocument document, final Element rule, final Map tokens) {
		// Every variable node is created under this one element, whatever the rule or tokens.
		return document.getElementById("variables");
	}
}
