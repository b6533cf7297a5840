/*
 * Opens an HttpURLConnection for a URL. For https it first copies the configured proxy host and
 * port into JVM-wide system properties, then installs the package's trust manager and host name
 * verifier on the new connection. Plain http URLs are opened without touching the proxy settings.
 */
package fr.zallavel.glips.apis.security;

import fr.zallavel.glips.apis.IAutomationSquareServerAccess;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

/**
 * Class to initialize an Http connection.
 * 
 * This should be general for both Http and Https.
 */
public class HttpZallavelUrlConnection
{
	private static final boolean DEBUG = false;

	private static void setProperty(Properties properties, String key, String value)
	{
		// A null or empty value removes the key, so a blank setting clears a proxy set earlier.
		if (value == null)
		{
			properties.remove(key);
		}
		else if (value.length() == 0)
		{
			properties.remove(key);
		}
		else
		{
			properties.put(key, value);
		}
	}

	private static void setHttpsProxy(IAutomationSquareServerAccess automationSquareServerAccess)
	{
		String httpsProxyHost = automationSquareServerAccess.getAutomationSquareServerProxyHost();
		String httpsProxyPort = automationSquareServerAccess.getAutomationSquareServerProxyPort();

		Properties properties = System.getProperties();
		// proxySet is only written when a host is given; otherwise it is removed.
		if (httpsProxyHost.length() != 0)
		{
			setProperty(properties, "https.proxySet", "true");
		}
		else
		{
			setProperty(properties, "https.proxySet", null);
		}
		setProperty(properties, "https.proxyHost", httpsProxyHost);
		setProperty(properties, "https.proxyPort", httpsProxyPort);

		// System properties are global, so these values affect every later https connection in the
		// JVM.
		System.setProperties(properties);
	}

	/**
	 * This open either a Http connection or a Https connection.
	 */
	public static HttpURLConnection openConnection(	URL url,
													IAutomationSquareServerAccess automationSquareServerAccess)	throws IOException,
																												KeyManagementException,
																												NoSuchAlgorithmException
	{
		HttpsURLConnection https_connection;
		HttpURLConnection http_connection;
		
		String protocol = url.getProtocol();
		
		if (protocol.equals("https"))
		{
			setHttpsProxy(automationSquareServerAccess);
			https_connection = (HttpsURLConnection) url.openConnection();
			TrustManager.install(https_connection);
			HostNameVerifier.install(https_connection);
			return https_connection;
		}
		// Any protocol other than https is opened here and cast to HttpURLConnection, with no
		// proxy, trust manager or verifier changes.
		http_connection = (HttpURLConnection) url.openConnection();
						
		return http_connection;
	}

}
