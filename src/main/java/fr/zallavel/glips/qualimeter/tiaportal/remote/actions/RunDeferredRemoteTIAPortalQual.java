/*
 * Replays an earlier remote tiaportalqual run from its stored log instead of starting a new one.
 * runDeferred stores the log file name, applies the part and selection, then calls run. getProcess
 * later reads that log from the PLC program of the first selected resource. It wraps the log
 * stream as a process, so the inherited result handling reads it like live output. logFile must
 * therefore be set before run is called.
 */
package fr.zallavel.glips.qualimeter.tiaportal.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.tiaportal.core.RunTIAPortalQual;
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
 * This class implements the implementation of the tiaportalqual command
 * 
 */
public class RunDeferredRemoteTIAPortalQual extends RunTIAPortalQual implements
		IDeferredAction {

	/**
	 * Set only by runDeferred and read by getProcess; it stays null if run is reached another way.
	 */
	private String logFile;

	// constants
	protected static final String BINARY_NAME = "tiaportalqual";

	protected Process getProcess(IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			IOException, BadProgramCodeException, ParserConfigurationException,
			CoreException, ProgramdataNotfoundException, HTTPStatusException {
		// lecture du log distant
		PLCProgram program = new PLCProgram((IResource) structuredSelection
				.getFirstElement(), new EclipseGlipsAuthenticator(), monitor);
		// The log is fetched through the PLC program, authenticated with an
		// EclipseGlipsAuthenticator.
		InputStream is = program.getFile(logFile);

		return new ProcessFromRemoteLog(is, monitor);
	}

	public boolean isLocal() {
		return false;
	}

	public boolean isDeferredRunEnabled(IStructuredSelection selection) {
		boolean enabled = false;

		// Either a ZIP or an XML file enables the action, but getMissingFilesMessage still reports a
		// missing ZIP.
		if (getSelectedFileByExtension(selection, ZIP) != null
				|| getSelectedFileByExtension(selection, XML) != null)
			enabled = true;

		return enabled;
	}

	public boolean isBinaryName(String binaryname) {
		// True when the given text is a prefix of "tiaportalqual": "tiaportal" matches,
		// "tiaportalqualx" does not, and an empty string matches.
		return RunDeferredRemoteTIAPortalQual.BINARY_NAME
				.startsWith(binaryname);
	}

	public void runDeferred(IAction action, IWorkbenchPart targetPart,
			String logFile, ISelection selection) {
		// Must come before run, since getProcess reads this field while run executes.
		this.logFile = logFile;
		setActivePart(action, targetPart);
		selectionChanged(action, selection);
		run(action);
	}
}
