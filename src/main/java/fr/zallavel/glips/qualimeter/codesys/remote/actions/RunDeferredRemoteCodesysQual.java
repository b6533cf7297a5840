/*
 * Replays a qualimeter run from a log stored on the remote server, instead of running the tool
 * again. runDeferred stores the log name and the selection, then starts the run. getProcess later
 * reads the named log through PLCProgram and wraps the stream as a process. The action is enabled
 * only for selections holding an EXP, XML or EXPORT file.
 */
package fr.zallavel.glips.qualimeter.codesys.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.codesys.core.RunCodesysQual;
import fr.zallavel.glips.remote.EclipseGlipsAuthenticator;
import fr.zallavel.glips.remote.ProcessFromRemoteLog;
import fr.zallavel.glips.remote.actions.IDeferredAction;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Run the codesys qualimeter from a remote log of the selected program
 */
public class RunDeferredRemoteCodesysQual extends RunCodesysQual implements IDeferredAction {
    /**
     * Set by runDeferred. getProcess uses it to name the remote log to fetch.
     */
    private String logFile;

    // name of the default binary file
    protected static final String BINARY_NAME = "codesysqual";

    protected Process getProcess(final IProgressMonitor monitor) throws KeyManagementException,
	    NoSuchAlgorithmException, IOException, BadProgramCodeException, ParserConfigurationException, CoreException,
	    ProgramdataNotfoundException, HTTPStatusException {

	// The first selected element must be an IResource, or the cast throws ClassCastException.
	PLCProgram program = new PLCProgram((IResource) structuredSelection.getFirstElement(),
		new EclipseGlipsAuthenticator(), monitor);

	// The downloaded log stream stands in for the output of a live process.
	InputStream is = program.getFile(logFile);
	return new ProcessFromRemoteLog(is, monitor);
    }

    public boolean isLocal() {

	return false;
    }

    public boolean isDeferredRunEnabled(final IStructuredSelection selection) {

	if ((getSelectedFileByExtension(selection, EXP) != null) || (getSelectedFileByExtension(selection, XML) != null)
		|| (getSelectedFileByExtension(selection, EXPORT) != null)) {
	    return true;
	}

	return false;
    }

    public boolean isBinaryName(final String binaryname) {
	// Any prefix of the binary name matches. For example, "codesys" gives true and "codesysqualx"
	// gives false.
	return BINARY_NAME.startsWith(binaryname);
    }

    public void runDeferred(final IAction action, final IWorkbenchPart targetPart, final String logFile,
	    final ISelection selection) {
	// The log name is stored before the selection and run calls, so it is already set when
	// getProcess reads it.
	this.logFile = logFile;
	setActivePart(action, targetPart);
	selectionChanged(action, selection);
	run(action);
    }

    public String getMissingFilesMessage() {
	// An empty message is returned for every selection.
	return "";
    }
}
