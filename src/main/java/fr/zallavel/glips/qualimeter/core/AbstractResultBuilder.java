package fr.zallavel.glips.qualimeter.core;

import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.core.XmlDocumentWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;

/**
 * This class manages the generation of the GQRE from a qualimeter result
 * stream.
 */
public abstract class AbstractResultBuilder implements IGlipsStreamListener {

	/**
	 * the source file
	 */
	protected IFile sourceFile;

	/**
	 * the rules file
	 */
	protected IFile rulesFile;

	/**
	 * the GQRE file
	 */
	protected IFile resultFile;

	/**
	 * the GQRE document being built
	 */
	protected GlipsQualimeterResultDocument document;

	/**
	 * errors count
	 */
	private int errorCount;

	/** 
	 * helper which resolves locations, variables and result ids
	 */
	private LocationHelper locationHelper = NullLocationHelper.getInstance();

	/**
	 * the result stream encoding
	 */
	private static String resultStreamEncoding = null;

	/**
	 * the error line prefix
	 */
	private static final String ERRORLINEPREFIX = "rule="; //$NON-NLS-1$

	/**
	 * returns the URL of the template result file
	 */
	URL getResultFileURL() {
		/**
		 *  get the appropriate template file (based on the locale)
		 */
		URL url = null;

		// Localized file based on the osgi.nl property
		if (url == null) {
			// Lookups run from most to least specific, starting with osgi.nl: "fr_FR" gives
			// "/result_fr_FR.gqre". An unset property concatenates as "null", and getEntry returns
			// null for a missing entry, so the next lookup runs.
			url = getBundle().getEntry("/result_" + System.getProperty("osgi.nl") + ".gqre"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// Localized file based on the framework language
		if (url == null) {
			url = getBundle().getEntry("/result_" + System.getProperty("org.osgi.framework.language") + ".gqre");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
		}

		// Default: unlocalized file
		if (url == null) {
			// This is the unlocalized fallback. If it is also absent, the document receives a null
			// URL.
			url = getBundle().getEntry("/result.gqre"); //$NON-NLS-1$
		}

		return url;
	}

	/**
	 * builds the delegate.
	 * @param rulesFile The rules file
	 * @param encoding the stream encoding (might be null)
	 * @param sourceFile The source file
	 * @param resultFile  The destination file (eg. GQRE)
	 */
	public AbstractResultBuilder(IFile rulesFile, String encoding, IFile sourceFile, IFile resultFile) {
		this.rulesFile = rulesFile;
		this.sourceFile = sourceFile;
		this.resultFile = resultFile;
		// The encoding is static, so each new builder replaces it for every instance. A null
		// encoding turns re-encoding off.
		resultStreamEncoding = encoding;

		//create the xml document
		URL url = getResultFileURL();
		document = new GlipsQualimeterResultDocument(rulesFile, url, resultFile);
		locationHelper = getLocationHelper();
	}

	/**
	 * Returns the bundle holding the template result files
	 * @return the bundle
	 */
	protected abstract Bundle getBundle();

	/**
	 * get a helper to compute location, variables, ... depending on specific rules as #ifdef or PLC structured declarations
	 * @return an object that knows how to interpret locations, context, ...
	 */
	protected abstract LocationHelper getLocationHelper();

	/**
	 * Implementation to add a PLC element. Called by the parent when there's no error in the line.
	 * @param buffer the text of the file that does not contain errors
	 * @return true if the incoming text has been taken into account.
	 */
	protected abstract boolean addPLCElement(String buffer);

	/**
	 * Trims the space at start and end of a string, re-encode the string with the current encoding. 
	 * 
	 * @param buffer the string to be processed
	 * @return the trimmed and re-encoded string
	 */
	protected String trimAndEncode(String buffer) {
		buffer = buffer.trim();

		if ( resultStreamEncoding != null) {
			try {
				// Turns the text into platform-default bytes and decodes them with the stream
				// encoding. An unknown encoding only prints a trace and keeps the trimmed text.
				buffer = new String( buffer.getBytes(), resultStreamEncoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return buffer;
	}

	/**
	 * Add the error to the GQRE (if it really is an error)
	 * @param buffer the line to analyze
	 * @return true if we encountered an error
	 */
	protected boolean addError(String buffer) {
		buffer = buffer.trim();
		// Only lines starting with "rule=" are errors or counters. The running count goes in and
		// comes back updated; while it stays 0, each call clears the duplicate-message memory.
		if (buffer.startsWith(ERRORLINEPREFIX)) {
			errorCount = GlipsQualimeterError.create(document, buffer, errorCount, locationHelper);
			return  true;
		} 

		return false;
	}
	
	/**
	 * Makes something with the line of Glips output: builds the
	 * GQRE document
	 * @param buffer a Glips output line
	 * @return always false
	 */
	public boolean takeIntoAccount(String buffer) {
		buffer = trimAndEncode( buffer);
		// A line is handled either as an error or as a PLC element, never both. The result of
		// addPLCElement is ignored.
		if ( !addError(buffer)) {
			addPLCElement(buffer);
		}
		return false;
	}

	/**
	 * writes the GQRE document and the csv file unless canceled
	 * @param monitor the progress monitor
	 */
	public void terminate(IProgressMonitor monitor) {
		//creates the document
		if(!monitor.isCanceled()) {		    
			document.setErrorCount(monitor);
			//remove rules if required
			document.removeRulesIfRequired();
			try {
				XmlDocumentWriter.write(resultFile,
						document.getOwnerDocument(), null );
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		//creating the csv file
		if(!monitor.isCanceled()) {
			document.createCsvFile(resultFile);
		}
	}
}
