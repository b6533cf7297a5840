package fr.zallavel.glips.qualimeter.plcopen.core;

import fr.zallavel.glips.qualimeter.core.AbstractResultBuilder;
import fr.zallavel.glips.qualimeter.core.LocationHelper;
import fr.zallavel.glips.qualimeter.core.NullLocationHelper;
import fr.zallavel.glips.qualimeter.plcopen.PLCOpenQualPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;

/**
 * This class is defined in order to build the plcopenQual plugin result list
 */
public class ResultBuilder extends AbstractResultBuilder {

	/**
	 * The constructor of the class
	 * 
	 * @param rulesFile
	 *            the rules file
	 * @param encoding
	 *            the result file encoding
	 * @param fileToParse
	 *            the file to parse for the elements used for navigation
	 * @param reportFile
	 *            The result file to parse
	 */
	public ResultBuilder(final IFile rulesFile, final String encoding,
			final IFile fileToParse, final IFile reportFile) {
		super(rulesFile, encoding, fileToParse, reportFile);
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.AbstractResultBuilder#getBundle()
	 */
	@Override
	public Bundle getBundle() {
		// Resources are resolved from this plugin's bundle.
		return PLCOpenQualPlugin.getDefault().getBundle();
	}

	/**
	 * @see fr.zallavel.glips.library.utils.streamlistener.AbstractGlipsStreamListener
	 *      #start(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void start(final IProgressMonitor monitor) {
		/*
		 * does nothing
		 */
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.AbstractResultBuilder#getLocationHelper()
	 */
	@Override
	protected LocationHelper getLocationHelper() {
		// No source locations are resolved for results, so navigation gets no position.
		return NullLocationHelper.getInstance();
	}

	/**
	 * @see fr.zallavel.glips.qualimeter.core.AbstractResultBuilder#addPLCElement(java.lang.String)
	 */
	@Override
	protected boolean addPLCElement(final String line) {

		// Every result line gets false here, whatever its content.
		return false;
	}
}
