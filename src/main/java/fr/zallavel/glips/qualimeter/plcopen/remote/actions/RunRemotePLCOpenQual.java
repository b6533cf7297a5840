/*
 * Runs the plcopen checker on a remote server. The process is built from the inherited command
 * name and command line plus the current selection. When the selected xml file is absent, that is
 * reported through a localized message.
 */
package fr.zallavel.glips.qualimeter.plcopen.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.plcopen.Messages;
import fr.zallavel.glips.qualimeter.plcopen.core.RunPLCOpenQual;
import fr.zallavel.glips.remote.EclipseRemoteProcess;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class is an action to launch plugin PLC Checker.
 */
public class RunRemotePLCOpenQual extends RunPLCOpenQual {

	/**
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#isLocal()
	 */
	@Override
	public boolean isLocal() {
		return false;
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getProcess(IProgressMonitor
	 *      )
	 */
	@Override
	protected Process getProcess(final IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			CoreException, IOException, ParserConfigurationException,
			ProgramdataNotfoundException, HTTPStatusException,
			BadProgramCodeException {
		// The command line comes from the inherited builder, which appends the selected XML file's
		// name after the base command.
		return EclipseRemoteProcess.create(getCommandName(), getCommandLine(),
				getStructuredSelection(), monitor);
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getMissingFilesMessage()
	 */
	@Override
	public String getMissingFilesMessage() {
		final IFile fileXml = getSelectedFileByExtension("xml"); //$NON-NLS-1$

		// An empty string means nothing is missing; a null lookup or a file absent from disk falls
		// through to the message.
		if (fileXml != null && fileXml.exists()) {
			return ""; //$NON-NLS-1$
		} else {
			// The key is resolved by Messages, so an unknown key shows up as !key! rather than
			// failing.
			return Messages.getString("RunRemotePLCOpenQual.requiredFiles"); //$NON-NLS-1$
		}
	}
}
