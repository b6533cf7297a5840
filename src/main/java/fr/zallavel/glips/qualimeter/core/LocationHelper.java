/*
 * Declares lookups from an error element and a property map to the id of a result-document
 * element, by location, full name or variable, plus the node used when a variable is created.
 */
package fr.zallavel.glips.qualimeter.core;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class for location mapping
 *
 */
public interface LocationHelper 
{
	
	public String getResultIdFromLocation (
			GlipsQualimeterResultDocument document, Element errorTag,Map properties);
	
	public String getResultIdFromFullName (
			GlipsQualimeterResultDocument document, Element errorTag,Map properties);

	public String getResultIdFromVariable (
			GlipsQualimeterResultDocument document, Element errorTag,Map properties);
	
	public Node getResultIdForVariableCreation (
			GlipsQualimeterResultDocument document, Element errorTag,Map properties);
	
	/**
	 * NullLocationHelper returns the given map unchanged here.
	 */
	public Map<String, String> getSpecificAttributes( Map<String, String> attrs );
}
