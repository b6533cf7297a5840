/*
 * Runs the external s7qual command on the selected Step7 files and hands its result file to a
 * ResultBuilder. Selected files are looked up by extension: ASC is the main source and symbols
 * file, AWL, GR7, SCL and S7 are the source files, and CFG and DIF are optional extras. Before
 * returning the main source, getMainSourceFile makes sure an S7 PDIAG file exists, generating one
 * from the source files when none is selected and adding it to structuredSelection.
 * getMissingFilesMessage gates the run on an existing ASC file and an existing AWL file.
 */
package fr.zallavel.glips.qualimeter.step7.core;

import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.qualimeter.core.RunQual;
import fr.zallavel.glips.qualimeter.step7.Messages;

import org.eclipse.core.resources.IFile;

/**
 * This class manages the call to the step7 tool that produces the result file. After this call, the result file is used by the
 * <code>ResultBuilder</code> class
 *
 *
 */
public abstract class RunStep7Qual extends RunQual {

	protected static final String AWL = "AWL";
	protected static final String GR7 = "GR7";
	protected static final String SCL = "SCL";
	protected static final String ASC = "ASC";
	protected static final String PDIAG_S7 = "S7";
	protected static final String CONFIG = "CFG";
	protected static final String DIF = "DIF";
	/**
	 * ASC, CFG and DIF are left out because each of them is passed with its own option prefix.
	 */
	protected static final String[] SOURCE_EXTENSIONS = new String[] { AWL, GR7, SCL, PDIAG_S7 };

	/**
	 * the result file encoding
	 */
	private static final String RESULT_FILE_ENCODING = null;

	/**
	 * the name of the qualimeter job
	 */
	private static final String QUALIMETER_JOB_NAME = Messages.getString("STEP7_QUALIMETER_JOB_NAME");
	/**
	 * Each prefix ends with a space so the file name follows it directly.
	 */
	private static final String SYMBOL_PREFIX = "--symbols ";
	private static final String EMPTY_STRING = "";

	protected static final String PLC_TYPE = "s7";
	private static final String CONFIG_PREFIX = "--config ";
	private static final String DIF_PREFIX = "--dif ";

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getQualimeterResultBuilder(org.eclipse.core.resources.IFile)
	 */
	public IGlipsStreamListener getQualimeterResultBuilder(final IFile resultFile) {
		// The rules file, the ASC main source and the result file are all passed along, with a
		// null encoding.
		return new ResultBuilder(getRulesFile(), RESULT_FILE_ENCODING, getMainSourceFile(), resultFile);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getJobName()
	 */
	protected String getJobName() {
		return QUALIMETER_JOB_NAME;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getMainSourceFile()
	 */
	protected IFile getMainSourceFile() {
		// This runs on every call, so the PDIAG file is generated only while no S7 file is in the
		// selection.
		addPDiagFile();
		return getSelectedFileByExtension(ASC);
	}

	private void addPDiagFile() {
		IFile s7PDiag = getSelectedFileByExtension(PDIAG_S7);
		if (s7PDiag == null) {
			// The generator is given all source-extension files but reads only those whose
			// extension is AWL.
			s7PDiag = S7PdiagGenerator.generateS7PdiagSimulator(getSelectedFilesByExtensions(SOURCE_EXTENSIONS));
			// Adding the file to the selection means later lookups by the S7 extension find it.
			structuredSelection.add(s7PDiag);
		}
	}

	/**
	 * The leading space separates this argument from the one before it, e.g. prefix "--symbols "
	 * and file a.asc give " --symbols " followed by the command-line form of a.asc.
	 */
	private String getCommandLine(final String prefix, final IFile file) {
		return " " + prefix + getFilenameForCommandLine(file);
	}

	private String getCommandLine(final IFile[] files) {
		String returnValue = EMPTY_STRING;
		for (int index = 0; index < files.length; index++) {
			// An empty prefix makes each file a bare space-separated argument; an empty array
			// yields an empty string.
			returnValue += getCommandLine(EMPTY_STRING, files[index]);
		}
		return returnValue;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getCommandLine()
	 */
	protected String getCommandLine() {
		// The order is the base command, then --symbols with the ASC file, then every source file,
		// then the optional config and dif options.
		String commandLine = super.getCommandLine() + getCommandLine(SYMBOL_PREFIX, getSelectedFileByExtension(ASC))
				+ getCommandLine(getSelectedFilesByExtensions(SOURCE_EXTENSIONS));
		if (getSelectedFileByExtension(CONFIG) != null) {
			commandLine += getCommandLine(CONFIG_PREFIX, getSelectedFileByExtension(CONFIG));
		}
		if (getSelectedFileByExtension(DIF) != null) {
			commandLine += getCommandLine(DIF_PREFIX, getSelectedFileByExtension(DIF));
		}
		return commandLine;
	}

	public String getCommandName() {
		return "run/s7qual";
	}

	public String getMissingFilesMessage() {
		final IFile fileASC = getSelectedFileByExtension(ASC);
		final IFile fileAWL = getSelectedFileByExtension(AWL);
		// Only ASC and AWL are required; GR7, SCL, CFG and DIF files may be absent.
		if ((fileASC != null) && fileASC.exists() && (fileAWL != null) && fileAWL.exists()) {
			return EMPTY_STRING;
		} else {
			return Messages.getString("RunStep7Qual.requiredFiles");
		}
	}
}
