/*
 * Starts tiaportalqual on a remote host instead of locally. getProcess passes the command name
 * "run/tiaportalqual", the inherited command line and the current selection to
 * EclipseRemoteProcess. The returned process is read by the inherited result handling.
 */
package fr.zallavel.glips.qualimeter.tiaportal.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.tiaportal.core.RunTIAPortalQual;
import fr.zallavel.glips.remote.EclipseRemoteProcess;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class implements the implementation of the tiaportalqual command
 * 
 * 
 */

public class RunRemoteTIAPortalQual extends RunTIAPortalQual {

	public boolean isLocal() {
		return false;
	}

	/**
	 * The command line is rebuilt on each call from the files selected at that moment.
	 */
	protected Process getProcess(IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			CoreException, IOException, ParserConfigurationException,
			ProgramdataNotfoundException, HTTPStatusException,
			BadProgramCodeException {
		// creation de la command distante

		return EclipseRemoteProcess.create(getCommandName(), getCommandLine(),
				getStructuredSelection(), monitor);
	}

}
