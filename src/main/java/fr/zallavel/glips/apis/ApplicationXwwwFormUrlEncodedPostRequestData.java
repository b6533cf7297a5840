/*
 * Builds an application/x-www-form-urlencoded POST body as one text buffer. addPart encodes each
 * name and value with URLEncoder in UTF-8 and appends them. configure makes the connection a POST
 * with the matching Content-Type and must run before it connects. write sends the buffer, and
 * since write only reads the buffer, repeated writes give the same bytes.
 */
package fr.zallavel.glips.apis;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A form body (application/x-www-form-urlencoded, UTF-8): name=value pairs joined by '&amp;', in
 * the order they were added.
 */
public class ApplicationXwwwFormUrlEncodedPostRequestData implements IPostRequestData
{
	private final StringBuilder body = new StringBuilder();

	/**
	 * Adds a field; a null value is sent empty.
	 * 
	 * @param name the field name
	 * @param value the field value
	 */
	public void addPart(String name, String value)
	{
		// The '&' goes only between pairs, so the body never starts with one.
		if (body.length() != 0)
		{
			body.append('&');
		}
		// URLEncoder turns a space into '+' and every other non-ASCII or reserved character into
		// %XX of its UTF-8 bytes: addPart("a b", "é") appends a+b=%C3%A9.
		body.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=');
		body.append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8)); //$NON-NLS-1$
	}

	/**
	 * @see fr.zallavel.glips.apis.IPostRequestData#configure(java.net.HttpURLConnection)
	 */
	@Override
	public void configure(HttpURLConnection connection) throws IOException
	{
		connection.setDoOutput(true);
		connection.setRequestMethod("POST"); //$NON-NLS-1$
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @see fr.zallavel.glips.apis.IPostRequestData#write(java.io.OutputStream)
	 */
	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		// US-ASCII is enough here because URLEncoder output holds only ASCII characters.
		outputStream.write(body.toString().getBytes(StandardCharsets.US_ASCII));
	}
}
