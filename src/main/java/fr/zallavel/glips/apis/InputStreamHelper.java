/*
 * Reads server replies from raw streams. getString drains a stream as text and closes it, while
 * readLine takes one line at a time without reading past its end.
 */
package fr.zallavel.glips.apis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads server replies.
 */
public final class InputStreamHelper
{
	private InputStreamHelper()
	{
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 * 
	 * @param inputStream the stream
	 * @return the text
	 * @throws IOException
	 */
	public static String getString(InputStream inputStream) throws IOException
	{
		return getString(inputStream, "UTF-8"); //$NON-NLS-1$
	}

	/**
	 * Reads the whole stream as text and closes it.
	 * 
	 * @param inputStream the stream
	 * @param charset the charset of the text
	 * @return the text
	 * @throws IOException
	 */
	public static String getString(InputStream inputStream, String charset) throws IOException
	{
		try
		{
			// readAllBytes reads up to the end of the stream, and an unknown charset name throws
			// UnsupportedEncodingException; the finally closes the stream either way.
			return new String(inputStream.readAllBytes(), charset);
		}
		finally
		{
			inputStream.close();
		}
	}

	/**
	 * Reads a line ended by LF (a CR before it is dropped), decoded with the platform charset.
	 * 
	 * @param inputStream the stream
	 * @return the line without its end, or null at the end of the stream
	 * @throws IOException
	 */
	public static String readLine(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int value = inputStream.read();
		// Null comes back only when the stream is already at its end; an empty line gives "".
		if (value == -1)
		{
			return null;
		}
		// Reading one byte at a time stops right after the LF, so the rest of the stream stays for
		// later reads.
		while (value != -1 && value != '\n')
		{
			line.write(value);
			value = inputStream.read();
		}
		byte[] bytes = line.toByteArray();
		int length = bytes.length;
		// Only a single CR just before the end is dropped: "ab\r\n" gives "ab", and a last line
		// "ab" with no LF also gives "ab".
		if (length > 0 && bytes[length - 1] == '\r')
		{
			length--;
		}
		return new String(bytes, 0, length);
	}
}
