/*
 * Replays an s7qual analysis from a log file stored with the selected PLC program, rather than
 * from a command line. runDeferred records the log name, applies the part and selection through
 * the inherited hooks, and starts the inherited run. getProcess reads that name and wraps the
 * fetched log stream as a Process.
 */
package fr.zallavel.glips.qualimeter.step7.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.step7.core.RunStep7Qual;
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

/**
 * cette classe permet d'exécuter l'analyse à partir du fichier de logs
 * distant
 */
public class RunDeferredRemoteStep7Qual extends RunStep7Qual implements IDeferredAction {

    //le fichier de logs transmis à l'action
    private String logFile;

    //le nom du binaire de l'outil
    protected static final String BINARY_NAME = "s7qual";

    /**
     * Casts the first selected element to IResource, so a selection that starts with another type
     * fails here with ClassCastException. logFile is still null unless runDeferred has set it
     * first.
     */
    @Override
    protected Process getProcess(IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException, IOException, BadProgramCodeException,
            ParserConfigurationException, CoreException, ProgramdataNotfoundException, HTTPStatusException {
        //on récupère le programme sélectionné
        PLCProgram program = new PLCProgram((IResource) structuredSelection.getFirstElement(), new EclipseGlipsAuthenticator(), monitor);

        //on récupère le flux vers le fichier de logs
        InputStream is = program.getFile(logFile);

        //on crée le processus dérivé de processus standard
        return new ProcessFromRemoteLog(is, monitor);

    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isDeferredRunEnabled(IStructuredSelection selection) {
        boolean enabled = false;
        // The action is enabled only when the selection yields a file with the extension ASC.
        if (getSelectedFileByExtension(selection, "ASC") != null) {
            enabled = true;
        }
        return enabled;
    }

    @Override
    public boolean isBinaryName(String binaryname) {
        // True when the argument is a prefix of s7qual: for example, s7 and s7qual match, but
        // s7qual2 does not.
        return BINARY_NAME.startsWith(binaryname);
    }

    @Override
    public void runDeferred(IAction action, IWorkbenchPart targetPart, String logFile, ISelection selection) {
        // The log name is stored first so that it is in place before run is started.
        this.logFile = logFile;
        setActivePart(action, targetPart);
        selectionChanged(action, selection);
        run(action);
    }
}
