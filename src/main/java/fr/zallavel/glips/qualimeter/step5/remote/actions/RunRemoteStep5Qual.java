/*
 * Runs the Step5 qualimeter by starting the command on the remote side instead of locally.
 */
package fr.zallavel.glips.qualimeter.step5.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.step5.core.RunStep5Qual;
import fr.zallavel.glips.remote.EclipseRemoteProcess;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * represents the run of Step5 qualimeters operation
 * 
 */
public class RunRemoteStep5Qual extends RunStep5Qual {

	public boolean isLocal() {
		return false;
	}

	@Override
	protected Process getProcess(IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			CoreException, IOException,
			ParserConfigurationException, ProgramdataNotfoundException,
			HTTPStatusException, BadProgramCodeException {
		// Starts run/s5qual remotely with the command line from RunStep5Qual. That line holds the
		// base arguments, each selected .s5d file, and --symbols with the .seq file when one is
		// selected, and it is sent along with the current selection.
		return EclipseRemoteProcess.create(getCommandName(), getCommandLine(),
				getStructuredSelection(), monitor);
	}

}
