package fr.zallavel.glips.qualimeter.unity.core;

import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.qualimeter.core.RunQual;
import fr.zallavel.glips.qualimeter.unity.Messages;

import org.eclipse.core.resources.IFile;

/**
 * Une classe representant le processus de qualimetrie d'un projet unity
 * 
 *
 */
public abstract class RunUnityQual extends RunQual {
	/**
	 * le type de fichier source de type xef
	 */
	protected static final String XEF = "XEF"; //$NON-NLS-1$
	
	/**
	 * le type de fichier source de type zef
	 */
	protected static final String ZEF = "ZEF"; //$NON-NLS-1$
	
	/**
	 * l'encodage du fichier de sortie
	 */
	private static final String RESULT_FILE_ENCODING = null;

	/**
	 * le nom du job execute par le processus
	 */
	private static final String QUALIMETER_JOB_NAME = Messages.getString("UNITY_QUALIMETER_JOB_NAME"); //$NON-NLS-1$
	
	/**
	 * le type de l'automate
	 */
	protected static final String PLC_TYPE = "unity"; //$NON-NLS-1$
	
	/**
	 * Constructeur de la classe
	 */
	public RunUnityQual() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getQualimeterResultBuilder(org.eclipse.core.resources.IFile)
	 */
	public IGlipsStreamListener getQualimeterResultBuilder(IFile resultFile) {
		// A null encoding is passed on to ResultBuilder.
		return new ResultBuilder(getRulesFile(), RESULT_FILE_ENCODING, getMainSourceFile(), resultFile, getXEFFIleFromZEF());
	}
	
	/* (non-Javadoc)
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getJobName()
	 */
	protected String getJobName() {
		return QUALIMETER_JOB_NAME;
	}
	
	/**
	 * retourne le fichier à traiter
	 * 
	 * @return IFile - un fichier
	 */
	protected IFile getMainSourceFile() {
		
		IFile mainSourtceFile = null;
		
		//recherche d'abord d'un fichier XEF, puis d'un fichier ZEF
		mainSourtceFile = getSelectedFileByExtension(XEF);		
		
		if (mainSourtceFile == null){
			mainSourtceFile = getSelectedFileByExtension(ZEF);
		}

		return mainSourtceFile;
	}
	
	/**
	 * Retourne un objte iFile correspondant au fichier xef genere a partir de
	 * l'archive zef
	 * 
	 * @return le fichier xef genere a partir de l'archive zef
	 */
	protected IFile getXEFFIleFromZEF() {		
		// The XEF produced from the ZEF archive is looked up among the selected files by this
		// fixed name.
		return getSelectedFileByName("unitpro.xef"); //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see fr.zallavel.glips.qualimeter.core.RunQual#getCommandLine()
	 */
	protected String getCommandLine() {
		String commandLine = super.getCommandLine();

		// The main source file is appended after a single space to the base command line.
		commandLine += " " + getFilenameForCommandLine(getMainSourceFile()); //$NON-NLS-1$

		return commandLine;
	}
	
	public String getCommandName() {
		return "run/unityqual";
	}
}
