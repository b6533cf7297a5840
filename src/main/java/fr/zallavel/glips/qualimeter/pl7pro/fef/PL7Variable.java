/*
 * Parses one variable declaration line into a map of string attributes: a name, an optional "AT %"
 * address, a type after " : " and an optional (* comment *). It is exposed as a VAR part with no
 * children.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PL7Variable extends AbstractSubFEFPart implements ISubFEFPart {
    final static String TYPESEPARATOR = " : ";
    final static String ATSEPARATOR   = "AT %";
    final static String BEGINCOMMENT  = "(*";
    final static String ENDCOMMENT    = "*)";
    final static String SPACE         = " ";
    /**
     * LINE is always present; NAME, ADDRESS, TYPE and COMMENT are present only when their value
     * was found.
     */
    Map                 attributes    = new HashMap();
    public PL7Variable(String line, String name, String address, String type,
		String comment) {
	super();
	attributes.put("LINE", line);
	if (name != null) {
	    attributes.put("NAME", name);
	}
	if (address != null) {
	    attributes.put("ADDRESS", address);
	}
	if (type != null) {
	    attributes.put("TYPE", type);
	}
	if (comment != null) {
	    attributes.put("COMMENT", comment);
	}
    }
    /**
     * Returns null when the line has no " : " or parsing throws. Example: "Speed AT %MW10 : INT
     * (*motor*)" gives name "Speed" with the space before AT dropped, address "%MW10" with '%'
     * kept by the minus one, type "INT" and comment "motor".
     */
    static PL7Variable init(String line) {
	PL7Variable var = null;
	String name = null, address = null, type = null, comment = null;
	try {
	    int beforeTypeIndex = line.indexOf(TYPESEPARATOR);
	    if (beforeTypeIndex != -1) {
		int atIndex = line.indexOf(ATSEPARATOR);
		int beginComment = line.indexOf(BEGINCOMMENT);
		int endComment = line.indexOf(ENDCOMMENT);
		if (atIndex != -1) {
		    if (atIndex != 0) {
			name = line.substring(0, atIndex - 1);
		    }
		    address = line.substring(
			    atIndex + ATSEPARATOR.length() - 1, beforeTypeIndex);
		} else {
		    name = line.substring(0, beforeTypeIndex);
		}
		if (beginComment != -1) {
		    comment = line.substring(beginComment + BEGINCOMMENT.length(),
			    endComment);
		}
		String subLine = line.substring(beforeTypeIndex + TYPESEPARATOR.length());
		int spaceIndex = subLine.indexOf(SPACE);
		if (spaceIndex != -1) {
		    type = subLine.substring(0, spaceIndex);
		} else {
		    // With no space after the type, the last character is dropped, so "Count : INT;" gives
		    // type "INT".
		    type = subLine.substring(0, subLine.length() - 1);
		}
		var = new PL7Variable(line, name, address, type, comment);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return var;
    }
    public String getAttribute(String name) {
	return (String) attributes.get(name);
    }
    public Map getAttributes() {
	return attributes;
    }
    public String getTypeName() {
	return "VAR";
    }
    public List getChildSubFEFParts() {
	return null;
    }
}
