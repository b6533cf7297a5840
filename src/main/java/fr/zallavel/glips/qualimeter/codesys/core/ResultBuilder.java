package fr.zallavel.glips.qualimeter.codesys.core;

import fr.zallavel.glips.qualimeter.codesys.CodesysQualPlugin;
import fr.zallavel.glips.qualimeter.core.AbstractResultBuilder;
import fr.zallavel.glips.qualimeter.core.LocationHelper;
import fr.zallavel.glips.qualimeter.core.NullLocationHelper;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;

/**
 * Builder gérant l'analyse des ressources provenant du résultat du qualimètre
 */
public class ResultBuilder extends AbstractResultBuilder {

    /**
     * Constructeur
     * 
     * @param ruleFile le fichier contenant les règles du qualimètre
     * @param encoding l'encodage du fichier contenant les résultats du qualimètre
     * @param sourceFile le fichier source
     * @param resultFile le fichier contenant les résultats du qualimètre
     */
    public ResultBuilder(final IFile ruleFile, final String encoding, final IFile sourceFile, final IFile resultFile) {
	super(ruleFile, encoding, sourceFile, resultFile);
    }

    public Bundle getBundle() {

	return CodesysQualPlugin.getDefault().getBundle();
    }

    /**
     * Nothing needs preparing before the qualimeter result is read.
     */
    public void start(final IProgressMonitor monitor) {
    }

    /**
     * Aucun élément n'est ajouté au résultat du qualimètre
     * 
     * @param line la ligne du résultat du qualimètre
     * 
     * @return toujours false
     */
    protected boolean addPLCElement(final String line) {

	// Always false, so no line of the result ever adds a PLC element.
	return false;
    }

    protected LocationHelper getLocationHelper() {

	// Codesys results carry no locations, so a helper that resolves nothing is used.
	return NullLocationHelper.getInstance();
    }

}
