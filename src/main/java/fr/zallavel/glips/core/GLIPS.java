package fr.zallavel.glips.core;

/**
 * All the informations linked with the GLIPS development user's interface.
 */
public class GLIPS
{	
	/**
	 * GLIPS GQP process termination command.
	 */
	public static final String GLIPS_PROCESS_TERMINATION_COMMAND = "quit";
	
	/**
	 * GLIPS GQP process termination character.
	 */
	public static final char GLIPS_PROCESS_TERMINATION_CHAR = 'q';
	
	/**
	 * The program data file name.
	 */
	public static final String PROGRAM_DATA_FILE_NAME = ".programdata";
	
}
