/*
 * Carries an HTTP error status together with a user message. The static check reads the
 * connection's response code, which sends the request if it was not yet sent, and throws for any
 * status of 400 or more. Callers therefore call it after writing the body and before reading the
 * reply.
 */
package fr.zallavel.glips.apis;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;

/**
 * An exception thrown when the server answers an error status (400 and above); 402 means that
 * no right allows the request.
 */
public class HTTPStatusException extends Exception
{
	private static final long serialVersionUID = 4207181539426744062L;

	/**
	 * the HTTP status code
	 */
	private final int code;

	/**
	 * @param code the HTTP status code
	 * @param message the message shown to the user
	 */
	public HTTPStatusException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	/**
	 * @return the HTTP status code
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Throws an HTTPStatusException when the connection's response is an error status; informational,
	 * success and redirection statuses pass.
	 * 
	 * @param access the server access (its address goes into the message)
	 * @param connection the connection, whose response is read
	 * @throws HTTPStatusException for a status of 400 or more
	 * @throws IOException when the response cannot be read
	 */
	public static void ThrowHttpURLConnectionException(IAutomationSquareServerAccess access,
			HttpURLConnection connection) throws HTTPStatusException, IOException
	{
		int code = connection.getResponseCode();
		// HTTP_BAD_REQUEST is 400, so 402 or 500 throw while 200 or 304 pass. A reply that is no
		// valid HTTP makes getResponseCode return -1, which also passes.
		if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
		{
			// The message pattern gets three arguments in this order: the server address, the code
			// as text, and the reason phrase of the status line.
			throw new HTTPStatusException(code, MessageFormat.format(Messages.getString("HTTPStatusException.0"), //$NON-NLS-1$
					access.getAutomationSquareServerAddress(), Integer.toString(code),
					connection.getResponseMessage()));
		}
	}
}
