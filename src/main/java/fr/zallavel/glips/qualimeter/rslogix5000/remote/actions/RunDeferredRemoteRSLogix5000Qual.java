/*
 * Replays a qualimeter run that already happened remotely instead of starting a new one.
 * runDeferred records which log to read, loads the selection and triggers the inherited run. That
 * run later asks getProcess for a process, which here streams the stored log from the PLC program
 * of the first selected resource. The action is offered only when the selection contains an L5K
 * file.
 */
package fr.zallavel.glips.qualimeter.rslogix5000.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.rslogix5000.core.RunRSLogix5000Qual;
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

public class RunDeferredRemoteRSLogix5000Qual extends RunRSLogix5000Qual implements IDeferredAction {

	/**
	 * Name of the remote log to replay. runDeferred sets it and getProcess reads it, so it stays
	 * null until a deferred run has started.
	 */
	private String logFile;
    protected static final String BINARY_NAME = "rockwellqual";

    @Override
    protected Process getProcess(IProgressMonitor monitor)
            throws KeyManagementException, NoSuchAlgorithmException, IOException, BadProgramCodeException,
            ParserConfigurationException, CoreException, ProgramdataNotfoundException, HTTPStatusException {
        // The first selected element is cast to IResource, so the selection must hold a workspace
        // resource. The authenticator and the monitor are passed on to the remote program lookup.
        PLCProgram program = new PLCProgram((IResource) structuredSelection.getFirstElement(),
                new EclipseGlipsAuthenticator(), monitor);
        InputStream is = program.getFile(logFile);
        return new ProcessFromRemoteLog(is, monitor);
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isDeferredRunEnabled(IStructuredSelection selection) {
        boolean enabled = false;
        
        if (getSelectedFileByExtension(selection, L5K) != null) {
            enabled = true;
        }
        return enabled;
    }

    @Override
    public boolean isBinaryName(String binaryname) {
        // Matches when the given name is a prefix of "rockwellqual", so "rockwell" matches and
        // "rockwellqual2" does not.
        return BINARY_NAME.startsWith(binaryname);
    }

    @Override
    public void runDeferred(IAction action, IWorkbenchPart targetPart, String logFile, ISelection selection) {
        // Must be stored before run(action), because run ends in getProcess, which reads this
        // field.
        this.logFile = logFile;
        this.setActivePart(action, targetPart);
        selectionChanged(action, selection);
        run(action);
    }
    
    @Override
    public String getMissingFilesMessage() {
        return "";
    }
}
