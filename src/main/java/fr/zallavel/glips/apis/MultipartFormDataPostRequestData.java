/*
 * Builds a multipart/form-data POST body from PostRequestPart objects kept in order. configure
 * puts the boundary into the Content-Type, and write frames each part with boundary lines, then
 * writes the closing line. The boundary is fixed for each instance, so repeated writes for retries
 * give the same body.
 */
package fr.zallavel.glips.apis;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A multipart/form-data body made of parts, in the order they were added.
 */
public class MultipartFormDataPostRequestData implements IPostRequestData
{
	/**
	 * The boundary is the prefix followed by the UUID's 32 hex digits, which makes a clash with
	 * part data unlikely.
	 */
	private final String boundary = "----GlipsBoundary" + UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private final List<PostRequestPart> parts = new ArrayList<PostRequestPart>();

	/**
	 * Adds a part.
	 * 
	 * @param part the part
	 */
	public void add(PostRequestPart part)
	{
		parts.add(part);
	}

	/**
	 * @see fr.zallavel.glips.apis.IPostRequestData#configure(java.net.HttpURLConnection)
	 */
	@Override
	public void configure(HttpURLConnection connection) throws IOException
	{
		connection.setDoOutput(true);
		connection.setRequestMethod("POST"); //$NON-NLS-1$
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @see fr.zallavel.glips.apis.IPostRequestData#write(java.io.OutputStream)
	 */
	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		for (PostRequestPart part : parts)
		{
			// Each part is framed as --boundary CRLF, then its headers and data, then CRLF. The
			// final --boundary-- ends the body, and with no parts it is all that is written.
			outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$ //$NON-NLS-2$
			part.write(outputStream);
			outputStream.write("\r\n".getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$
		}
		outputStream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
