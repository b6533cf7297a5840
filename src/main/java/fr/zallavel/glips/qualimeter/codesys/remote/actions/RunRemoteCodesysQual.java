/*
 * Runs the codesys qualimeter on a remote server. It builds the remote process from the command
 * name, the command line and the current selection. It also reports an error message when the
 * selection lacks a usable program file.
 */
package fr.zallavel.glips.qualimeter.codesys.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.codesys.Messages;
import fr.zallavel.glips.qualimeter.codesys.core.RunCodesysQual;
import fr.zallavel.glips.remote.EclipseRemoteProcess;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Run The codesys qualimeter based on the content of the selected file
 */
public class RunRemoteCodesysQual extends RunCodesysQual {

    public boolean isLocal() {
	return false;
    }

    protected Process getProcess(final IProgressMonitor monitor) throws KeyManagementException,
	    NoSuchAlgorithmException, CoreException, IOException, ParserConfigurationException,
	    ProgramdataNotfoundException, HTTPStatusException, BadProgramCodeException {

	// The command line already ends with the name of the main source file that RunCodesysQual
	// selected.
	return EclipseRemoteProcess.create(getCommandName(), getCommandLine(), getStructuredSelection(), monitor);
    }

    public String getMissingFilesMessage() {
	IFile fileExp = getSelectedFileByExtension(EXP);
	IFile fileExport = getSelectedFileByExtension(EXPORT);
	IFile fileXml = getSelectedFileByExtension("xml");
	// The required-files message is returned only when none of the three extensions is selected.
	// Otherwise the empty string is returned.
	if (fileExp == null && fileExport == null && fileXml == null) {
	    return Messages.getString("RunRemoteCodesysQual.requiredFiles");
	}
	return "";
    }
}
