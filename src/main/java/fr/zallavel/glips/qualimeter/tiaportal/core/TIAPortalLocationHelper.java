package fr.zallavel.glips.qualimeter.tiaportal.core;

import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;
import fr.zallavel.glips.qualimeter.core.LocationHelper;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A single shared instance is created when the class loads. It holds no state of its own.
 */
public class TIAPortalLocationHelper implements LocationHelper {

	// Singleton Object
	private static final LocationHelper instance;

	// Creation of the object
	static {
		instance = new TIAPortalLocationHelper();
	}

	/**
	 * @return the Singleton object of the location helper.
	 */
	public static LocationHelper getInstance() {
		return instance;
	}

	/**
	 * This method is used to remove the trailing address from the object id
	 */
	private String removeAddress(String name) {
		if (name != null) {
			System.out.println(name);
			System.out.println("=> "
					+ name.replaceAll(" \\([^\\)]+\\)$", ""));
			// Removes one trailing " (...)" group that has no ')' inside it. For example, "Main
			// (FB12)" becomes "Main" and "A (x) (y)" becomes "A (x)". A null name is returned as
			// null.
			return name.replaceAll(" \\([^\\)]+\\)$", "");
		}

		return name;
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper
	 *      #getResultIdFromLocation(fr.zallavel.glips.qualimeter.core.
	 *      GlipsQualimeterResultDocument,
	 *      org.w3c.dom.Element, java.util.Map)
	 */
	public String getResultIdFromLocation(GlipsQualimeterResultDocument document, Element rule,
			Map tokens) {

		// the returned id
		String returnedId = null;

		// gets the value of the FUNCTION token
		String value = removeAddress((String) tokens.get("FUNCTION"));
		// FUNCTION is filled from LOCATION in getSpecificAttributes.
		returnedId = value;

		return returnedId;
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper
	 *      #getResultIdFromFullName(fr.zallavel.glips.qualimeter.core.
	 *      GlipsQualimeterResultDocument,
	 *      org.w3c.dom.Element, java.util.Map)
	 */
	public String getResultIdFromFullName(GlipsQualimeterResultDocument document, Element rule,
			Map tokens) {

		// the returned id
		String returnedId = null;

		// This lookup always gives null.
		return returnedId;
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper
	 *      #getResultIdFromVariable(fr.zallavel.glips.qualimeter.core.
	 *      GlipsQualimeterResultDocument,
	 *      org.w3c.dom.Element, java.util.Map)
	 */
	public String getResultIdFromVariable(GlipsQualimeterResultDocument document, Element rule,
			Map tokens) {

		// gets the value of the VARIABLE token
		return (String) tokens.get("VARIABLE");
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper
	 *      #getSpecificAttributes(java.util.Map)
	 */
	public Map getSpecificAttributes(Map tokens) {
		// add a FUNCTION token
		tokens.put("FUNCTION", (String) tokens.get("LOCATION"));

		// add a offset token
		if ((String) tokens.get("NETWORK") == null) {
			// OFFSET is never null: when NETWORK is absent it is set to an empty string.
			tokens.put("OFFSET", "");
		} else {
			tokens.put("OFFSET", (String) tokens.get("NETWORK"));
		}

		// The given map is changed in place and that same map is returned.
		return tokens;
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper
	 *      #getResultIdForVariableCreation(fr.zallavel.glips.qualimeter.core.
	 *      GlipsQualimeterResultDocument,
	 *      org.w3c.dom.Element, java.util.Map)
	 */
	public Node getResultIdForVariableCreation(GlipsQualimeterResultDocument document, Element rule,
			Map tokens) {

		// the returned id
		Node returnedId = document.getElementById("variables");

		// New variables always go under the element with id "variables". The result is null if the
		// document has no such element.
		return returnedId;
	}
}
