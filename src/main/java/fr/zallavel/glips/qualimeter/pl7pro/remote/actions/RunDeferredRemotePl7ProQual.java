/*
 * Replays the PL7 Pro quality analysis from a log file stored for a remote program instead of
 * starting an analysis command. runDeferred records the log file name, then sets the active part
 * and selection and calls run. getProcess uses the first selected resource to fetch that file
 * through PLCProgram and wraps the stream in a ProcessFromRemoteLog.
 */
package fr.zallavel.glips.qualimeter.pl7pro.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.pl7pro.core.RunPl7ProQual;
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

public class RunDeferredRemotePl7ProQual extends RunPl7ProQual implements
		IDeferredAction {

	// The log file to analyze
	private String logFile;
	
	// Binary name 
	protected static final String BINARY_NAME = "pl7qual";
	
	
	@Override
	protected Process getProcess(IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException, IOException, ParserConfigurationException, CoreException, ProgramdataNotfoundException, HTTPStatusException, BadProgramCodeException {
		// The first selected element must be an IResource; the returned process reads the named
		// log file rather than running a command.
		PLCProgram program = new PLCProgram((IResource) structuredSelection.getFirstElement(),
				new EclipseGlipsAuthenticator(), monitor);
		InputStream is = program.getFile(this.logFile);
		return new ProcessFromRemoteLog(is, monitor);
	}
	
	@Override
	public boolean isLocal() {
		return false;
	}

	public boolean isDeferredRunEnabled(IStructuredSelection selection)
	{
		boolean enabled = false;
		
		if(getSelectedFileByExtension(selection, "FEF") != null)
		{
			enabled = true;
		}
		
		return enabled;
	}

	@Override
	public boolean isBinaryName(String binaryname) {
		// True when the given name is a prefix of "pl7qual": "pl7" and "pl7qual" match,
		// "pl7qual.exe" does not.
		return BINARY_NAME.startsWith(binaryname);
	}

	/**
	 * logFile is stored first because getProcess reads it; the active part and selection are then
	 * set so run works on this target.
	 */
	public void runDeferred(IAction action, IWorkbenchPart targetPart, String logFile, ISelection selection)
	{
		// Initialize the data related to the log file
		this.logFile = logFile;
		
		// Run
		this.setActivePart(action, targetPart);
		this.selectionChanged(action, selection);
		this.run(action);
	}
	
	@Override
	public String getMissingFilesMessage() {
		return "";
	}
}
