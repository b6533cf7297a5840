/*
 * Wraps a stream in a buffered reader that hands out its lines one at a time.
 */
package fr.zallavel.glips.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the lines of a stream (platform charset; CR, LF or CRLF end a line).
 */
public class LineReader
{
	private final BufferedReader reader;

	/**
	 * @param inputStream the stream to read; closed by the caller
	 */
	public LineReader(InputStream inputStream)
	{
		// The reader reads ahead, so once the stream is wrapped it should be read only through
		// this object. No charset is given, so the platform default decodes the bytes.
		reader = new BufferedReader(new InputStreamReader(inputStream));
	}

	/**
	 * @return the next line without its end, or null at the end of the stream
	 * @throws IOException
	 */
	public String readLine() throws IOException
	{
		return reader.readLine();
	}
}
