/*
 * Sends one HEAD request to the configured server root from the constructor and records two flags,
 * which the getters only read. done becomes true once any status code arrives. ok also needs a
 * Date header within an hour of the local clock.
 */
package fr.zallavel.glips.pac;

import fr.zallavel.glips.apis.security.HttpZallavelUrlConnection;
import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.remote.AutomationSquareAccess;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server once, at construction: whether it answers (online) and whether the local
 * clock agrees with the time of its reply (its HTTP Date header).
 */
public class Synchronize {
	/**
	 * the largest gap accepted between the local clock and the server's (one hour)
	 */
	private static final long MAXIMUMGAP = 60L * 60L * 1000L;

	/**
	 * the connect and read timeout (10 s)
	 */
	private static final int TIMEOUT = 10000;

	private boolean done = false;
	private boolean ok = false;

	/**
	 * Sends a HEAD request to the server; any failure leaves done and ok false.
	 */
	public Synchronize() {
		try {
			AutomationSquareAccess access = new AutomationSquareAccess();
			URL url = new URL(GlipsPlugin.getGlipsServer() + "/"); //$NON-NLS-1$
			HttpURLConnection connection = HttpZallavelUrlConnection.openConnection(url, access);
			connection.setRequestMethod("HEAD"); //$NON-NLS-1$
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// any status is an answer: no credentials dialog is opened for this request
			connection.setAuthenticator(new Authenticator() {
			});
			access.configureAuthorization(connection);
			// Any reply counts as an answer, error statuses included; a timeout or refused
			// connection throws first and leaves both flags false.
			connection.getResponseCode();
			done = true;
			long serverTime = connection.getDate();
			// getDate returns 0 when the header is absent, and that counts as disagreement; e.g. a
			// server one hour and one second ahead gives a gap of 3,601,000 ms, so ok stays false.
			ok = serverTime != 0 && Math.abs(System.currentTimeMillis() - serverTime) <= MAXIMUMGAP;
			connection.disconnect();
		} catch (Exception e) {
			// offline
		}
	}

	/**
	 * @return true if the server answered
	 */
	public boolean done() {
		return done;
	}

	/**
	 * @return true if the local clock agrees with the server's
	 */
	public boolean ok() {
		return ok;
	}
}
