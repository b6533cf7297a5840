/*
 * Shared base for the codesys qualimeter actions. It picks the program file from the selection,
 * adds its name to the inherited command line, and supplies the job name and a ResultBuilder for
 * the result file. Subclasses decide whether the process runs locally or remotely.
 */
package fr.zallavel.glips.qualimeter.codesys.core;

import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.qualimeter.codesys.Messages;
import fr.zallavel.glips.qualimeter.core.RunQual;

import org.eclipse.core.resources.IFile;

public abstract class RunCodesysQual extends RunQual {

    protected static final String EXP = "EXP";
    protected static final String XML = "XML";
    protected static final String EXPORT = "EXPORT";

    protected static final String QUALIMETER_JOB_NAME = Messages.getString("CODESYS_QUALIMETER_JOB_NAME");
    /**
     * Passed unchanged to each ResultBuilder as the result file encoding.
     */
    protected static final String RESULT_FILE_ENCODING = null;

    protected static final String PLC_TYPE = "codesys";

    public IGlipsStreamListener getQualimeterResultBuilder(final IFile resultFile) {
	return new ResultBuilder(getRulesFile(), RESULT_FILE_ENCODING, getMainSourceFile(), resultFile);
    }

    protected String getJobName() {
	return QUALIMETER_JOB_NAME;
    }

    /**
     * Extensions are tried in a fixed order: XML first, then EXP, then EXPORT. The first match
     * wins, and null comes back when none of them is selected.
     */
    protected IFile getMainSourceFile() {
	IFile selectedFile = getSelectedFileByExtension(XML);

	if (selectedFile != null) {
	    return selectedFile;
	}

	selectedFile = getSelectedFileByExtension(EXP);

	if (selectedFile != null) {
	    return selectedFile;
	}

	return getSelectedFileByExtension(EXPORT);
    }

    @Override
    protected String getCommandLine() {

	// The file name is appended after a single space. When no XML, EXP or EXPORT file is selected,
	// null is passed to getFilenameForCommandLine.
	return super.getCommandLine() + " " + getFilenameForCommandLine(getMainSourceFile());
    }

    public String getCommandName() {
	return "run/codesysqual";
    }
}
