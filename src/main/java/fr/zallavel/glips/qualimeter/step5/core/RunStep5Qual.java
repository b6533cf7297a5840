package fr.zallavel.glips.qualimeter.step5.core;

import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.qualimeter.core.RunQual;
import fr.zallavel.glips.qualimeter.step5.Messages;

import org.eclipse.core.resources.IFile;

/**
 * 
 * represents the run of Step5 qualimeters operation
 *
 */
public abstract class RunStep5Qual extends RunQual
{
	/**
	 * the extensions associated to Step5 source files
	 */
	protected static final String S5D="s5d";
	/**
	 * SEQ is not a source extension. A selected .seq file is only passed behind the symbols
	 * option.
	 */
	protected static final String SEQ="seq";
	protected static final String[] SOURCE_EXTENSIONS={S5D};
	
	/**
	 * the encoding of the qualimeter result file
	 */
	private static final String RESULT_FILE_ENCODING=null;
	
	/**
	 * the job name
	 */
	private static final String QUALIMETER_JOB_NAME=Messages.getString("STEP5_QUALIMETER_JOB_NAME");
	
	/**
	 * the empty string
	 */
	private static final String EMPTY_STRING="";
	
	protected static final String PLC_TYPE="s5";
	
	/**
	 * The trailing space separates the option from the file name that follows it.
	 */
	private static final String SYMBOL_PREFIX="--symbols ";
		
	public IGlipsStreamListener getQualimeterResultBuilder(IFile resultFile)
	{
		return new ResultBuilder(getRulesFile(),RESULT_FILE_ENCODING,
				getMainSourceFile(),resultFile);
	}

	protected String getJobName()
	{
		return QUALIMETER_JOB_NAME;
	}
	
	protected IFile getMainSourceFile()
	{
		return getSelectedFileByExtension(S5D);
	}	
	
	/**
	 * returns the command line for the given s5 file
	 * @param  prefix : the parameter to appear in command line
	 * @param file the file for which to find the corresponding command
	 * @return the command line for the given s5 file
	 */
	private String getCommandLine(String prefix,IFile file)
	{
		// The leading space separates this argument from the preceding ones.
		return (" "+prefix+getFilenameForCommandLine(file));
	}
	
	/**
	 * returns the command line for the given s5 files
	 * @param  files : the files for which to find the corresponding command
	 * @return the command line for the given s5 file
	 */
	private String getCommandLine(IFile[] files)
	{
		String returnValue=EMPTY_STRING;
		
		for (int index = 0; index < files.length; index++) {
			returnValue+=getCommandLine(EMPTY_STRING, files[index]);
		}
		
		return returnValue;
	}	

	@Override
	protected String getCommandLine() {
		// The result is the base command, then one argument per selected .s5d file, then "
		// --symbols <seq file>" when a .seq file is selected.
		String commandLine = super.getCommandLine()+getCommandLine(getSelectedFilesByExtensions(SOURCE_EXTENSIONS));
			
		if(getSelectedFileByExtension(SEQ)!=null){
			commandLine += getCommandLine(SYMBOL_PREFIX, getSelectedFileByExtension(SEQ));
		}
		
		return commandLine;
	}

	public String getCommandName()
	{
		return "run/s5qual";
	}

	public String getMissingFilesMessage() {
		return EMPTY_STRING;
	}

}
