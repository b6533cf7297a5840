package fr.zallavel.glips.apis.eclipse;

import fr.zallavel.glips.apis.security.GlipsAuthenticator;

import java.net.PasswordAuthentication;

/**
 * Interface codes upon the eclipse Authenticator.
 */
public class EclipseAuthenticator extends GlipsAuthenticator {

	private static final boolean DEBUG = false;

	/**
	 * the username
	 */
	private String username = DEFAULT_USERNAME;

	/**
	 * the password
	 */
	private String password = DEFAULT_PASSWORD;

	/**
	 * the user reply
	 */
	private PasswordAuthentication passwordAuthentication = null;

	/**
	 * is the reply cached
	 */
	private boolean passwordCached = false;

	/**
	 * the class constructor
	 */
	public EclipseAuthenticator() {
	}

	/**
	 * @param username
	 * 		the username
	 */
	public EclipseAuthenticator(String username) {
		this.username = username;
	}

	@Override
	protected PasswordAuthentication createGuiAndWaitUserReply() {
		// The dialog gets this authenticator and can read the request through the getters below.
		// Its reply is also kept in passwordAuthentication.
		passwordAuthentication = UserValidationDialog.getPasswordAuthentication(this);
		return passwordAuthentication;
	}

	/**
	 * @return
	 * 		the host
	 */
	public String getHost() {
		// Public so code outside the java.net.Authenticator hierarchy can show the request being
		// answered. The value belongs to the current request only.
		return getRequestingHost();
	}

	/**
	 * @return
	 * 		the port number
	 */
	public int getPort() {
		return getRequestingPort();
	}

	/**
	 * @return
	 * 		the prompt
	 */
	public String getPrompt() {
		return getRequestingPrompt();
	}

	/**
	 * sets the username
	 * @param username
	 * 		the username
	 */
	protected void setUsername(String username) {
		// Protected, so also reachable from classes in this package, such as the dialog.
		this.username = username;
	}

	/**
	 * sets the password
	 * @param password
	 * 		the password
	 */
	protected void setPassword(String password) {
		this.password = password;
	}

	/**
	 * sets whether or not the reply should be cached
	 * @param passwordCached
	 * 		whether or not the reply should be cached
	 */
	public void setPasswordCached(boolean passwordCached) {
		// This only stores the flag; the shown code does not read it.
		this.passwordCached = passwordCached;
	}

	/**
	 * @return
	 * 		whether or not the reply is cached
	 */
	public boolean isPasswordCached() {
		return passwordCached;
	}

	/**
	 * @return
	 * 		the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return
	 * 		the username
	 */
	public String getUsername() {
		return username;
	}

}
