/*
 * Serializes a DOM document as UTF-8 XML with the identity transformer, either to a stream or into
 * a workspace file. The file variant first writes the whole document into memory. It then creates
 * the file or replaces its contents, and refreshes it. A transform error thus leaves the file
 * untouched.
 */
package fr.zallavel.glips.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * Utility class writing DOM document in an xml file (UTF-8), keeping its DOCTYPE
 */
public final class XmlDocumentWriter
{
	/**
	 * Constructor
	 */
	private XmlDocumentWriter()
	{
	}

	/**
	 * Writes the document into the file, creating the file or replacing its contents
	 * @param xmlFile the file to write
	 * @param document the document to write
	 * @param progressMonitor the progress monitor (may be null)
	 */
	public static void write(IFile xmlFile, Document document, IProgressMonitor progressMonitor)
			throws UnsupportedEncodingException, IOException, CoreException
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Transforming into memory first means any IOException from the transform comes before the
		// file is touched.
		write(document, outputStream);

		InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
		if (!xmlFile.exists())
		{
			// With force set, create goes ahead even when the workspace and the file system
			// disagree about the file.
			xmlFile.create(inputStream, true, progressMonitor);
		}
		else
		{
			// The first true forces the write despite an out-of-sync state; the second keeps the
			// old contents in local history.
			xmlFile.setContents(inputStream, true, true, progressMonitor);
		}
		inputStream.close();
		// Depth zero refreshes only this file, not its neighbours.
		xmlFile.refreshLocal(IResource.DEPTH_ZERO, progressMonitor);
	}

	/**
	 * Writes the document to the stream in UTF-8, keeping its DOCTYPE
	 * @param document the document to write
	 * @param outputStream the stream written to
	 */
	public static void write(Document document, OutputStream outputStream) throws IOException
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DocumentType doctype = document.getDoctype();
			// The identity transform writes a DOCTYPE only from these output properties, so the
			// ids are copied from the document; an id that is null stays unset.
			if (doctype != null)
			{
				if (doctype.getPublicId() != null)
				{
					transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
				}
				if (doctype.getSystemId() != null)
				{
					transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
				}
			}
			transformer.transform(new DOMSource(document), new StreamResult(outputStream));
		}
		catch (TransformerException e)
		{
			// Configuration and transform failures are both TransformerExceptions, rethrown as
			// IOException so that callers handle one type.
			throw new IOException(e);
		}
	}
}
