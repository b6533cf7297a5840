package fr.zallavel.glips.qualimeter.rslogix5000.core;

import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.qualimeter.core.RunQual;
import fr.zallavel.glips.qualimeter.rslogix5000.Messages;

import org.eclipse.core.resources.IFile;

/**
 * The base class of the RSLogix 5000 Qualimeter analysis support
 * 
 *
 */
public abstract class RunRSLogix5000Qual extends RunQual {

	protected static final String L5K = "l5k";
	protected static final String[] SOURCE_EXTENSIONS = { L5K };

	// encoding of the result file
	private static final String RESULT_FILE_ENCODING = null;
	private static final String QUALIMETER_JOB_NAME = Messages.getString("RSLOGIX5000_QUALIMETER_JOB_NAME");
	private static final String EMPTY_STRING = "";

	/**
	 * The PLC selector type that matches this action
	 */
	protected static final String PLC_TYPE = "rockwell";

	public IGlipsStreamListener getQualimeterResultBuilder(IFile resultFile) {
		// The main source file is null when no L5K file is selected; the encoding passed here is
		// always null.
		return new ResultBuilder(getRulesFile(), RESULT_FILE_ENCODING , getMainSourceFile(), resultFile);
	}
	
	@Override
	protected String getJobName() {
		return QUALIMETER_JOB_NAME;
	}

	/**
	 * Finds the main source file of the RSLogix 5000 project
	 * 
	 * @return IFile pointing to the main L5K file if it can be found, else null
	 */
	protected IFile getMainSourceFile() {
		IFile returnValue = null;

		// getting the main source file
		returnValue = getSelectedFileByExtension(L5K);

		return returnValue;
	}

	/**
	 * Returns a command line (including file name) for an IFile element
	 * 
	 * @param option
	 *            the start of the command line (examples: "-ed ", "-if ")
	 * @param file
	 *            the file to analyse
	 * @return the command line part for the file
	 */
	private String getCommandLine(String option, IFile file) {
		// Each part starts with a space so parts can be appended one after another; an option such
		// as "-if " goes between that space and the file name.
		return new StringBuilder(EMPTY_STRING).append(" ").append(option)
				.append(getFilenameForCommandLine(file)).toString();
	}

	/**
	 * Returns a command line (including file names) for a complete set of IFile
	 * elements
	 * 
	 * @param files
	 *            the file array
	 * @return the command line part for all the files
	 */
	private String getCommandLine(IFile[] files) {
		String returnValue = EMPTY_STRING;

		// An empty array adds nothing, so the command line is left as the base alone.
		for (int index = 0; index < files.length; index++) {
			returnValue = new StringBuilder(returnValue)
					.append(getCommandLine(EMPTY_STRING, files[index]))
					.toString();
		}

		return returnValue;
	}

	/**
	 * @see RunQual#getCommandLine()
	 */
	@Override
	protected String getCommandLine() {
		// The base command line from the parent comes first, then one part per selected L5K file,
		// in selection order.
		String commandLine = new StringBuilder(String.valueOf(super.getCommandLine()))
				.append(getCommandLine(getSelectedFilesByExtensions(SOURCE_EXTENSIONS))).toString();
		return commandLine;
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getCommandName()
	 */
	@Override
	public String getCommandName() {
		// The remote actions send this name as the command to run.
		return "run/rockwellqual";
	}
}
