/*
 * Replays a UnityQual analysis whose output already sits in a log file on the server, instead of
 * starting a new process. runDeferred records the log path and applies the action's part and
 * selection, then runs the action. getProcess fetches that log for the first selected resource and
 * wraps it as a Process through ProcessFromRemoteLog.
 */
package fr.zallavel.glips.qualimeter.unity.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.unity.core.RunUnityQual;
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
 * The action which runs UnityQual for remote files, with a log file.
 */
public class RunDeferredRemoteUnityQual extends RunUnityQual implements
		IDeferredAction {
	/**
	 * Server path of the log file; it stays null until runDeferred sets it, and getProcess reads
	 * it.
	 */
	private String logFile;
	protected static final String BINARY_NAME = "unityqual";

	@Override
	protected Process getProcess(IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			IOException, ParserConfigurationException, CoreException,
			ProgramdataNotfoundException, HTTPStatusException,
			BadProgramCodeException {
		// The first element of the selection must be an IResource, or the cast fails.
		PLCProgram program = new PLCProgram(
				(IResource) structuredSelection.getFirstElement(),
				new EclipseGlipsAuthenticator(), monitor);
		InputStream is = program.getFile(logFile);
		return new ProcessFromRemoteLog(is, monitor);
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public String getMissingFilesMessage() {
		return "";
	}

	/**
	 * analyzes the current selection and set the enabling state of this action
	 */
	public boolean isDeferredRunEnabled(IStructuredSelection selection) {
		// Enabled when the selection yields a file with extension XEF or ZEF; XEF is tried first.
		if (getSelectedFileByExtension(selection, "XEF") != null
				|| getSelectedFileByExtension(selection,
						"ZEF") != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isBinaryName(String binaryname) {
		// Prefix test on the constant: "unity" and "unityqual" match, but "unityqual.exe" does
		// not.
		return BINARY_NAME.startsWith(binaryname);
	}

	/**
	 * runs the deferred action on the selection
	 * 
	 * @param action
	 *            an IAction
	 * @param targetPart
	 *            an IWorkbenchPart
	 * @param logFile
	 *            the log file path on the server
	 * @param selection
	 *            an ISelection
	 */
	@Override
	public void runDeferred(IAction action, IWorkbenchPart targetPart,
			String logFile, ISelection selection) {
		// Stored before the selection is applied and the action runs, because getProcess depends
		// on it.
		this.logFile = logFile;
		setActivePart(action, targetPart);
		selectionChanged(action, selection);
		run(action);
	}
}
