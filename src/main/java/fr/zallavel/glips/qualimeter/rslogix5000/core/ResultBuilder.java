package fr.zallavel.glips.qualimeter.rslogix5000.core;

import fr.zallavel.glips.qualimeter.core.AbstractResultBuilder;
import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;
import fr.zallavel.glips.qualimeter.core.LocationHelper;
import fr.zallavel.glips.qualimeter.rslogix5000.RSLogix5000QualPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class which builds results
 *
 */
public class ResultBuilder extends AbstractResultBuilder
{
	 /**
     * The TYPE element of an instruction
     */
    private static final String TYPE = "TYPE"; 
    
    /**
     * The name of an instruction
     */
    private static final String NAME = "NAME"; 
    
    /**
     * The task of an instruction
     */
    private static final String TASK = "TASK"; 
    
    /**
     * The add-on of an instruction
     */
    private static final String ADD_ON = "ADDON"; 
    
    /**
     * The program of an instruction
     */
    private static final String PROGRAM = "PROGRAM"; 
    
    /**
     * The controller element of an instruction
     */
    private static final String CONTROLLER = "CONTROLLER"; 
    
    /**
     * The language of an instruction
     */
    private static final String LANGUAGE = "LANGUAGE"; 
    
    /**
     * The kind of an instruction
     */
    private static final String KIND = "KIND"; 
    
    /**
     * The ladder language of an instruction
     */
    private static final String LD_LANGUAGE = "ld"; 
    
    /**
     * The structured text language of an instruction
     */
    private static final String ST_LANGUAGE = "st"; 
    
    /**
     * The functional bloc diagram language of an instruction
     */
    private static final String FBD_LANGUAGE = "fbd"; 
    
    /**
     * The sequential function chart language of an instruction
     */
    private static final String SFC_LANGUAGE = "sfc"; 
    
    /**
     * The FIRST kind of an instruction
     */
    private static final String FIRST = "first";
    
    /**
     * The FAULT kind of an instruction
     */
    private static final String FAULT = "fault";
    
    /**
     * The OTHERS kind of an instruction
     */
    private static final String OTHERS = "others";
    
    /**
     * The PRESCAN name of an instruction
     */
    private static final String PRESCAN = "Prescan";
    
    /**
     * The POSTSCAN name of an instruction
     */
    private static final String POSTSCAN = "Postscan";
    
    /**
     * The ENABLEINFALSE name of an instruction
     */
    private static final String ENABLEINFALSE = "EnableInFalse";

    /**
     * The CONTROLLER type of a rslogix5000_instruction element of the plugin results 
     */
    private static final String CONTROLLERTYPE = "controller";
    
    /**
     * The TASK type of a rslogix5000_instruction element of the plugin results
     */
    private static final String TASKTYPE = "task";
    
    /**
     * The PROGRAM type of a rslogix5000_instruction element of the plugin results
     */
    private static final String PROGRAMTYPE = "program";
    
    /**
     * The ADDON type of a rslogix5000_instruction element of the plugin results
     */
    private static final String ADDONTYPE = "add_on";
    
    /**
     * The ROUTINE type of a rslogix5000_instruction element of the plugin results
     */
    private static final String ROUTINETYPE = "routine";

    /**
     * The CONTROLLER FAULT HANDLER type of a rslogix5000_instruction element of the plugin results
     */
    private static final String CONTROLLERFAULTHANDLERTYPE = "controllerfaulthandler";
    
    /**
     * The POWER UP HANDLER type of a rslogix5000_instruction element of the plugin results
     */
    private static final String POWERUPHANDLERTYPE = "poweruphandler";
    
    /**
     * The STRING type of a rslogix5000_instruction element of the plugin results
     */
    private static final String STRINGTYPE = "string";
    
    /**
     * The USER DEFINED type of a rslogix5000_instruction element of the plugin results
     */
    private static final String USERDEFINEDTYPE = "userdefined";
    
    /**
     * The ADD-ON DEFINED type of a rslogix5000_instruction element of the plugin results
     */
    private static final String ADDONDEFINEDTYPE = "addondefined";
    
    /**
     * The PRE-DEFINED type of a rslogix5000_instruction element of the plugin results
     */
    private static final String PREDEFINEDTYPE = "predefined";
    
    /**
     * The MODULE DEFINED type of a rslogix5000_instruction element of the plugin results
     */
    private static final String MODULEDEFINEDTYPE = "moduledefined";
    
    /**
     * The IO CONFIGURATION type of a rslogix5000_instruction element of the plugin results
     */
    private static final String IOCONFIGURATIONTYPE = "ioconfiguration";
	
    /**
     * The CONTROLLER TAG type of a rslogix5000_instruction element of the plugin results
     */
    private static final String CONTROLLERTAGTYPE = "controllertag";
    
    /**
     * The PROGRAM TAG type of a rslogix5000_instruction element of the plugin results
     */
    private static final String PROGRAMTAGTYPE = "programtag";
    
    /**
     * The ADD-ON TAG type of a rslogix5000_instruction element of the plugin results
     */
    private static final String ADDONTAGTYPE = "addontag";
    
    /**
     * The ATTACH PROGRAM TO TASK type of a rslogix5000_instruction element of the plugin results
     */
    private static final String ATTACHPROGRAM2TASKTYPE = "attachprogram2task";
    
    /**
     * The id of the node representing the controller
     */
    private static final String CONTROLLER_ID = "CONTROLLER";
       
    /**
     * The id part of the node representing the controller tags
     */
    private static final String CONTROLLER_TAGS_ID = "CONTROLLER_TAGS";
    
    /**
     * The id part of the node representing the controller's fault handler routine
     */
    private static final String CONTROLLER_FAULT_HANDLER_ID = "CONTROLLER_FAULT_HANDLER"; 
    
    /**
     * The id part of the node representing the controller's power-up handler routine
     */
    private static final String POWER_UP_HANDLER_ID = "POWER_UP_HANDLER";
   
    /**
     * The id part of the node representing the TASKS folder
     */
    private static final String TASKS_ID = "TASKS";  
   
    /**
     * The id part of the node representing the UNSCHEDULED PROGRAMS folder
     */
    private static final String UNSCHEDULED_PROGRAMS_PHASES_ID = "UNSCHEDULED_PROGRAMS_PHASES";  
    
    /**
     * The id part of the node representing the motion groups
     */
    private static final String MOTION_GROUPS_ID = "MOTION_GROUPS";  
    
    /**
     * The id part of the node representing the ungrouped axes
     */
    private static final String UNGROUPED_AXES_ID = "UNGROUPED_AXES";  
    
    /**
     * The id part of the node representing the ADD-ON instructions
     */
    private static final String ADD_ON_INSTRUCTIONS_ID = "ADD_ON_INSTRUCTIONS"; 
    
    /**
     * The id part of the node representing the DATATYPES
     */
    private static final String DATA_TYPES_ID = "DATA_TYPES";
    
    /**
     * The id part of the node representing the USER-DEFINED datatypes
     */
    private static final String USER_DEFINED_ID = "USER_DEFINED";
    
    /**
     * The id part of the node representing the STRINGS datatypes
     */
    private static final String STRINGS_ID = "STRINGS";
    
    /**
     * The id part of the node representing the ADD-ON datatypes
     */
    private static final String ADD_ON_DEFINED_ID = "ADD_ON_DEFINED";

    /**
     * The id part of the node representing the PREDEFINED datatypes
     */
    private static final String PREDEFINED_ID = "PREDEFINED";
    
    /**
     * The id part of the node representing the MODULE DEFINED datatypes
     */
    private static final String MODULE_DEFINED_ID = "MODULE_DEFINED";

    /**
     * The id part of the node representing the trends
     */
    private static final String TRENDS_ID = "TRENDS";
    
    /**
     * The id part of the node representing the IO configuration
     */
    private static final String I_O_CONFIGURATION_ID = "I_O_CONFIGURATION";
    
    /**
     * The id of the node representing the application
     */
    private static final String APPLICATION_ID = "application";
    
    /**
     * The node used to internal log data
     */
    private static final String INTERNALLOG_ID = "internalLog";
    
	/**
	 * The rslogix5000tags node name
	 */
	private static final String TAGS_NODE = "rslogix5000tags";
	
	/**
	 * The rslogix5000tag node name
	 */
	private static final String TAG_NODE = "variable";
	
    /**
     * The name of the node representing a task
     */
    private static final String TASK_NODE = "rslogix5000task";
    
    /**
     * The name of the node representing a program
     */
    private static final String PROGRAM_NODE = "rslogix5000program";
    
    /**
     * The name of the node representing an add-on
     */
    private static final String ADD_ON_NODE = "rslogix5000addon";
        
    /**
     * The name of the node representing a routine
     */
    private static final String ROUTINE_NODE = "rslogix5000routine"; 
    
    /**
     * The names of the nodes representing a Ladder Logic routine
     */
    private static final String ROUTINE_LD_NODE = "rslogix5000routine_ld"; 
    private static final String ROUTINE_LD_FIRST_NODE = "rslogix5000routine_ld_first"; 
    private static final String ROUTINE_LD_FAULT_NODE = "rslogix5000routine_ld_fault"; 
    private static final String ROUTINE_LD_PRESCAN_NODE = "rslogix5000routine_ld_prescan"; 
    private static final String ROUTINE_LD_POSTSCAN_NODE = "rslogix5000routine_ld_postscan"; 
    private static final String ROUTINE_LD_ENABLEINFALSE_NODE = "rslogix5000routine_ld_enableinfalse"; 
   
    /**
     * The names of the nodes representing a Structured Text routine
     */
    private static final String ROUTINE_ST_NODE = "rslogix5000routine_st"; 
    private static final String ROUTINE_ST_FIRST_NODE = "rslogix5000routine_st_first"; 
    private static final String ROUTINE_ST_FAULT_NODE = "rslogix5000routine_st_fault"; 
    private static final String ROUTINE_ST_PRESCAN_NODE = "rslogix5000routine_st_prescan"; 
    private static final String ROUTINE_ST_POSTSCAN_NODE = "rslogix5000routine_st_postscan"; 
    private static final String ROUTINE_ST_ENABLEINFALSE_NODE = "rslogix5000routine_st_enableinfalse";
    
    /**
     * The names of the nodes representing a Functional bloc diagram routine
     */
    private static final String ROUTINE_FBD_NODE = "rslogix5000routine_fbd"; 
    private static final String ROUTINE_FBD_FIRST_NODE = "rslogix5000routine_fbd_first"; 
    private static final String ROUTINE_FBD_FAULT_NODE = "rslogix5000routine_fbd_fault";
    private static final String ROUTINE_FBD_PRESCAN_NODE = "rslogix5000routine_fbd_prescan"; 
    private static final String ROUTINE_FBD_POSTSCAN_NODE = "rslogix5000routine_fbd_postscan"; 
    private static final String ROUTINE_FBD_ENABLEINFALSE_NODE = "rslogix5000routine_fbd_enableinfalse"; 
    
    /**
     * The names of the nodes representing a Sequential Function Chart
     */
    private static final String ROUTINE_SFC_NODE = "rslogix5000routine_sfc";
    private static final String ROUTINE_SFC_FIRST_NODE = "rslogix5000routine_sfc_first"; 
    private static final String ROUTINE_SFC_FAULT_NODE = "rslogix5000routine_sfc_fault";
    
    /**
     * The name of the DATATYPE node
     */
    private static final String DATATYPE_NODE = "rslogix5000type"; 
    
    /**
     * The string used as the separator of elements in rslogix5000 plugin log
     */
    private static final String ADDRSLOGIXELEMENTSEPARATOR = ";";
    
    /**
     * The string used as the separator of an element's attributes in rslogix5000 plugin log
     */
    private static final String ADDRSLOGIXELEMENTATTRIBUTESPERATOR = "=";
    
    /**
     * The prefix backed by an element of the rslogix5000 plugin log
     */
    private static final String ADDRSLOGIXELEMENTPREFIX = TYPE.toLowerCase() + 
    													  ADDRSLOGIXELEMENTATTRIBUTESPERATOR; 
    
    /**
     * The prefix of the value of the name attribute of the rslogix5000_instruction element 
     * representing the controller 
     */
    private static final String CONTROLLER_NAME_ATTRIBUTE_PREFIX = "Controller ";
    
    /**
     * The name of the "name" attribute of a rslogix5000_instruction element
     */
    private static final String NAME_ATTRIBUTE = "name";
    
    /**
     * The separator used to separate intrinsic id parts
     */
    private static final String ID_ATTRIBUTE_SEPARATOR = ".";
    
    /**
     * The name of the "id" attribute of a rslogix5000_instruction element
     */
    private static final String ID_ATTRIBUTE = "id";
    
    /**
     * The prefix of the id of a TASK element
     */
    private static final String TASK_ID_PREFIX = "TASK";
    
    /**
     * The prefix of the id of a PROGRAM element
     */
    private static final String PROGRAM_ID_PREFIX = "PROGRAM";
    
    /**
     * The prefix of the id of a ADD_ON element
     */
    private static final String ADD_ON_ID_PREFIX = "ADD_ON";
        
    /**
	 * the value specifying that the new node must be inserted before the refElement
	 */
	private static final int INSERTBEFORE = 1;
	
	/**
	 * the value specifying that the new node must be inserted in first position in refElement
	 */
	private static final int INSERTFIRSTCHILD = 2;
	
	/**
	 * the value specifying that the new node must be appended to refElement
	 */
	private static final int APPENDCHILD = 3;
	
	/**
	 * The PROGRAM_TAGS names
	 */
	private static final String PROGRAM_TAGS = "Program Tags";
	private static final String PROGRAM_TAGS_ID_PART = "PROGRAM_TAGS";
	
	/**
	 * The ADD_ON_TAGS names
	 */
	private static final String ADD_ON_TAGS = "Parameters and Local Tags";
	private static final String ADD_ON_TAGS_ID_PART = "ADD_ON_TAGS";
    
    /**
     * The prefix of data type identifiers
     */
    private static final String DATATYPE_ID_PREFIX = "DATATYPE" + ID_ATTRIBUTE_SEPARATOR;
    
    /**
     * the empty String
     */
    private static final String EMPTYSTRING = "";
    
	/**
	 * Creates the builder
	 * 
	 * @param rulesFile
	 * 		the rules file
	 * 
	 * @param encoding
	 * 		the sources files' encoding
	 * 
	 * @param sourceFile
	 * 		the source file that logs are given for
	 * 
	 * @param resultFile
	 * 		the result file to be produced for the source file
	 */
	public ResultBuilder(IFile rulesFile, String encoding, IFile sourceFile, IFile resultFile) {
		super(rulesFile, encoding, sourceFile, resultFile);
	}
	
	/**
	 * adds a new RSLogix5000 element in the results file
	 * 
	 * @param line
	 * 		the rule
	 * 
	 * @param document
	 * 		the document
	 */
	private void addRSLogixElement(String line, GlipsQualimeterResultDocument document) {
  		
		// Only a semicolon followed by a space, a key of lower-case letters (or C) and "=" counts
		// as a separator. It is rewritten to ";;§ " so that other semicolons inside a value
		// survive the split. Example: "type=routine; name=Main; program=P1;" becomes
		// "type=routine;;§ name=Main;;§ program=P1;".
		line = line.replaceAll("; ([a-zC]*)=", ";;§ $1=");

		// The example above splits into "type=routine", " name=Main" and " program=P1;", so the
		// last value keeps the line's trailing semicolon.
		String[] items = line.split(";;§");
    	
    	HashMap<String, String> tokens = new HashMap<String, String>();
    	int equalIndex = -1;
    	for(int index=0; index<items.length; index++) {
    		// Splitting at the first "=" lets a value itself contain "=". Items without "=" are
    		// ignored, and a repeated key keeps its last value.
    		equalIndex = items[index].indexOf("=");
    		if(equalIndex!=-1) {
    			// Keys are trimmed and upper-cased so that "name" matches NAME.
    			String key = items[index].substring(0, equalIndex).trim().toUpperCase();
    			String value = items[index].substring(equalIndex+1, items[index].length()).trim(); 
    			tokens.put(key, value);
    		}
    		
    	}
    	
    	// addPLCElement only passes lines starting with "type=", so the first item always yields a
    	// TYPE token. Every other token may be null.
    	String type = tokens.get(TYPE);
    	String name = tokens.get(NAME);
    	String task = tokens.get(TASK);
    	String program = tokens.get(PROGRAM);
    	if ( program!=null && program.endsWith(";") ) {
    		program = program.substring(0, program.length()-1);
    		tokens.put(PROGRAM, program);
    	}
    	String add_on = tokens.get(ADD_ON);
    	
    	if ( type.equalsIgnoreCase(CONTROLLERTYPE) ) {
    	
    		updateControllerNode(document, name);
    	
    	}
    	else if ( type.equalsIgnoreCase(ATTACHPROGRAM2TASKTYPE) ) {
    		
    		// The program node must exist before it can be moved. When the task is null, no node
    		// is created here.
    		addProgramNodeIfNotAlreadyDone(document, task, program);
    		
    		attachProgram2TaskNode(document, task, program);
    		    		    		
    	}
    	else if ( type.equalsIgnoreCase(TASKTYPE) ) {
    		
    		addTaskNode(document, name);
    		     		
    	}	
    	else if ( type.equalsIgnoreCase(PROGRAMTYPE) ) {
    		
    		addProgramNode(document, task, tokens);    		    		
    		
    	}	
    	else if ( type.equalsIgnoreCase(ADDONTYPE) ) {
    		
    		addAddOnNode(document, name);    		    		
    		
    	}	
    	else if ( type.equalsIgnoreCase(ROUTINETYPE) ) {
    		
    		// Routines are appended under their program, which is created on demand when the task
    		// is known. Add-on routines get no such help; the add-on line must come first.
    		addProgramNodeIfNotAlreadyDone(document, task, program);
    		
    		addRoutineNode(document, task, tokens);    		    		   		
    		
    	}	
    	else if ( type.equalsIgnoreCase(CONTROLLERFAULTHANDLERTYPE) ) {

    		// no node is added for this type
    		    		
    	}	
    	else if ( type.equalsIgnoreCase(POWERUPHANDLERTYPE) ) {

    		// no node is added for this type
    		    		
    	}	
    	else if ( type.equalsIgnoreCase(STRINGTYPE) ) {
    	    		  
    		// Data types are appended under their category folder, which must already exist.
    		addDataType(document, STRINGS_ID, name);    		    		
    		
    	}	
    	else if ( type.equalsIgnoreCase(USERDEFINEDTYPE) ) {
    		    		  
    		addDataType(document, USER_DEFINED_ID, name);    		    		
    		
    	}	
    	else if ( type.equalsIgnoreCase(ADDONDEFINEDTYPE) ) {
    		    		  
    		addDataType(document, ADD_ON_DEFINED_ID, name);    		    		
    		
    	}	
    	else if ( type.equalsIgnoreCase(PREDEFINEDTYPE) ) {
    		    		  
    		addDataType(document, PREDEFINED_ID, name);    		    		
    		
    	}	
    	else if ( type.equalsIgnoreCase(MODULEDEFINEDTYPE) ) {
    		   		  
    		addDataType(document, MODULE_DEFINED_ID, name);    		    		
    		
    	}	
    	else if ( type.equalsIgnoreCase(IOCONFIGURATIONTYPE) ) {
    		    		
    		// no node is added for this type
    		
    	}	
    	else if ( type.equalsIgnoreCase(CONTROLLERTAGTYPE) ) {
    		      
    		addTagNode(document, CONTROLLER_TAGS_ID, name, getControllerTagId(name));
   		    		
    	}	
    	else if ( type.equalsIgnoreCase(PROGRAMTAGTYPE) ) {
    		
    		addProgramNodeIfNotAlreadyDone(document, task, program);
    		
    		addTagNode(document, getProgramTagsIdFromName(task, program), name, getProgramTagId(task, program, name));
   		    		
    	}	
    	else if ( type.equalsIgnoreCase(ADDONTAGTYPE) ) {
    		      
    		// Unlike programs, the add-on is not created on demand, so its tags node must exist
    		// from an earlier add-on line.
    		addTagNode(document, getAddOnTagsIdFromName(add_on), name, getAddOnTagId(add_on, name));
   		    		
    	}	

    }
    
    /**
     * 
     * @param name Controller Tag name
     * @return Controller TAG internal id
     */
    static public String getControllerTagId (String name) {
    	    	
    	
    	// " Speed " gives "CONTROLLER_TAGS.SPEED". Because of upper-casing, names that differ only
    	// in case share an id.
    	return CONTROLLER_TAGS_ID + ID_ATTRIBUTE_SEPARATOR + name.trim().toUpperCase();
    	
    }
    
    /**
     * 
     * @param add_on The add-on name
     * @param name Add-on Tag name
     * @return Add-on TAG internal id
     */
    static public String getAddOnTagId (String add_on, String name) {
    	    	
    	
    	// Add-on "Valve" with tag "Open" gives "ADD_ONVALVEADD_ON_TAGS.OPEN".
    	return getAddOnTagsIdFromName(add_on) + ID_ATTRIBUTE_SEPARATOR + name.trim().toUpperCase();
    	
    }
    
    /**
     * adds a tag node in result 
     * 
     * @param document
     * 		the document
     * 
     * @param tagsId
     * 				The id of the parent tags hierarchy node
     * 
     * 
     * @param name
     * 				The name of the tag
     * 
     * @param newTagId
     * 				The id of the tag
     * 				
     */
    private void addTagNode(GlipsQualimeterResultDocument document, String tagsId, String name, String newTagId) {
    	
    	addNode (document, tagsId, TAG_NODE, name, newTagId, APPENDCHILD);
    	    	
    }
    
    /**
     * adds a data type node in result 
     * 
     * @param document
     * 		the document
     * 
     * @param id
     * 				The id of the parent data types node
     * 
     * @param name
     * 				The name of the data type
     * 				
     */
    private void addDataType(GlipsQualimeterResultDocument document, String id, String name) {
    	    
    	addNode (document, id, DATATYPE_NODE, name, getDataTypeIdFromName(name), APPENDCHILD);
    	    	
    }
    
    /**
     * 
     * @param name Data type name
     * @return Data type internal id
     */
    static public String getDataTypeIdFromName (String name) {
    	    	
    	
    	// "MyUdt" gives "DATATYPE.MYUDT". The category is not part of the id, so equal names in
    	// two categories share one id.
    	return DATATYPE_ID_PREFIX + name.trim().toUpperCase();
    	
    }
        
    /**
     * adds a routine node in result 
     * 
     * @param document
     * 		the document
     * 
     * @param task
     * 			  The task node name
     * 
     * @param tokens
     * 				The node attribute name-value couples hashmap
     * 				
     */
    private void addRoutineNode(GlipsQualimeterResultDocument document, String task, Map<String, String> tokens) {
    	    	    
		String name = tokens.get(NAME);    	
		String program = tokens.get(PROGRAM);
    	String add_on = tokens.get(ADD_ON);
    	    	
    	String language = tokens.get(LANGUAGE);    	    	    	    	
    	String kind = tokens.get(KIND);

    	// This default is kept when language or kind matches no mapping, e.g. an unknown kind, or
    	// an sfc or fault routine inside an add-on.
    	String routine = ROUTINE_NODE;

    	// A missing language matches none of the branches below, which leaves the generic routine
    	// node.
    	if ( language==null ) {
    		language = EMPTYSTRING;    		
    	}
    	
    	 if ( add_on==null ) {
    		 add_on = EMPTYSTRING;    		
    	 }
    	    	 
    	// A non-empty add-on selects the add-on mapping, where the routine name picks the prescan,
    	// postscan and enable-in-false nodes. Program routines below are mapped by kind alone.
    	if ( add_on.length() != 0 ) {
    		
	   		if ( language.equals(LD_LANGUAGE) ) {
	   			
	    		// A routine whose language is ld, st, fbd or sfc must carry a kind token. Only
	    		// language and add-on get a default.
	    		if ( kind.equals(FIRST) )
	    			routine = ROUTINE_LD_FIRST_NODE;

	    		// These name checks run after the kind check and override it, so a routine named
	    		// "Prescan" gets the prescan node even when its kind is first. Names are compared
	    		// case-sensitively.
	    		if ( name.equals(PRESCAN) )
	    			routine = ROUTINE_LD_PRESCAN_NODE;
	    		
	    		if ( name.equals(POSTSCAN) )
	    			routine = ROUTINE_LD_POSTSCAN_NODE;

	    		if ( name.equals(ENABLEINFALSE) )
	    			routine = ROUTINE_LD_ENABLEINFALSE_NODE;
		    		   			
	   		}	    	
	   		if ( language.equals(ST_LANGUAGE) ) {
	   			
	    		if ( kind.equals(FIRST) )
	    			routine = ROUTINE_ST_FIRST_NODE;
	    		
	    		if ( name.equals(PRESCAN) )
	    			routine = ROUTINE_ST_PRESCAN_NODE;
	    		
	    		if ( name.equals(POSTSCAN) )
	    			routine = ROUTINE_ST_POSTSCAN_NODE;

	    		if ( name.equals(ENABLEINFALSE) )
	    			routine = ROUTINE_ST_ENABLEINFALSE_NODE;
		    		   			
	   		}	    	
	   		if ( language.equals(FBD_LANGUAGE) ) {
	   			
	    		if ( kind.equals(FIRST) )
	    			routine = ROUTINE_FBD_FIRST_NODE;
	    		
	    		if ( name.equals(PRESCAN) )
	    			routine = ROUTINE_FBD_PRESCAN_NODE;
	    		
	    		if ( name.equals(POSTSCAN) )
	    			routine = ROUTINE_FBD_POSTSCAN_NODE;

	    		if ( name.equals(ENABLEINFALSE) )
	    			routine = ROUTINE_FBD_ENABLEINFALSE_NODE;
	    		
		    }
	    	
	   		// An add-on routine goes under the add-on node itself, not under its tags node.
	   		addNode(document, getAddOnIdFromName(add_on), routine, name, getRoutineIdFromName(task, program, add_on, name), APPENDCHILD);
	   		    	    				
    	}
    	else {
	    		    	
	   		if ( language.equals(LD_LANGUAGE) ) {
	   			
	    		if ( kind.equals(FIRST) )
	    			routine = ROUTINE_LD_FIRST_NODE;
	    		
	    		if ( kind.equals(FAULT) )
	    			routine = ROUTINE_LD_FAULT_NODE;
	    		
	    		if ( kind.equals(OTHERS) )
	    			routine = ROUTINE_LD_NODE;
		    	   			
	   		}	    	
	   		if ( language.equals(ST_LANGUAGE) ) {
	   			
	    		if ( kind.equals(FIRST) )
	    			routine = ROUTINE_ST_FIRST_NODE;
	    		
	    		if ( kind.equals(FAULT) )
	    			routine = ROUTINE_ST_FAULT_NODE;
	    		
	    		if ( kind.equals(OTHERS) )
	    			routine = ROUTINE_ST_NODE;
		    		   			
	   		}	    	
	   		if ( language.equals(FBD_LANGUAGE) ) {
	   			
	    		if ( kind.equals(FIRST) )
	    			routine = ROUTINE_FBD_FIRST_NODE;
	    		
	    		if ( kind.equals(FAULT) )
	    			routine = ROUTINE_FBD_FAULT_NODE;
	    		
	    		if ( kind.equals(OTHERS) )
	    			routine = ROUTINE_FBD_NODE;
		    		   			
	   		}	    	
	   		if ( language.equals(SFC_LANGUAGE) ) {
	   			
	    		if ( kind.equals(FIRST) )
	    			routine = ROUTINE_SFC_FIRST_NODE;
	    		
	    		if ( kind.equals(FAULT) )
	    			routine = ROUTINE_SFC_FAULT_NODE;
	    		
	    		if ( kind.equals(OTHERS) )
	    			routine = ROUTINE_SFC_NODE;
		    		   			
	   		}	    	
	    	   		
	    	// The program node must exist here. For a null task it comes only from an earlier
	    	// program line.
	    	addNode(document, getProgramIdFromName(task, program), routine, name, getRoutineIdFromName(task, program, add_on, name), APPENDCHILD);
    		
    	}

    }
    
    /**
     * adds an add-on node and its tags node in result 
     * 
     * @param document
     * 		the document
     * 
     * @param name
     * 			  The add-on name
     * 				
     */
    private void addAddOnNode(GlipsQualimeterResultDocument document, String name) {
    	    	    
    	// The add-on node is added first because the next call looks it up as the parent of its
    	// tags node.
    	addNode(document, ADD_ON_INSTRUCTIONS_ID, ADD_ON_NODE, name, getAddOnIdFromName(name), APPENDCHILD);
    	
    	addNode(document, getAddOnIdFromName(name), TAGS_NODE, ADD_ON_TAGS, getAddOnTagsIdFromName(name), APPENDCHILD);

    }

    /**
     * 
     * @param task 		The task name in which this routine is placed
     * 
     * @param program 	The program name in which this routine is placed
     * 
     * @param add_on 	The add-on name in which this routine is placed, if any
     * 
     * @param name 		The routine name
     * 
     * @return The routine node internal id
     */
    static public String getRoutineIdFromName (String task, String program, String add_on, String name) {
    	    	
    	
    	// A null add-on is treated like an empty one and selects the program form.
    	if ( add_on==null )
    		add_on = EMPTYSTRING;    		
    	
    	if ( add_on.length() != 0 ) {
    		
        	// Add-on "Valve" with routine "Prescan" gives "ADD_ON.VALVE.PRESCAN". Without an
        	// add-on, program "Main" with routine "MainRoutine" gives "PROGRAM.MAIN.MAINROUTINE".
        	return getAddOnIdFromName(add_on) + ID_ATTRIBUTE_SEPARATOR + name.trim().toUpperCase();
        	
    	}
    	else
        	return getProgramIdFromName(task, program) + ID_ATTRIBUTE_SEPARATOR + name.trim().toUpperCase();
    	
    }
    
    /**
     * adds a program node in result 
     * 
     * @param document
     * 		the document
     * 
     * @param taskName
     * 			  The task node name
     * 
     * @param tokens
     * 				The node attribute name-value couples hashmap
     * 				
     */
    private void addProgramNode(GlipsQualimeterResultDocument document, String taskName, Map<String, String> tokens) {
    	    	    
		
		String name = tokens.get(NAME);
    	    	    	
		addProgramNode(document, taskName, name);

    }
    
    /**
     * adds a program node and its tags node in result 
     * 
     * @param document
     * 		the document
     * 
     * @param taskName
     * 			  The task node name
     * 
     * @param programName
     * 				The program name
     * 				
     */
    private void addProgramNode(GlipsQualimeterResultDocument document, String taskName, String programName) {
    	    	    
	
    	// The program node is added first because the next call looks it up as the parent of its
    	// tags node. A null or empty task places it in the unscheduled programs folder.
    	addNode(document, getTaskIdFromName(taskName), PROGRAM_NODE, programName, getProgramIdFromName(taskName, programName), APPENDCHILD);
    	
    	addNode(document, getProgramIdFromName(taskName, programName), TAGS_NODE, PROGRAM_TAGS, getProgramTagsIdFromName(taskName, programName), APPENDCHILD);

    }
    
    /**
     * adds a program node in result if a task is given and the program node does not exist yet
     * 
     * @param document
     * 		the document
     * 
     * @param taskName
     * 			  The task node name
     * 
     * @param programName
     * 				The program name
     * 				
     */
    private void addProgramNodeIfNotAlreadyDone(GlipsQualimeterResultDocument document, String taskName, String programName) {
    	    	    
		
    	// Without a task nothing is created, so the program must come from its own program line.
    	// An empty task is still accepted and places the program in the unscheduled folder. The id
    	// check keeps a repeated reference from adding a second program node.
    	if ( taskName!=null )
    		if ( document.getElementById(getProgramIdFromName(taskName, programName)) == null )
    			addProgramNode(document, taskName, programName);
    	    	
		

    }    
    /**
     * 
     * @param program The program name
     * 
     * @return The id used for the program tags node 
     */
    static private String getProgramTagsIdFromName (String task, String program) {
    	    	
    	// Built without separators, so program "Main" gives "PROGRAMMAINPROGRAM_TAGS". The task
    	// does not enter the id.
    	return PROGRAM_ID_PREFIX + program.trim().toUpperCase() + PROGRAM_TAGS_ID_PART;
    	
    }
    
    /**
     * 
     * @param add_on The add-on name
     * 
     * @return The id used for the add_on local tags node 
     */
    static private String getAddOnTagsIdFromName (String add_on) {
    	    	
    	// Built without separators, so add-on "Valve" gives "ADD_ONVALVEADD_ON_TAGS".
    	return ADD_ON_ID_PREFIX + add_on.trim().toUpperCase() + ADD_ON_TAGS_ID_PART;
    	
    }
    
    /**
     * 
     * @param task the task in which is the program whose name is provided
     * 
     * @param name The program name
     * 
     * @return The program node internal id
     */
    static public String getProgramIdFromName (String task, String name) {
    	    	
    	// Only the program name enters the id, so program "Main" gives "PROGRAM.MAIN" under any
    	// task. The id therefore stays valid when attachProgram2TaskNode moves the node, and
    	// lookups need not know the task. Two programs with the same name in different tasks share
    	// one id.
    	return PROGRAM_ID_PREFIX + ID_ATTRIBUTE_SEPARATOR + name.trim().toUpperCase();
    	
    }
    
    /**
     * 
     * @param name The add-on name
     * 
     * @return The add-on node internal id
     */
    static public String getAddOnIdFromName (String name) {
    	    	
    	// "Valve" gives "ADD_ON.VALVE".
    	return ADD_ON_ID_PREFIX + ID_ATTRIBUTE_SEPARATOR + name.trim().toUpperCase();
    	
    }

    /**
     * 
     * @param name The task name
     * 
     * @return The task node internal id, or the unscheduled programs node id when no task is given
     */
    static private String getTaskIdFromName (String name) {
    	
    	if ( name==null )
    		name = EMPTYSTRING;
    	
    	// The length is checked before trimming, so a name of only spaces is not treated as empty
    	// and gives "TASK.".
    	if ( name.length()==0 )
    		return UNSCHEDULED_PROGRAMS_PHASES_ID;
    	else
    		return TASK_ID_PREFIX + ID_ATTRIBUTE_SEPARATOR + name.trim().toUpperCase();   	
    	
    }
    
    /**
     * adds a node
     * 
     * @param document
     * 		the document
     * 
     * @param referenceId
     * 			 the id of the reference node
     * 
     * @param nodeName
     * 				The node name to insert
     * 
     * @param name
     * 				The node name attr value to insert
     * 
     * @param id
     * 				The node id attr value to insert
     * 
     * @param referenceType
     * 				Where to insert the node relative to the reference node
     * 				
     */
    private void addNode(GlipsQualimeterResultDocument document, String referenceId, String nodeName, String name, String id, int referenceType) {
    	
		// The reference element must already be in the document, so a log line whose parent node
		// has not been added yet cannot be placed.
		Element referenceElement = document.getElementById(referenceId);

		Element newElement = document.createElement(nodeName);
		
		newElement.setAttribute(ID_ATTRIBUTE, id);
		newElement.setAttribute(NAME_ATTRIBUTE, name);	
		
		switch(referenceType) {
		
			case INSERTBEFORE:
				// The new node becomes the preceding sibling of the reference node, not its child.
				referenceElement.getParentNode().insertBefore(newElement, referenceElement);
			break;
			
			case INSERTFIRSTCHILD:
				
				Node reference = referenceElement.getFirstChild();
				
				if (reference!=null)
					referenceElement.getParentNode().insertBefore(newElement, reference);
				else
					referenceElement.appendChild(newElement);
				
			break;
			
			case APPENDCHILD:
				referenceElement.appendChild(newElement);;
			break;
		
		}
		// Registers the new element's id. addAddOnNode and addProgramNode look up the node they
		// have just added, and later lines find their parent the same way, so this must run for
		// every added node.
		document.addId(newElement);
		
    }
        
    /**
     * adds a Task node
     * 
     * @param document
     * 		the document
     * 
     * @param name
     * 			 The task node name to insert
     * 				
     */
    private void addTaskNode(GlipsQualimeterResultDocument document, String name) {

    	    	
    	// Each task is inserted just before the unscheduled programs folder. Tasks therefore keep
    	// their log order and all stay ahead of that folder, which must already exist.
    	addNode(document, UNSCHEDULED_PROGRAMS_PHASES_ID, TASK_NODE, name, getTaskIdFromName(name), INSERTBEFORE);
    	
    }    
    
    /**
     * moves a program node under its task node 
     * 
     * @param document
     * 		the document
     * 
     * @param task
     * 			  The task node name
     * 
     * @param program
     * 				The program name
     * 				
     */
    private void attachProgram2TaskNode(GlipsQualimeterResultDocument document, String task, String program) {
    	    	    
		
		// Both lookups must succeed; otherwise the line has no effect.
		Element programElement = document.getElementById(getProgramIdFromName(task, program));
		// A null or empty task resolves to the unscheduled programs folder, so the program is
		// moved there.
		Element taskElement = document.getElementById(getTaskIdFromName(task));
		
		if (programElement != null && taskElement != null) {

	    	// The program node is detached from where it was created and appended as the last
	    	// child of the task node. Its id, tags node and routines move with it.
	    	programElement.getParentNode().removeChild(programElement);
	    	taskElement.appendChild(programElement);

		}

    }
    
    /**
     * 
     * @param taskName The task name
     * @param program The program name
     * @param name Program Tag name
     * @return Program TAG internal id
     */
    static public String getProgramTagId (String taskName, String program, String name) {
    	    	
    	
    	return getProgramTagsIdFromName(taskName, program) + ID_ATTRIBUTE_SEPARATOR + name.trim().toUpperCase();
    	
    }

    /**
     * modifies the controller node's name attribute
     * 
     * @param document
     * 		the document
     * 
     * @param name
     * 			the controller name
     * 
     */
    private void updateControllerNode(GlipsQualimeterResultDocument document, String name) {
    	
		// The controller node is never created here; it must already be in the document. Only its
		// name changes, e.g. "Line1" gives "Controller Line1".
		Element controller = document.getElementById(CONTROLLER_ID);

		controller.setAttribute(NAME_ATTRIBUTE, CONTROLLER_NAME_ATTRIBUTE_PREFIX + name);
		
    }    
    
    /**
     * 
     * @param tokens The node attribute name-value couples
     * @return The internal id of the result node, or null if there is none
     */
    static public String getResultIdFromTokens (Map<String, String> tokens) {
    	    	
    	// Follows the id scheme of addRSLogixElement so that a log line's tokens map back to a
    	// node id. Types without a mapping give null.
    	String id = null;

    	// A missing token that a branch needs raises NullPointerException, which is turned into a
    	// null id.
    	try {

	    	
	    	String type = tokens.get(TYPE);
	    	String name = tokens.get(NAME);
	    	String task = tokens.get(TASK);
	    	String program = tokens.get(PROGRAM);
	    	String add_on = tokens.get(ADD_ON);
	    	    	
	    	// The last item of a log line keeps the line's trailing semicolon, so "program=Main;"
	    	// is reduced to "Main" here.
	    	if (program !=null) {
	        	// Remove ";" last char 
	            if ( program.endsWith(";") )
	            	program = program.substring(0, program.length()-1);    		    
	    	}
	    	
	    	if(type.equalsIgnoreCase(CONTROLLERTYPE))
	
	    		id = null;
	    	
	    	else if (type.equalsIgnoreCase(TASKTYPE))
	    		
	    		id = getTaskIdFromName(name);
	    	
	    	else if(type.equalsIgnoreCase(PROGRAMTYPE))
	    		
	    		id = getProgramIdFromName(task, name);
	    	
	    	else if(type.equalsIgnoreCase(ADDONTYPE))
	    		
	    		id = getAddOnIdFromName(name);
	    	
	    	else if(type.equalsIgnoreCase(ROUTINETYPE))
	    		
	    		id = getRoutineIdFromName(task, program, add_on, name);
	    	
	    	else if (type.equalsIgnoreCase(CONTROLLERFAULTHANDLERTYPE)) {
	
	    		id = null;
	    		    		
	    	}	
	    	else if (type.equalsIgnoreCase(POWERUPHANDLERTYPE)) {

	    		id = null;
	    		    		
	    	}	
	    	else if (type.equalsIgnoreCase(STRINGTYPE)) {
	    	    		  
	    		id = getDataTypeIdFromName(name);    		    		
	    		
	    	}	
	    	else if ( type.equalsIgnoreCase(USERDEFINEDTYPE)) {
	    		    		  
	    		id = getDataTypeIdFromName(name);    		    		
	    		
	    	}	
	    	else if ( type.equalsIgnoreCase(ADDONDEFINEDTYPE)) {
	    		    		  
				id = null;		
	    		
	    	}	
	    	else if ( type.equalsIgnoreCase(PREDEFINEDTYPE)) {
	    		    		  
	    		id = null;		
	    		
	    	}	
	    	else if ( type.equalsIgnoreCase(MODULEDEFINEDTYPE)) {
	    		   		  
	    		id = null;		
	    		
	    	}	
	    	else if ( type.equalsIgnoreCase(IOCONFIGURATIONTYPE)) {
	    		    		
	    		id = null;		
	    		
	    	}	
	    	else if ( type.equalsIgnoreCase(CONTROLLERTAGTYPE)) {
	    		      
	    		id = getControllerTagId(name);
	   		    		
	    	}	
	    	else if ( type.equalsIgnoreCase(PROGRAMTAGTYPE)) {
	    		
	    		// The program tags id depends on the program name only, so an empty task yields
	    		// the same id as the real task used when the tag was added.
	    		id = getProgramTagId(EMPTYSTRING, program, name);
	   		    		
	    	}	
	    	else if ( type.equalsIgnoreCase(ADDONTAGTYPE)) {
	      
	    		id = getAddOnTagId(add_on, name);
	   		    		
	    	}	
	    	else
	    		
	    		id = null; 

    	}
    	catch(NullPointerException npe) {
    		
    		id = null; 
    		
    	}
    	
    	return id;
    	
    }
    

	/**
	 * @see AbstractResultBuilder#getBundle()
	 */
	protected Bundle getBundle() {
		return RSLogix5000QualPlugin.getDefault().getBundle();
	}

	/**
	 * @see AbstractResultBuilder#getLocationHelper()
	 */
	protected LocationHelper getLocationHelper() {
		return RSLogix5000LocationHelper.getInstance();
	}

	protected boolean addPLCElement(String line) {
		// The prefix is "type=", matched case-sensitively at the very start of the line. The
		// return value tells whether the line was consumed.
		if(line.startsWith(ADDRSLOGIXELEMENTPREFIX)) {
			addRSLogixElement(line, document);
			return true;
		}
		return false;
	}

	public void start(IProgressMonitor progressMonitor) {}		
}
