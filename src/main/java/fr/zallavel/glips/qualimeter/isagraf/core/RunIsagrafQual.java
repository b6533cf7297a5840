/*
 * Base of the Isagraf quality runs, where the main source is the selected .zip file. That file is
 * appended to the inherited command line and also given, with the rules file and a null encoding,
 * to the ResultBuilder that the run uses as its stream listener. Subclasses decide how the process
 * is obtained.
 */
package fr.zallavel.glips.qualimeter.isagraf.core;

import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.qualimeter.core.RunQual;
import fr.zallavel.glips.qualimeter.isagraf.Messages;

import org.eclipse.core.resources.IFile;

public abstract class RunIsagrafQual extends RunQual{
	
	protected final static String ZIP = "zip";
	
	// name qualimeter job
	protected final static String QUALIMETER_JOB_NAME = Messages.getString("ISAGRAF_QUALIMETER_JOB_NAME");
	/**
	 * A null encoding is passed as is to every ResultBuilder this class creates.
	 */
	protected final static String RESULT_FILE_ENCODING = null;
	protected final static String PLC_TYPE = "isagraf"; 	//$NON-NLS-1$
	
	// (non-Javadoc)
	// @see
	// fr.zallavel.glips.qualimeter.core.RunQual#getQualimeterResultBuilder(org.eclipse.core.resources.IFile)
	public IGlipsStreamListener getQualimeterResultBuilder(IFile resultFile) {
		return new ResultBuilder(getRulesFile(), RESULT_FILE_ENCODING,
				getMainSourceFile(), resultFile);
	}
	
	// (non-Javadoc)
	// @see
	// fr.zallavel.glips.qualimeter.core.RunQual#getJobName()
	protected String getJobName() {
		return QUALIMETER_JOB_NAME;
	}
	
	protected IFile getMainSourceFile() {
		// Both the command line and the result builder take their source file from here.
		return getSelectedFileByExtension(ZIP);
	}
	
	// (non-Javadoc)
	// @see
	// fr.zallavel.glips.qualimeter.core.RunQual#getCommandLine()
	protected String getCommandLine() {
		// The result is the inherited line, one space, then the zip name as formatted by
		// getFilenameForCommandLine, e.g. base line followed by " prog.zip".
		final String commandLine = super.getCommandLine() + " "
				+ getFilenameForCommandLine(getMainSourceFile());

		return commandLine;
	}
	
	public String getCommandName() {
		return "run/isagrafqual";
	}
}
