/*
 * Runs the RSLogix 5000 qualimeter on a remote server rather than locally. getProcess hands the
 * command name "run/rockwellqual", the command line built by the base class and the current
 * selection to the remote process factory.
 */
package fr.zallavel.glips.qualimeter.rslogix5000.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.rslogix5000.core.RunRSLogix5000Qual;
import fr.zallavel.glips.remote.EclipseRemoteProcess;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class RunRemoteRSLogix5000Qual extends RunRSLogix5000Qual {

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    protected Process getProcess(IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException, CoreException,
            IOException, ParserConfigurationException, ProgramdataNotfoundException, HTTPStatusException, BadProgramCodeException {
        // The command line is the inherited one followed by the name of each selected L5K file,
        // each preceded by a space.
        return EclipseRemoteProcess.create(getCommandName(), getCommandLine(), this.getStructuredSelection(), monitor);
    }
    
    @Override
    public String getMissingFilesMessage() {
        return "";
    }
    
}
