package fr.zallavel.glips.apis;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The body of a POST request. A request may be sent again (retries), so both methods may be
 * called several times and must give the same body each time.
 */
public interface IPostRequestData
{
	/**
	 * Prepares the connection for the body: POST, output, Content-Type.
	 * 
	 * @param connection a connection not yet connected
	 * @throws IOException
	 */
	void configure(HttpURLConnection connection) throws IOException;

	/**
	 * Writes the body.
	 * 
	 * @param outputStream the connection's output stream
	 * @throws IOException
	 */
	void write(OutputStream outputStream) throws IOException;
}
