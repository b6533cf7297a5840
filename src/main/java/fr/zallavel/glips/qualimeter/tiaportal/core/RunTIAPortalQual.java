/*
 * Runs the tiaportalqual command on the selected TIA Portal files and turns its output into a
 * qualimeter result. The main source is the selected ZIP file. The command line is the parent's
 * command line plus every selected file with a ZIP, XML, SCL or EXPORTED extension. Output lines
 * go to a ResultBuilder built from the rules file, the ZIP and the result file. Subclasses decide
 * how the process is started.
 */
package fr.zallavel.glips.qualimeter.tiaportal.core;

import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.qualimeter.core.RunQual;
import fr.zallavel.glips.qualimeter.tiaportal.Messages;

import org.eclipse.core.resources.IFile;

/**
 * This class implements the implementation of the tiaportalqual command
 * 
 * 
 */
public abstract class RunTIAPortalQual extends RunQual {

	/**
	 * Constant
	 */
	protected static final String ZIP = "ZIP";

	/**
	 * Constant
	 */
	protected static final String XML = "XML";

	/**
	 * Constant
	 */
	protected static final String SCL = "SCL";

	/**
	 * Constant
	 */
	protected static final String EXP = "EXPORTED";

	/**
	 * Contains the file extensions of the source files passed on the
	 * command line
	 */
	protected static final String[] SOURCE_EXTENSIONS = { ZIP, XML, SCL, EXP };

	private static final String RESULT_FILE_ENCODING = null;

	/**
	 * Resolved once when the class loads; if the key is absent, Messages returns it wrapped in '!'
	 * characters.
	 */
	private static final String QUALIMETER_JOB_NAME = Messages
			.getString("TIAPORTAL_QUALIMETER_JOB_NAME");
	private static final String EMPTY_STRING = "";

	protected static final String PLC_TYPE = "tiaportal";

	public IGlipsStreamListener getQualimeterResultBuilder(IFile resultFile) {
		return new ResultBuilder(getRulesFile(), RESULT_FILE_ENCODING,
				getMainSourceFile(), resultFile);
	}

	protected String getJobName() {
		return QUALIMETER_JOB_NAME;
	}

	@Override
	protected IFile getMainSourceFile() {
		return getSelectedFileByExtension(ZIP);
	}

	private String getCommandLine(String prefix, IFile file) {
		// Each file becomes a leading space, the prefix, then its command-line filename, so with
		// an empty prefix a file gives " name".
		return new StringBuilder(" ").append(prefix).append(
				getFilenameForCommandLine(file)).toString();
	}

	private String getCommandLine(IFile[] files) {
		String returnValue = EMPTY_STRING;

		for (int i = 0; i < files.length; i++) {
			// Concatenates one such fragment per file; an empty array returns the empty string,
			// leaving the parent's command line unchanged.
			returnValue = returnValue + getCommandLine(EMPTY_STRING, files[i]);
		}
		return returnValue;
	}

	@Override
	protected String getCommandLine() {
		String commandLine = super.getCommandLine()
				+ getCommandLine(getSelectedFilesByExtensions(SOURCE_EXTENSIONS));

		return commandLine;
	}

	public String getCommandName() {
		return "run/tiaportalqual";
	}

	public String getMissingFilesMessage() {
		IFile fileZIP = getSelectedFileByExtension(ZIP);
		// Only the ZIP is required: a message is returned when it is not selected or does not
		// exist on disk, and an empty string means nothing is missing.
		if (fileZIP == null || !fileZIP.exists())
			return Messages.getString("RunTiaportalQual.requiredFiles");
		return EMPTY_STRING;
	}

}
