/*
 * Isagraf result builder that hands the rules file, encoding, source file and result file to
 * AbstractResultBuilder, and supplies the plugin bundle and a location helper that carries no
 * location data. Lines are never taken as PLC elements, and start does no work.
 */
package fr.zallavel.glips.qualimeter.isagraf.core;

import fr.zallavel.glips.qualimeter.core.AbstractResultBuilder;
import fr.zallavel.glips.qualimeter.core.LocationHelper;
import fr.zallavel.glips.qualimeter.core.NullLocationHelper;
import fr.zallavel.glips.qualimeter.isagraf.IsagrafQualPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;

public class ResultBuilder extends AbstractResultBuilder {

	public ResultBuilder(IFile rulesFile, String encoding, IFile sourceFile,
			IFile resultFile) {
		super(rulesFile, encoding, sourceFile, resultFile);
	}

	@Override
	public Bundle getBundle() {
		return IsagrafQualPlugin.getDefault().getBundle();
	}

	@Override
	protected LocationHelper getLocationHelper() {
		return NullLocationHelper.getInstance();
	}
	
	@Override
	protected boolean addPLCElement(String line) {
		// Answers false for every line, whatever its content.
		return false;
	}

	@Override
	public void start(IProgressMonitor monitor) {
		
	}

}
