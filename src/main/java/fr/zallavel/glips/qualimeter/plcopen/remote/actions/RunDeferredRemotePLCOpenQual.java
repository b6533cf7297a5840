package fr.zallavel.glips.qualimeter.plcopen.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.plcopen.core.RunPLCOpenQual;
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
 * This class is an action to launch plugin PLC Checker.
 */
public class RunDeferredRemotePLCOpenQual extends RunPLCOpenQual implements IDeferredAction {

	/**
	 * the log file to download
	 */
	private String logFile;
	
	/**
	 * the runnable binary name
	 */
	protected static final String BINARY_NAME = "plcopenqual";

	/**
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getProcess(IProgressMonitor
	 *      )
	 */
	@Override
	protected Process getProcess(final IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			IOException, BadProgramCodeException,
			ParserConfigurationException, CoreException,
			ProgramdataNotfoundException, HTTPStatusException {

		// Only the first selected element is used, and it must be an IResource or the cast throws.
		final IResource elt = (IResource) structuredSelection.getFirstElement();

		final PLCProgram program = new PLCProgram(elt,
				new EclipseGlipsAuthenticator(), monitor);

		// Instead of running a command, the log named by logFile is fetched and replayed as the
		// process output, so logFile must already be set by runDeferred.
		final InputStream is = program.getFile(logFile);

		return new ProcessFromRemoteLog(is, monitor);
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#isLocal()
	 */
	@Override
	public boolean isLocal() {
		return false;
	}

	/**
	 * Return true if a plugin run deferred should be enabled with the given
	 * selection.
	 * 
	 * @param structuredSelection
	 *            The tree current selection.
	 * @return True if a plugin run deferred should be enabled with the given
	 *         selection, false otherwise.
	 */
	@Override
	public boolean isDeferredRunEnabled(
			final IStructuredSelection structuredSelection) {
		// Enabled exactly when the given selection holds a file with the "XML" extension.
		if (getSelectedFileByExtension(structuredSelection, XML) != null) {
			return true;
		}
		return false;
	}

	/**
	 * @see fr.zallavel.glips.remote.actions.IDeferredAction#isBinaryName(java.lang.String)
	 */
	@Override
	public boolean isBinaryName(String binaryname) {
		return BINARY_NAME.startsWith(binaryname);
	}

	/**
	 * @see fr.zallavel.glips.remote.actions.IDeferredAction#runDeferred(org.eclipse.jface.action.IAction,
	 *      org.eclipse.ui.IWorkbenchPart, java.lang.String,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void runDeferred(final IAction action,
			final IWorkbenchPart targetPart, final String logFile,
			final ISelection selection) {
		// Stored before run(action) because getProcess reads it to choose the log to download.
		this.logFile = logFile;
		setActivePart(action, targetPart);
		// The part and selection are handed over before run(action) so the run acts on this
		// selection.
		selectionChanged(action, selection);
		run(action);
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getMissingFilesMessage()
	 */
	@Override
	public String getMissingFilesMessage() {
		// An empty string reports that no required file is missing, so a deferred run never blocks
		// on local files.
		return "";
	}
}
