/*
 * Turns tokens read from Step5 qualimeter output into ids of elements in the result document,
 * through one shared instance. getSpecificAttributes rewrites the token map in place, and
 * getResultIdFromLocation then reads the FUNCTION key that it filled in. New variables go under
 * the element whose id is "variables".
 */
package fr.zallavel.glips.qualimeter.step5.core;

import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;
import fr.zallavel.glips.qualimeter.core.LocationHelper;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * represents a class that contains useful methods to work with the source elements
 * retrieved from the Step5 source code
 *
 */
public class Step5LocationHelper implements LocationHelper{
	
	/**
	 * The variable node id
	 */
	private static final String VARIABLE = "variables";
	
	private static final LocationHelper instance = new Step5LocationHelper();
	
	public static LocationHelper getInstance(){
		return instance;
	}

	/**
	 * A name ending in a space and a bracketed part loses that suffix, so "FB12 (Motor)" gives
	 * "FB12". Otherwise everything from the first hyphen on is cut, so "FB12-3" gives "FB12". A
	 * null name is returned unchanged.
	 */
	private String removeAddress(String name) {
		if(name!=null){
			if (name.matches(".* \\([^\\)]+\\)$")){
				return name.replaceAll(" \\([^\\)]+\\)$","");
			}else{
				return name.replaceAll("\\-.*$", "");
			}
		}else{
			return name;
		}
	}
	
	public String getResultIdFromLocation(GlipsQualimeterResultDocument document,Element rule,Map tokens)
	{
		return removeAddress((String)tokens.get("FUNCTION"));
	}
	
	public String getResultIdFromFullName(GlipsQualimeterResultDocument document,Element rule,Map tokens)
	{
		return null;
	}
	
	public String getResultIdFromVariable(GlipsQualimeterResultDocument document,Element rule,Map tokens)
	{
		return (String)tokens.get("VARIABLE");
	}
	
	public Map getSpecificAttributes(Map tokens)
	{		
		// FUNCTION copies LOCATION, and OFFSET copies NETWORK or is set to "" when NETWORK is
		// absent. The same map is changed and returned.
		tokens.put("FUNCTION",(String)tokens.get("LOCATION"));
		
		if((String)tokens.get("NETWORK")==null)
			tokens.put("OFFSET","");
		else
			tokens.put("OFFSET",(String)tokens.get("NETWORK"));
		
		return tokens;
	}
	
	public Node getResultIdForVariableCreation(GlipsQualimeterResultDocument document,Element rule,Map tokens)
	{
		return document.getElementById(VARIABLE);
	}

}
