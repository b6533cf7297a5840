/*
 * Runs UnityQual on the remote server: getProcess hands the inherited command name, command line
 * and current selection to EclipseRemoteProcess.create, which supplies the Process. The action
 * reports itself as not local and gives an empty missing-files message.
 */
package fr.zallavel.glips.qualimeter.unity.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.unity.core.RunUnityQual;
import fr.zallavel.glips.remote.EclipseRemoteProcess;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class RunRemoteUnityQual extends RunUnityQual {

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	protected Process getProcess(IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			CoreException, IOException, ParserConfigurationException,
			ProgramdataNotfoundException, HTTPStatusException,
			BadProgramCodeException {
		// Takes the same inputs as a local run, but the process is created through the remote
		// layer with the given monitor.
		return EclipseRemoteProcess.create(getCommandName(), getCommandLine(),
				getStructuredSelection(), monitor);
	}

	@Override
	public String getMissingFilesMessage() {
		return "";
	}
}
