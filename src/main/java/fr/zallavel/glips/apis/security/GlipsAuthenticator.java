package fr.zallavel.glips.apis.security;

import fr.zallavel.glips.apis.Messages;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Base Authenticator that asks the user for credentials.
 * 
 */
public abstract class GlipsAuthenticator extends Authenticator
{
	/**
	 * Debug flag
	 */
	public static final boolean DEBUG = false;

	/**
	 * Loaded from the message bundle when the class is first used.
	 */
	public static final String TITLE = Messages.getString("SwingAuthenticator.Authentication_Required");

	public static final String MESSAGE_BEGIN = Messages.getString("SwingAuthenticator.Enter_username_and_password");
	public static final String MESSAGE_END = Messages.getString("SwingAuthenticator.MESSAGE_END");
	public static final String DEFAULT_USERNAME = Messages.getString("SwingAuthenticator.DEFAULT_USERNAME");
	public static final String DEFAULT_PASSWORD = Messages.getString("SwingAuthenticator.DEFAULT_PASSWORD");
	public static final String USERNAME = Messages.getString("SwingAuthenticator.User_Name");
	public static final String PASSWORD = Messages.getString("SwingAuthenticator.Password");
	public static final String OK = Messages.getString("SwingAuthenticator.OK");
	public static final String CANCEL = Messages.getString("SwingAuthenticator.Cancel");
	public static final String PASSWORD_CACHED = Messages.getString("SwingAuthenticator.PasswordCached");

	/**
	 * create the gui for requesting the parameters to the user if a
	 * authentication is requested by the server. It also blocks.
	 * 
	 * @return the credentials entered by the user
	 */
	protected abstract PasswordAuthentication createGuiAndWaitUserReply();

	/**
	 * Called when a password is required.
	 * 
	 * @return PasswordAuthentication
	 */
	protected PasswordAuthentication getPasswordAuthentication()
	{
		// Blocks the connection's thread until the subclass returns credentials. This is called by
		// the platform whenever a server asks for authentication.
		return createGuiAndWaitUserReply();
	}

	public synchronized void synchronizedNotify()
	{
		notify();
	}

	/**
	 * Blocks until another thread calls synchronizedNotify on this same authenticator. An
	 * interrupt is printed and the method then returns without a notify.
	 */
	public synchronized void synchronizedWait()
	{
		try
		{
			wait();
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}

	}

}
