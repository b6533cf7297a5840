package fr.zallavel.glips.qualimeter.core;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Singleton Location Helper that resolves no result id.
 * 
 *
 */
public class NullLocationHelper implements LocationHelper {

	
	/**
	 * Created once at class load. It holds no state, so one instance serves every caller.
	 */
	private static final LocationHelper instance = new NullLocationHelper();

	/**
	 * this permits to get the shared instance
	 * 
	 * @return LocationHelper the shared instance
	 */
	public static LocationHelper getInstance() {
		return instance;
	}	
	
	
	
	/**
	 * @see LocationHelper
	 */
	public String getResultIdFromLocation(
			GlipsQualimeterResultDocument document, Element errorTag, Map properties) {
		// Null means no result id was resolved.
		return null;
	}
	
	/**
	 * @see LocationHelper
	 */
	public String getResultIdFromFullName(
			GlipsQualimeterResultDocument document, Element errorTag, Map properties) {
		return null;
	}

	/**
	 * @see LocationHelper
	 */
	public String getResultIdFromVariable(
			GlipsQualimeterResultDocument document, Element errorTag, Map properties) {
		return null;
	}
	
	/**
	 * @see LocationHelper
	 */
	public Map getSpecificAttributes(Map attrs) {
		// Returns the given map itself, adding no attributes.
		return attrs;		
	}

	/**
	 * @see LocationHelper
	 */
	public Node getResultIdForVariableCreation(
			GlipsQualimeterResultDocument document, Element errorTag,
			Map properties) {
		return null;
	}
	
}
