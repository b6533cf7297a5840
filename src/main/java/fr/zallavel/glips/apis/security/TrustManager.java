/*
 * Gives https connections a TLS socket factory built on the platform's default key and trust
 * managers. It applies either to one connection or, as the process-wide default, to all of them.
 */
package fr.zallavel.glips.apis.security;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The trust of the https connections: the platform's default trust managers (its trusted
 * certificate authorities), as HostNameVerifier uses the platform's default verifier.
 */
public final class TrustManager
{
	private TrustManager()
	{
	}

	/**
	 * Installs on the connection a socket factory that trusts what the platform trusts.
	 * 
	 * @param httpsURLConnection the connection; null changes the process-wide default
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public static void install(HttpsURLConnection httpsURLConnection) throws KeyManagementException,
			NoSuchAlgorithmException
	{
		// A new context is made on each call; getInstance throws NoSuchAlgorithmException when no
		// provider offers TLS.
		SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
		// null key and trust managers: the installed providers' default factories are used
		context.init(null, null, null);
		// With a connection, only that connection changes. With null, every HttpsURLConnection
		// created afterwards in the process gets this factory.
		if (httpsURLConnection != null)
		{
			httpsURLConnection.setSSLSocketFactory(context.getSocketFactory());
		}
		else
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		}
	}
}
