/*
 * Holds the attribute names and fixed attribute values used by code that reads rule documents and
 * builds the result document, so every reader spells each attribute the same way. The interface
 * declares only constants, used by qualified name, as in IDTDConstants.ID.
 */
package fr.zallavel.glips.qualimeter.core;

/**
 * This interface contains attribute names and values
 * used in the rule documents
 * 
 *
 */
public interface IDTDConstants {
	
	/**
	 * Attribute that keys elements in the result document's id map, whose lookups upper-case it,
	 * so ids differing only in case collide there. When rules are imported, each rule element's
	 * value is moved into ruleId and replaced by a sequential number starting at 1.
	 */
	public static final String ID = "id";
	
	public static final String IDREF = "idref";
	
	/**
	 * Attribute set on the imported rules root to a localized label before that root is inserted
	 * into the result document.
	 */
	public static final String NAME = "name";
	
	public static final String EXPRESSION = "expression";	
	
	public static final String ENABLEDIDS = "enabledIds";
	
	public static final String VISIBLE = "visible";
	
	public static final String VISIBLEID = "visibleId";
	
	public static final String EDITABLE = "editable";
	
	public static final String GROUPIDS = "groupIds";
	
	public static final String CSVID = "csvId";
	
	public static final String ERRORMESSAGE = "errorMessage";
	
	public static final String SEVERITY = "severity";
	
	public static final String DEFAULTERRORNAME = "error";	
	
	public static final String ERRORTHRESHOLD = "errorThreshold";
	
	public static final String WARNINGTHRESHOLD = "warningThreshold";
	
	public static final String TREATMENTS = "treatments";
	
	public static final String VARIABLES = "variables";
	
	public static final String CHECKTYPE = "checkType";
	
	public static final String MINLENGTH = "minLength";
	
	public static final String MAXLENGTH = "maxLength";
	
	public static final String MINREAD = "minRead";
	
	public static final String MAXREAD = "maxRead";
	
	public static final String expression =	"expression";	

	public static final String ATTRIBUTE =	"attribute";
	
	public static final String TRUE =	"true";
	
	public static final String FALSE =	"false";
	
	public static final String ENABLED =	"enabled";	
	
	public static final String GROUPTYPE =	"groupType";
	
	public static final String FEFATTRIBUTECHECK =	"fefAttributeCheck";
	
	public static final String APPLICATION =	"application";
	
	public static final String FEFOBJECTNAME =	"fefObjectName";
	
	public static final String NOTEQUAL =	"notEqual";	
	
	public static final String EQUAL =	"equal";
	
	public static final String CHECKEDATTRIBUTENAME =	"checkedAttributeName";
	
	public static final String CHECKEDATTRIBUTEVALUE =	"checkedAttributeValue";
	
	public static final String FILTERTYPE =	"filterType";	
	
	public static final String FILTERATTRIBUTENAME =	"filterAttributeName";
	
	public static final String FILTERATTRIBUTEVALUE =	"filterAttributeValue";
	
	public static final String MEMFILTER =	"memFilter";
	
	public static final String FILTER =	"filter";
	
	public static final String NOMATCHMESSAGE =	"noMatchMessage";
	
}
