package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.core.XmlDocumentWriter;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * this class validates a gqr document with respect to the dtd and marks the errors
 * 
 * @deprecated
 */
@Deprecated
public class GLIPSDocumentValidator implements ErrorHandler {
	
	/**
	 * the currently edited file
	 */
	private IResource resource;
	
	/**
	 * whether there was an error
	 */
	private boolean hasError;
	
	/**
	 * this class writes the document to the piped output stream, then flushes and closes it in a separate thread
	 * 
	 *
	 */
	private class SerializeThread extends Thread {
		
		/**
		 * the output stream to be closed
		 */
		private PipedOutputStream pipedOutputStream;
		
		/**
		 * the document
		 */
		private Document document;
		
		/**
		 * Constructor 
		 * 
		 * @param pipedOutputStream the output stream to be closed
		 * @param document the document
		 */
		public SerializeThread(PipedOutputStream pipedOutputStream , Document document) {
			this.document = document;
			this.pipedOutputStream = pipedOutputStream;
			// Starting the thread here means callers only construct it; run() then works on the
			// pipe while the caller reads from the other end.
			start();
		}
		
		@Override
		public void run() {
			try {
				XmlDocumentWriter.write(document, pipedOutputStream);
			}
			catch (Exception e1) {}
			try {
				// Closing the output end gives the reading parser end-of-stream, so parse() can
				// return; any failure here is ignored.
				pipedOutputStream.flush();
				pipedOutputStream.close();
			}
			catch (Exception e1) {}
		}
	}
	
	/**
	 * Constructor
	 */
	public GLIPSDocumentValidator() {
		try {
			EditorPlugin.getDefault().getBundle().getEntry("resources/dtd/rules.dtd");
		}
		catch (Exception e) {

		}		
	}
	
	/**
	 * creates a marker with the given severity related to the current resource
	 * 
	 * @param severity
	 * @param exception
	 */
	private void createMarker(int severity , SAXParseException exception) {
		// Any failure while creating or filling the marker is swallowed, so a problem can go
		// unmarked while hasError is still set.
		try {
			IMarker marker =  resource.createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.SEVERITY, severity);
			marker.setAttribute(IMarker.MESSAGE, exception.getLocalizedMessage());
			marker.setAttribute(IMarker.LOCATION, GLIPSConverterMessages.getString("GLIPSConverter.line") + " " + exception.getLineNumber());
		}
		catch (Exception e) {}
	}

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		// Warnings also set hasError, so validate reports true even when only warnings were found.
		createMarker(IMarker.SEVERITY_WARNING , exception);
		hasError = true;
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		createMarker(IMarker.SEVERITY_ERROR , exception);
		hasError = true;
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		// Fatal errors get the same marker severity as ordinary errors.
		createMarker(IMarker.SEVERITY_ERROR , exception);
		hasError = true;
	}
	
	/**
	 * validates a gqr document with respect to the associated dtd and marks the errors
	 * 
	 * @param document the document to validate
	 * @param resource the resource related to the document
	 * 
	 * @return whether there was an error
	 */
	public boolean validate(Document document , IResource resource) {
		try {
			// Both fields are reset on each call, so one validator can be reused, but not for two
			// validations at once.
			this.resource = resource;
			hasError = false;
			
			//removing the marks that were already set
			resource.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			
			//building an inputstream corresponding to the content of the document
			PipedOutputStream pipedOutputStream = new PipedOutputStream();
			// The pipe is connected before the thread starts; the writing end is handled on its
			// own thread because piped streams used from a single thread can block forever.
			PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream);
			new SerializeThread(pipedOutputStream, document);

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// With validation on, the parser checks the document against its DTD and reports
			// problems to this handler.
			documentBuilderFactory.setValidating(true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			//initialise validator error handler
			documentBuilder.setErrorHandler(this);
			documentBuilder.parse(pipedInputStream);
		}
		catch (Exception e) {
			// A parse that stops on a fatal error lands here; the result still reflects the
			// handler calls made before it.
			e.printStackTrace();
		}
		
		// True if any warning, error or fatal error was reported.
		return hasError;
	}
}
