/*
 * Turns a part of the parsed file into a DOM element. init creates an element named by getTypeName
 * under the given parent and copies each key of getAttributes as an upper-cased attribute whose
 * value comes from getAttribute. It then calls init on each child part with the new element as
 * parent, so the part tree is written depth first.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * data part of the fef file
 */
public abstract class AbstractSubFEFPart implements ISubFEFPart {

	/**
	 * initiate the FEF part
	 */
	public Element init(Element parentElement) {
		Document document=parentElement.getOwnerDocument();
		Element element=document.createElement(getTypeName());
		parentElement.appendChild(element);
		
		Map attributes=getAttributes();
		Set attNames=attributes.keySet();
		Iterator iter=attNames.iterator();
		String attName, att;
		
		while(iter.hasNext()){
			attName=(String)iter.next();
			att=getAttribute(attName);
			element.setAttribute(attName.toUpperCase(), att);
		}
		int enfant_size;
		try {
			// A null child list, or an exception thrown by a child's init, is caught and leaves
			// the element with only the children added so far.
			enfant_size = getChildSubFEFParts().size();
		if(enfant_size>0)
		{
			iter=getChildSubFEFParts().iterator();
			ISubFEFPart subfp;
			
			while(iter.hasNext()){
				subfp=(ISubFEFPart)iter.next();
				subfp.init(element);
			}
		} }
		catch (Exception e) {};
		
		return element;

	}

}
