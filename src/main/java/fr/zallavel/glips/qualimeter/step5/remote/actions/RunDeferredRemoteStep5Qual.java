/*
 * Runs the Step5 qualimeter in deferred mode by reading a log that is already stored remotely
 * instead of launching the command. runDeferred records the log name and the selection and then
 * starts the run. getProcess fetches that log for the first selected resource.
 */
package fr.zallavel.glips.qualimeter.step5.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.step5.core.RunStep5Qual;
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
 * represents the run results generation of the Step5 qualimeter operation
 * 
 */
public class RunDeferredRemoteStep5Qual extends RunStep5Qual implements
		IDeferredAction {

	/**
	 * Name of the remote log to read. It must be set by runDeferred before run, because getProcess
	 * reads it.
	 */
	private String logFile;
	/**
	 * the binary name
	 */
	protected static final String BINARY_NAME = "s5qual";

	@Override
	protected Process getProcess(IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			IOException, BadProgramCodeException,
			ParserConfigurationException, CoreException,
			ProgramdataNotfoundException, HTTPStatusException {
		// Opens the program behind the first selected resource and downloads the named log file.
		// The stream is then wrapped as a Process, so the usual result building consumes the
		// stored log.
		PLCProgram program = new PLCProgram(
				(IResource) structuredSelection.getFirstElement(),
				new EclipseGlipsAuthenticator(), monitor);

		InputStream is = program.getFile(logFile);
		return new ProcessFromRemoteLog(is, monitor);
	}

	public boolean isLocal() {
		return false;
	}

	public boolean isDeferredRunEnabled(IStructuredSelection selection) {
		boolean enabled = false;
		// Deferred runs are enabled only when the selection holds an .s5d file.
		if (getSelectedFileByExtension(selection, S5D) != null) {
			enabled = true;
		}
		return enabled;
	}
		
	public boolean isBinaryName(String binaryname) {
		// True when the given name is a prefix of "s5qual", so both "s5" and "s5qual" match.
		return BINARY_NAME.startsWith(binaryname);
	}

	public void runDeferred(IAction action, IWorkbenchPart targetPart,
			String logFile, ISelection selection) {
		// The log name is stored first, and the part and selection are set before run, so that
		// getProcess sees them.
		this.logFile = logFile;
		setActivePart(action, targetPart);
		selectionChanged(action, selection);
		run(action);
	}
}
