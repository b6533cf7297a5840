package fr.zallavel.glips.apis.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * An host name verifier (for https)
 * 
 * The host name verifier relies on the platform's default host name verifier.
 * 
 */
public class HostNameVerifier implements HostnameVerifier
{
	/**
	 * Captured when the class loads, before install can replace the default, so delegating to it
	 * never loops back here.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public boolean verify(String hostname, SSLSession session)
	{
		return PLATFORM_VERIFIER.verify(hostname, session);
	}

	public static void install(HttpsURLConnection httpsURLConnection)
	{
		if (httpsURLConnection != null)
		{
			httpsURLConnection.setHostnameVerifier(new HostNameVerifier());
		}
		else
		{
			// A null connection changes the process-wide default for every later https connection.
			HttpsURLConnection.setDefaultHostnameVerifier(new HostNameVerifier());
		}
	}

}
