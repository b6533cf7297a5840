/*
 * Runs the PL7 Pro quality analysis remotely: getProcess hands the inherited command name, command
 * line and structured selection to EclipseRemoteProcess, and isLocal reports false.
 */
package fr.zallavel.glips.qualimeter.pl7pro.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.pl7pro.core.RunPl7ProQual;
import fr.zallavel.glips.remote.EclipseRemoteProcess;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class RunRemotePl7ProQual extends RunPl7ProQual {

	
	@Override
	public boolean isLocal() {
		return false;
	}
	
	@Override
	protected Process getProcess(IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException, CoreException, IOException, ParserConfigurationException, ProgramdataNotfoundException, HTTPStatusException, BadProgramCodeException {
		// The command name and line come from the inherited getters, so any change to how they are
		// built also changes what is sent remotely.
		return EclipseRemoteProcess.create(this.getCommandName(), this.getCommandLine(), this.getStructuredSelection(), monitor);
	}

	@Override
	public String getMissingFilesMessage() {
		return "";
	}
}
