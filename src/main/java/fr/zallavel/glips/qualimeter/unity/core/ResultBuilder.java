package fr.zallavel.glips.qualimeter.unity.core;

import fr.zallavel.glips.qualimeter.core.AbstractResultBuilder;
import fr.zallavel.glips.qualimeter.core.LocationHelper;
import fr.zallavel.glips.qualimeter.unity.UnityQualPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;

/**
 * Classe permettant d'ajouter à un document de résultat les résultats du projet unity
 * 
 *
 */
public class ResultBuilder extends AbstractResultBuilder{

	/**
	 * le fichier xef generee a partir de l'archive zef
	 */
	private IFile xefFromZefFile = null;
	
	/**
	 * Constructeur de la classe
	 * 
	 * @param xefFromZefFile
	 *            le fichier xef généré à partir de l'archive zef
	 */
	public ResultBuilder(IFile rulesFile, String resultFileEncoding, IFile sourceFile,
			IFile resultFile, IFile xefFromZefFile) {
		
		// resultFileEncoding may be null. RunUnityQual always passes null.
		super(rulesFile, resultFileEncoding ,sourceFile, resultFile);
		this.xefFromZefFile = xefFromZefFile;
	}
	
	/* (non-Javadoc)
	 * @see fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultBuilder#getBundle()
	 */
	protected Bundle getBundle() {
		return UnityQualPlugin.getDefault().getBundle();
	}

    /* (non-Javadoc)
     * @see fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultBuilder#getLocationHelper()
     */
    protected LocationHelper getLocationHelper() {
        return UnityLocationHelper.getInstance();
    }

	@Override
	protected boolean addPLCElement(String line) {
		// No line is ever treated as a PLC element by this builder.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultBuilder#start(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void start(IProgressMonitor monitor) {
		// A failure stops the run: the monitor is cancelled, so that the process is told to quit
		// and no result is written, and the exception reaches the job, which reports it.
		try{
			//creation de l'objet xef
			XEF xef = new XEF(document, rulesFile, sourceFile, xefFromZefFile);
			
			//creation de la structure xef
			xef.createUnityStructureInResultFile();
			
		}catch(Exception e){
			monitor.setCanceled(true);
			throw new IllegalStateException(e);
		}
	}
}
