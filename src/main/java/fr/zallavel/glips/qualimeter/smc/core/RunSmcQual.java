package fr.zallavel.glips.qualimeter.smc.core;

import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.qualimeter.core.RunQual;
import fr.zallavel.glips.qualimeter.smc.Messages;

import org.eclipse.core.resources.IFile;

//classe de base du vérificateur SMC
public abstract class RunSmcQual extends RunQual {

	protected static final String BOOL = "BOOL";
	/**
	 * Resolved once at class load. A missing key gives the "!key!" form described in Messages.
	 */
	protected static final String QUALIMETER_JOB_NAME = Messages.getString("SMC_QUALIMETER_JOB_NAME");
	/**
	 * Passed as is to every ResultBuilder created below.
	 */
	protected static final String RESULT_FILE_ENCODING = null;
	protected static final String PLC_TYPE = "smc";
	
	/**
	 * cette méthode retourne l'objet de traitement des résultats d'analyse du module 
	 * d'analyse syntaxique à la classe RunQual
	 * <br><b>Cette méthode ne doit pas être redéfinie!</b>
	 * 
	 * @param resultFile le fichier de résultats d'analyse
	 * @return un objet traitant les résultats d'analyse
	 */
	public IGlipsStreamListener getQualimeterResultBuilder(IFile resultFile) {
		return new ResultBuilder(getRulesFile(), RESULT_FILE_ENCODING, getMainSourceFile(), resultFile);
	}

	/**
	 * cette méthode doit retourner le nom du job permettant d'exécuter
	 * le processus du vérificateur SMC
	 * <br><b>Cette méthode ne doit pas être redéfinie!</b>
	 * 
	 * @return le nom du job d'exécution du processus du vérificateur SMC
	 */
	@Override
	protected String getJobName() {
		return QUALIMETER_JOB_NAME;
	}

	/**
	 * Cette méthode retourne le fichier principal de la sélection
	 * <br><b>Cette méthode ne doit pas être redéfinie!</b>
	 */
	@Override
	protected IFile getMainSourceFile() {
		// The main source is the selected file named BOOL. The same name gates the deferred run
		// and the remote file check.
		return getSelectedFileByName(BOOL);
	}

	@Override
	protected String getCommandLine() {
		// The main source file name is appended after the base command line, separated by one
		// space.
		String commandLine = super.getCommandLine();
		commandLine += " " + getFilenameForCommandLine(getMainSourceFile());
		return commandLine;
	}

	@Override
	public String getCommandName() {
		return "run/smcqual";
	}
}
