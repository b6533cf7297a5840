/*
 * Answers every authentication request with the username and password given at construction,
 * instead of asking a user.
 */
package fr.zallavel.glips.apis.security;

import java.net.PasswordAuthentication;

/**
 * Authenticator designed when no Ui is available.
 * 
 */
public class NoUiAuthenticator extends GlipsAuthenticator
{
	private String username;
	private char[] password;

	public NoUiAuthenticator(String username, String password)
	{
		this.username = username;
		// Held as a char array, the form that PasswordAuthentication takes.
		this.password = password.toCharArray();
	}

	@Override
	protected PasswordAuthentication createGuiAndWaitUserReply()
	{
		return new PasswordAuthentication(username, password);
	}

}
