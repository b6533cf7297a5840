/*
 * Runs the Step7 quality analysis remotely. Process creation is delegated to EclipseRemoteProcess
 * with the inherited command name, command line and current selection, and the action reports
 * itself as non-local.
 */
package fr.zallavel.glips.qualimeter.step7.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.step7.core.RunStep7Qual;
import fr.zallavel.glips.remote.EclipseRemoteProcess;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class RunRemoteStep7Qual extends RunStep7Qual {

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    protected Process getProcess(IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException, CoreException, IOException, ParserConfigurationException, ProgramdataNotfoundException, HTTPStatusException, BadProgramCodeException {
        // Unlike the deferred variant, no log file is read here; the command itself is handed over
        // together with the selection and the progress monitor.
        return EclipseRemoteProcess.create(getCommandName(), getCommandLine(), getStructuredSelection(), monitor);
    }
}
