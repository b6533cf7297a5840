/*
 * Deferred remote Isagraf run that replays a log instead of launching a command. runDeferred
 * stores the log file name, sets the active part and the selection, then calls run. When run
 * reaches getProcess, that stored name is read from the PLC program built on the first selected
 * resource, and the stream is wrapped as a process. logFile therefore has to be set before run
 * starts.
 */
package fr.zallavel.glips.qualimeter.isagraf.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.isagraf.core.RunIsagrafQual;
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

public class RunDeferredRemoteIsagrafQual extends RunIsagrafQual implements IDeferredAction{
	
	/**
	 * Holds the log name given to runDeferred. It is null until that call is made.
	 */
	private String logFile;
	
	protected static final String BINARY_NAME = "isagrafqual";
	
	@Override
	protected Process getProcess(IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			IOException, BadProgramCodeException,
			ParserConfigurationException, CoreException,
			ProgramdataNotfoundException, HTTPStatusException {
		
		// The first selected element is cast to IResource, so a selection starting with any other
		// kind of object throws ClassCastException here.
		final PLCProgram program = new PLCProgram((IResource) structuredSelection.getFirstElement(), 
				new EclipseGlipsAuthenticator(), 
				monitor);
		
		final InputStream is = program.getFile(logFile);
		
		return new ProcessFromRemoteLog(is, monitor);
	}

	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean isDeferredRunEnabled(IStructuredSelection selection) {
		
		// Only a selection that holds a zip file enables the deferred run.
		if (getSelectedFileByExtension(selection, ZIP) != null){
			return true;
		}
		return false;
	}
	
	public boolean isBinaryName(String binaryname){
		// The test runs one way: the given name must be a prefix of "isagrafqual". For example,
		// "isagraf" gives true, while "isagrafqual2" gives false.
		return BINARY_NAME.startsWith(binaryname);
	}

	@Override
	public void runDeferred(IAction action, IWorkbenchPart targetPart, String logFile, ISelection selection) {
		// Stored first because run, called just below, ends in getProcess, which reads this field.
		this.logFile = logFile;
		
		setActivePart(action, targetPart);
		selectionChanged(action, selection);
		run(action);
	}
	
	public String getMissingFilesMessage() {
		// An empty message is returned, whatever is selected.
		return "";
	}
}
