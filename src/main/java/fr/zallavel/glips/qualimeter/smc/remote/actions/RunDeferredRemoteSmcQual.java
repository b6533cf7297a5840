package fr.zallavel.glips.qualimeter.smc.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.qualimeter.smc.core.RunSmcQual;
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

//action permettant de lancer une analyse différée sur un vérificateur SMC distant
public class RunDeferredRemoteSmcQual extends RunSmcQual implements IDeferredAction {

	/**
	 * Set by runDeferred before run() and read by getProcess, so runDeferred must assign it first.
	 */
	private String logFile;
	protected static final String BINARY_NAME = "smcqual";
	
	/**
	 * cette méthode permet de retourner la classe permettant de gérer un journal opératoire
	 * 
	 * @param monitor le moniteur de progression de la tache
	 * @return le processus lisant le journal distant
	 * @throws KeyManagementException si une erreur de clé se produit
	 * @throws NoSuchAlgorithmException si une exception liée à l'algorithme se produit
	 * @throws IOException si une exception d'entrée/sortie se produit
	 * @throws BadProgramCodeException si un code erreur est retourné par le serveur
	 * @throws ParserConfigurationException si une exception de parsage XML se produit
	 * @throws CoreException si une exception Eclipse se produit
	 * @throws ProgramdataNotfoundException si le fichier programdata n'est pas trouvé
	 * @throws HTTPStatusException si on reçoit un status http invalide
	 */
	@Override
	protected Process getProcess(IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException,
	IOException, BadProgramCodeException, ParserConfigurationException,
	CoreException, ProgramdataNotfoundException, HTTPStatusException {

		//retrouver le programme
		PLCProgram program = new PLCProgram((IResource) structuredSelection.getFirstElement(), 
		        new EclipseGlipsAuthenticator(), monitor);
		
		//récuperer le fichier de log
		InputStream is = program.getFile(logFile);
		
		//retourner le processus
		return new ProcessFromRemoteLog(is, monitor);
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean isDeferredRunEnabled(IStructuredSelection selection) {
		// Same file name as the BOOL constant.
		if (getSelectedFileByName(selection, "BOOL") != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isBinaryName(String binaryname) {
		// True when the given name is a prefix of "smcqual": "smc" matches, "smcqual2" does not.
		return BINARY_NAME.startsWith(binaryname);
	}

	@Override
	public void runDeferred(IAction action, IWorkbenchPart targetPart, String logFile, ISelection selection) {
		this.logFile = logFile;
		// Active part and selection must be set before run(), because getProcess reads the
		// selection.
		setActivePart(action, targetPart);
		selectionChanged(action, selection);
		run(action);
	}
	
	@Override
	public String getMissingFilesMessage() {
		// Always reports no missing files for a deferred run.
		return "";
	}
}
