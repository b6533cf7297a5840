package fr.zallavel.glips.qualimeter.smc.core;

import fr.zallavel.glips.qualimeter.core.AbstractResultBuilder;
import fr.zallavel.glips.qualimeter.core.LocationHelper;
import fr.zallavel.glips.qualimeter.core.NullLocationHelper;
import fr.zallavel.glips.qualimeter.smc.SmcQualPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;

//la classe traitant les résultats d'analyse du vérificateur SMC
public class ResultBuilder extends AbstractResultBuilder {

	/*
	 * mettre ici le constructeur par défaut de la classe ResultBuilder
	 * de dérivant de AbstractResultBuilder
	 */
	public ResultBuilder(IFile rulesFile, String encoding, IFile mainSourceFile, IFile resultFile) {
		// All four arguments are handed unchanged to AbstractResultBuilder.
		super(rulesFile, encoding, mainSourceFile, resultFile);
	}

	/*
	 * mettre ici le code permettant de retourner le bundle de
	 * la classe implémentée
	 */
	@Override
	public Bundle getBundle() {
		// Resources are resolved against the SMC plugin's own bundle, not the base qualimeter
		// bundle.
		return SmcQualPlugin.getDefault().getBundle();
	}

	@Override
	public void start(IProgressMonitor monitor) {
		/*
		 * mettre ici le code à executer pour le traitement des
		 * résultats d'analyse
		 * 
		 */
	}

	/*
	 * ajouter ici la méthode redéfinie permettant de retourner un objet de 
	 * de type LocationHelper à la classe AbstractResultBuilder
	 *
	 * par défaut, retourner un objet de type NullLocationHelper
	 */
	@Override
	protected LocationHelper getLocationHelper() {
		// SMC results carry no location mapping, so the shared no-op helper is returned.
		return NullLocationHelper.getInstance();
	}

	/*
	 * mettre ici la méthode redéfinie permettant d'ajouter l'élément associé
	 * à la ligne en entrée
	 */
	@Override
	protected boolean addPLCElement(String line) {
		return false;
	}
}
