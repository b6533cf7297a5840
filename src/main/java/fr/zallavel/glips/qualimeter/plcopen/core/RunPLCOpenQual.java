package fr.zallavel.glips.qualimeter.plcopen.core;

import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.qualimeter.core.RunQual;

import org.eclipse.core.resources.IFile;

public abstract class RunPLCOpenQual extends RunQual {

	/**
	 * The extension of the usedFile
	 */
	protected final static String XML = "XML"; //$NON-NLS-1$

	/**
	 * The name of the qualimeter job
	 */
	protected final static String QUALIMETER_JOB_NAME = "PLC Checker Plcopen"; //$NON-NLS-1$

	/**
	 * the encoding of the result file
	 */
	protected final static String RESULT_FILE_ENCODING = null;

	/**
	 * the plcopenqual type name
	 */
	protected final static String PLC_TYPE = "plcopen";

	/**
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getQualimeterResultBuilder
	 *      (org.eclipse.core.resources.IFile)
	 */
	@Override
	public IGlipsStreamListener getQualimeterResultBuilder(final IFile resultFile) {

		// The rules file and the selected XML source come from the current run, and the result
		// file is passed in by the caller.
		final ResultBuilder resultBuilder = new ResultBuilder(getRulesFile(),
				RESULT_FILE_ENCODING, getMainSourceFile(), resultFile);

		return resultBuilder;
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getJobName()
	 */
	@Override
	protected String getJobName() {
		return QUALIMETER_JOB_NAME;
	}

	/*
	 * returns the main source file
	 */
	@Override
	protected IFile getMainSourceFile() {
		// The main source is the selected file with the "XML" extension, and the command line uses
		// it.
		return getSelectedFileByExtension(XML);
	}

	/**
	 * return the command line for the selected qualimeter source file
	 * 
	 * @return the corresponding command line
	 */
	@Override
	protected String getCommandLine() {

		// the command
		String command = super.getCommandLine();

		// the xml source file
		final String xmlFileName = getFilenameForCommandLine(getMainSourceFile());
		// The XML file name is appended after one space, so a base command "cmd" with "prog.xml"
		// gives "cmd prog.xml".
		command += " " + xmlFileName;

		System.out.println("Command line : " + command);

		return command;
	}

	/**
	 * the name of the command run for the plcopen qualimeter
	 */
	public String getCommandName() {
		return "run/plcopenqual";
	}
}
