package fr.zallavel.glips.qualimeter.unity.core;

/**
 * Names of the elements and attributes of the Unity XEF format
 * 
 */
public interface XEFDTD {

	/** the name of the project */
	public static final String CONTENTHEADER = "contentHeader";

	/** a derived data type */
	public static final String DDTSOURCE = "DDTSource";

	/** the name of a derived data type */
	public static final String DDTNAME = "DDTName";

	/** a derived function block type */
	public static final String FBSOURCE = "FBSource";

	/** the name of a derived function block type */
	public static final String NAMEOFFBTYPE = "nameOfFBType";

	/** a section of a derived function block type */
	public static final String FBPROGRAM = "FBProgram";

	/** the name, task and type of a section */
	public static final String IDENTPROGRAM = "identProgram";

	/** the variables of the project */
	public static final String DATABLOCK = "dataBlock";

	/** a variable */
	public static final String VARIABLES = "variables";

	/** the type of a variable */
	public static final String TYPENAME = "typeName";

	/** the name attribute */
	public static final String NAME = "name";
}
