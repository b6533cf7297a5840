package fr.zallavel.glips.apis;

import java.net.HttpURLConnection;

/**
 * The access to the automation square server: its address, the user's and the proxy's
 * credentials and the authorization headers built from them.
 */
public interface IAutomationSquareServerAccess
{
	/**
	 * @return the id of this machine (empty when it has none)
	 */
	String getId();

	/**
	 * @return the server url
	 */
	String getAutomationSquareServerAddress();

	/**
	 * @return the server user name
	 */
	String getAutomationSquareUserName();

	/**
	 * @return the server password
	 */
	String getAutomationSquarePassword();

	/**
	 * @return the value of the Authorization header for the server
	 */
	String getAutomationSquareAuthorization();

	/**
	 * @return the https proxy host (empty when no proxy is used)
	 */
	String getAutomationSquareServerProxyHost();

	/**
	 * @return the https proxy port (empty when no proxy is used)
	 */
	String getAutomationSquareServerProxyPort();

	/**
	 * @return the proxy user name
	 */
	String getAutomationSquareServerProxyUserName();

	/**
	 * @return the proxy password
	 */
	String getAutomationSquareServerProxyPassword();

	/**
	 * @return the value of the Proxy-Authorization header
	 */
	String getAutomationSquareServerProxyAuthorization();

	/**
	 * Adds the authorization headers to the connection before it connects.
	 * 
	 * @param connection the connection to configure
	 */
	void configureAuthorization(HttpURLConnection connection);

	/**
	 * @return the last Authorization header value used for the server
	 */
	String getLastServerAuthorization();

	/**
	 * @return the last Proxy-Authorization header value used
	 */
	String getLastProxyAuthorization();
}
