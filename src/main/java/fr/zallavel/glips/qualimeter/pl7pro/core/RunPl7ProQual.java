package fr.zallavel.glips.qualimeter.pl7pro.core;

import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.qualimeter.core.RunQual;

import org.eclipse.core.resources.IFile;

/**
 * l'interface permettant de lancer une analyse sur des programmes automates
 * d'un type des programmes du plugin
 * gère des règles pour programme automate PL7Pro
 *
 */
public abstract class RunPl7ProQual extends RunQual {
	
	/** l'extension des fichiers sources */
	protected static final String FEF = "FEF";
	
	/** l'encodage du fichier de sortie de l'analyse */
	private static final String RESULT_FILE_ENCODING = null;
	
	/** le nom du job permettant la qualimétrie */
	private static final String QUALIMETER_JOB_NAME = "PLC Checker Pl7Pro";

	/** le type d'automate */
    protected static final String PLC_TYPE = "pl7";

	/**
	 * {@inheritDoc}
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getQualimeterResultBuilder(org.eclipse.core.resources.IFile)
	 */
	public IGlipsStreamListener getQualimeterResultBuilder(IFile resultFile) {
		// The source passed here is the selected FEF file, the same one getCommandLine adds to the
		// command.
		return new ResultBuilder(getRulesFile(), RESULT_FILE_ENCODING, getMainSourceFile(),
								 resultFile);
	}

	/**
	 * @return le nom du job permettant la qualimétrie
	 */
	protected String getJobName() {
		return QUALIMETER_JOB_NAME;
	}

	/**
	 * {@inheritDoc}
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getMainSourceFile()
	 */
	protected IFile getMainSourceFile() {
		// The main source is the selected file whose extension is "FEF".
		return getSelectedFileByExtension(FEF);
	}

	/**
	 * {@inheritDoc}
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getCommandLine()
	 */
	@Override
	protected String getCommandLine() {

		//ajout des noms des fichiers sources
		String commandLine = super.getCommandLine() + " " +
						getFilenameForCommandLine(getMainSourceFile());

		// The FEF file name is appended last, after the base command and one space.
		return commandLine;
	}
	
	/**
	 * {@inheritDoc}
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getCommandName()
	 */
	public String getCommandName() {
		return "run/pl7qual";
	}
}
