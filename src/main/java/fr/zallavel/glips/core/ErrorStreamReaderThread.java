package fr.zallavel.glips.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * ErrorStreamReaderThread is a Thread for reading a GLIPS action process's error stream and keeping what was read.
 */
public class ErrorStreamReaderThread extends Thread
{
	/**
	 * The error stream reader.
	 */
	private InputStream stream;

	/**
	 * The buffer of what is read.
	 */
	private String buffer = "";

	/**
	 * The ErrorReaderThread constructor.
	 * 
	 * @param stream
	 *            The error stream reader
	 */
	public ErrorStreamReaderThread(InputStream stream)
	{
		super();
		this.stream = stream;
		// The thread starts itself, so reading begins at construction. Calling start() again would
		// throw IllegalThreadStateException.
		start();
	}

	/**
	 * Runs the Thread. This method updates the buffer with what is read from the error stream.
	 */
	public void run()
	{
		int readStatus;
		byte[] readBuffer = new byte[1];

		try
		{
			readStatus = stream.read(readBuffer);

			while (readStatus != -1)
			{
				if (readStatus == 1)
				{
					// Each byte becomes one char, so multi-byte encodings are not decoded.
					buffer += (char) (readBuffer[0] & 0xff);
				}

				readStatus = stream.read(readBuffer);

			}

		}
		catch (IOException e)
		{}
	}

	/**
	 * Gets the buffer containing all messages read from the error stream.
	 * 
	 * @return The buffer containing all messages
	 */
	public String toString()
	{
		// Holds only what has been read so far; the thread may still be appending.
		return buffer;
	}
}
