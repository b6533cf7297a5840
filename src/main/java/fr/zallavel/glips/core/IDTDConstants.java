/*
 * Collects the attribute names and values of the dtd elements as shared string constants, so that
 * readers and writers such as HtmlDocumentWriter use one spelling for each.
 */
package fr.zallavel.glips.core;

/**
 * The interface that contains the constants which define the attributes, names... of the elements
 * of the dtd
 */
public interface IDTDConstants
{
	/**
	 * the corresponding attribute names
	 */
	public static final String ID = "id";
	public static final String IDREF = "idref";
	/**
	 * HtmlDocumentWriter uses this attribute as each item's heading text and leaves it out of the
	 * attribute table.
	 */
	public static final String NAME = "name";
	/**
	 * EXPRESSION has the same value as NAME, so reading it returns the name attribute; the
	 * lower-case expression constant holds the string expression.
	 */
	public static final String EXPRESSION = "name";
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
	public static final String expression = "expression"; 
	public static final String ATTRIBUTE = "attribute";
	/**
	 * Boolean attributes hold these strings; HtmlDocumentWriter compares corrected with true and
	 * enabled with false.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
	/**
	 * An element whose enabled is false is omitted with its subtree from result pages, and enabled
	 * never appears in attribute tables.
	 */
	public static final String ENABLED = "enabled";
	public static final String GROUPTYPE = "groupType";
	public static final String FEFATTRIBUTECHECK = "fefAttributeCheck";
	public static final String APPLICATION = "application";
	public static final String FEFOBJECTNAME = "fefObjectName";
	public static final String NOTEQUAL = "notEqual";
	public static final String EQUAL = "equal";
	public static final String CHECKEDATTRIBUTENAME = "checkedAttributeName";
	public static final String CHECKEDATTRIBUTEVALUE = "checkedAttributeValue";
	public static final String FILTERTYPE = "filterType";
	public static final String FILTERATTRIBUTENAME = "filterAttributeName";
	public static final String FILTERATTRIBUTEVALUE = "filterAttributeValue";
	
}
