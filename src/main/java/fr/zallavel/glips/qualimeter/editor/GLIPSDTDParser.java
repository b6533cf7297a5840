package fr.zallavel.glips.qualimeter.editor;

import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDEnumeration;
import com.wutka.dtd.DTDParser;

import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GLIPSDTDParser {

    /**
     * Stays null when the DTD cannot be loaded or parsed. The exception is only printed.
     */
    private DTD dtd;

    /**
     * The constructor
     */
    public GLIPSDTDParser() {

	try {
	    // The path is relative to the root of the editor plug-in bundle.
	    final URL glipsdtd = EditorPlugin.getDefault().getBundle().getEntry("resources/dtd/rules.dtd");
	    final DTDParser dtdParser = new DTDParser(glipsdtd);
  	    dtd = dtdParser.parse();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * The constructor
     */
    public GLIPSDTDParser(final String path) {

	try {
	    final URL glipsdtd = EditorPlugin.getDefault().getBundle().getEntry(path);
	    final DTDParser dtdParser = new DTDParser(glipsdtd);
  	    dtd = dtdParser.parse();
    	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * This method allows to get the elements declared in the DTD
     * 
     * @param node
     *            The node to scrutinize
     * 
     * @return an Hashtable of the elements declared in the DTD
     */
    public Hashtable<?, ?> getAllowedChildren(final Node node) {
	// node is not used. Every element declared in the DTD is returned, not only the children
	// allowed for node.
	return dtd.elements;
    }

    /**
     * This method allows to get the list of the attributes of a node
     * 
     * @param node
     *            the Node whose attributes are needed
     * 
     * @return the list of the attributes of the node
     */
    public String[] getAttributes(final Node node) {

	final Hashtable elements = dtd.elements;

	final DTDElement element = (DTDElement) elements.get(node.getNodeName());
	// null is returned for element names the DTD does not declare.
	if (element == null)
	    return null;

	final Hashtable attributes = element.attributes;
	final Set set = attributes.keySet();

	// all the attributes except "enabled"
	final Vector<String> strings = new Vector<String>();
	int index = 0;
	for (final Iterator iterator = set.iterator(); iterator.hasNext(); index++) {
	    final String attribute = (String) iterator.next();
	    // "enabled" is never listed among the editable attributes.
	    if (!attribute.equals("enabled")) {
		strings.add(attribute);
	    }
	}

	// each known attribute is moved to the front, so the last of this list
	// comes first
	index = 0;
	// Worked example: with "expression", "id" and "name" present, the result starts with name, id,
	// expression. Attributes not listed here follow in hashtable key order.
	final String[] orderedStrings = new String[] { "attribute",
		"expression", "maxLength", "minLength", "maxRead",
		"minRead", "checkType", "variables", "treatments",
		"warningThreshold", "errorThreshold", "severity",
		"errorMessage", "csvId", "groupIds", "editable", "visible",
		"enabledIds", "id", "name" };
	for (; index < orderedStrings.length; index++) {
	    final int stringIndex = strings.indexOf(orderedStrings[index]);
	    if (stringIndex != -1) {
		strings.remove(stringIndex);
		strings.add(0, orderedStrings[index]);
	    }
	}

	return strings.toArray(new String[strings.size()]);
    }

    /**
     * This method allow to get the enumeration of an attribute
     * 
     * @param node
     *            the node which owns the attribute
     * @param attributeName
     *            the attribute's name
     * 
     * @return the String array which holds the enumeration of an attribute
     */
    public String[] getEnumeratedList(final Node node,
	    final String attributeName) {

	String[] returnValue = null;
	final Hashtable elements = dtd.elements;

	final DTDElement element = (DTDElement) elements.get(node.getNodeName());
	if (element == null)
	    return null;

	// get attribute
	final DTDAttribute attribute = element.getAttribute(attributeName);

	// null is returned when the attribute is not declared or is not an enumeration.
	if ((attribute != null) && (attribute.getType() instanceof DTDEnumeration)) {

	    final DTDEnumeration dtdEnumeration = (DTDEnumeration) attribute
		    .getType();
	    returnValue = dtdEnumeration.getItems();
	}

	return returnValue;
    }

    /**
     * This method allows to get the DTDAttribute of a given attribute in the
     * DTD
     * 
     * @param node
     *            the corresponding node in the DTD
     * @param attributeName
     *            the name of the attribute
     * 
     * @return the corresponding DTDAttribute
     */
    private DTDAttribute getAttribute(final Node node,
	    final String attributeName) {

	final Hashtable elements = dtd.elements;
	// There is no null check here, so the element must be declared in the DTD.
	final DTDElement element = (DTDElement) elements.get(node.getNodeName());
	return element.getAttribute(attributeName);
    }

    /**
     * This method allows to get the default value associated to an attribute.
     * Will be an empty String if none
     * 
     * @param node
     *            the corresponding node in the DTD
     * @param attributeName
     *            the name of the attribute
     * 
     * @return the default value
     */
    private String getDefaultValue(final Node node, final String attributeName) {

	String returnValue = null;

	final DTDAttribute attribute = getAttribute(node, attributeName);

	// The attribute must be declared; a DTD without a default gives "".
	returnValue = attribute.getDefaultValue();
	if (returnValue == null)
	    returnValue = "";

	return returnValue;
    }

    /**
     * This method allows to get the value of an attribute, or its default
     * value in the DTD if it is empty.
     * <p>
     * NOTE: Use the Element object, not the IDomElement
     * </p>
     * 
     * @param node
     *            the corresponding org.w3c.dom.Element node in the DTD
     * @param attributeName
     *            the name of the attribute
     * 
     * @return the value
     */
    public String getAttribute(final Element node, final String attributeName) {

	String returnValue = null;

	returnValue = node.getAttribute(attributeName);

	// A DOM element gives "" for an absent attribute, so absent and explicitly empty values both
	// fall back to the DTD default.
	if (returnValue.length() == 0) {
	    returnValue = getDefaultValue(node, attributeName);
	}

	return returnValue;
    }
}
