package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * data part of the fef file
 * 
 */
public interface ISubFEFPart {
	
	/**
	 * AbstractSubFEFPart.init calls this for each key of getAttributes.
	 */
	public String getAttribute(String name);

	
	/**
	 * AbstractSubFEFPart.init accepts an empty or null list.
	 */
	public List getChildSubFEFParts();

	/**
	 * Returns this class's name
	 * 
	 * @return the class name 
	 */
	public String getTypeName();

	/**
	 * 
	 * @return the map of attributes
	 */
	public Map getAttributes();
	
	/**
	 * initiate the FEF part
	 */
	public Element init(Element parent);
}
