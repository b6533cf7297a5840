/*
 * Holds one part of a multipart body. addParameter grows the Content-Disposition line, and write
 * emits that line, the Content-Type, a blank line and the raw data.
 */
package fr.zallavel.glips.apis;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A part of a multipart/form-data body: its Content-Disposition parameters (name, filename...),
 * its Content-Type and its data.
 */
public class PostRequestPart
{
	private final String contentType;
	private final byte[] data;
	private final StringBuilder disposition = new StringBuilder("Content-Disposition: form-data"); //$NON-NLS-1$

	/**
	 * @param contentType the Content-Type of the data
	 * @param data the data
	 */
	public PostRequestPart(String contentType, byte[] data)
	{
		this.contentType = contentType;
		// The array is stored as given, not copied, so later changes to it show in the written
		// body.
		this.data = data;
	}

	/**
	 * Adds a Content-Disposition parameter, e.g. name or filename.
	 * 
	 * @param name the parameter name
	 * @param value the parameter value
	 */
	public void addParameter(String name, String value)
	{
		// Values are put between quotes exactly as given: addParameter("name", "file") then
		// addParameter("filename", "a.xml") give Content-Disposition: form-data; name="file";
		// filename="a.xml".
		disposition.append("; ").append(name).append("=\"").append(value).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes the part's headers, an empty line and the data.
	 * 
	 * @param outputStream the stream to write to
	 * @throws IOException
	 */
	void write(OutputStream outputStream) throws IOException
	{
		// The blank line after Content-Type separates the headers from the data. The CRLF after
		// the data is added by MultipartFormDataPostRequestData.
		String headers = disposition + "\r\nContent-Type: " + contentType + "\r\n\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
		outputStream.write(headers.getBytes(StandardCharsets.UTF_8));
		outputStream.write(data);
	}
}
