/*
 * Supplies credentials for a GlipsAuthenticator by showing an AuthentificationDialog on the SWT UI
 * thread and turning the reply into a PasswordAuthentication, or null when the user cancels. The
 * stored username, password and cached flag pre-fill each dialog, and the cached flag is read back
 * after every dialog, so it carries over to later requests.
 */
package fr.zallavel.glips.apis.swt;

import fr.zallavel.glips.apis.security.GlipsAuthenticator;

import java.net.PasswordAuthentication;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SWTAuthenticator extends GlipsAuthenticator implements Runnable
{
	private Shell parent = null;
	private String username = DEFAULT_USERNAME;
	private String password = DEFAULT_PASSWORD;
	private AuthentificationDialog dialog;
	
	private PasswordAuthentication passwordAuthentication = null;
	
	private boolean passwordCached = false;
	
	public SWTAuthenticator()
	{
		
	}
	
	public SWTAuthenticator(String username)
	{
		this.username = username;
	}
	
	public SWTAuthenticator(Shell parent)
	{
		this.parent = parent;
	}
	
	public SWTAuthenticator(Shell parent, String username)
	{
		this.parent = parent;
		this.username = username;
	}

	protected PasswordAuthentication createGuiAndWaitUserReply() 
	{
		// The same thread dispatch as the dialog uses; passwordAuthentication is set by run before
		// this returns.
		if (Display.getCurrent() != null)
			run();
		else
			Display.getDefault().syncExec(this);
		
		return passwordAuthentication;
	}
	
	public String getPrompt()
	{
		return getRequestingPrompt();
	}
	
	public void run()
	{
		// Reset first so that a cancel after an earlier success returns null instead of the old
		// credentials.
		passwordAuthentication = null;
		// A parentless Shell is created once and reused as the parent by later calls.
		if (parent == null)
			parent = new Shell();
		
		dialog = new AuthentificationDialog(parent,this, username, password, passwordCached);
		
		dialog.createGuiAndWaitUserReply();
		
		// Read even on cancel; in that case the dialog just returns the flag it was given.
		passwordCached = dialog.isPasswordCached();
		
		if (!dialog.isCanceled())
			passwordAuthentication = new PasswordAuthentication(dialog.getUsername(), dialog.getPassword());
	}
	
	protected void setUsername(String username)
	{
		this.username = username;
	}
	
	protected void setPassword(String password)
	{
		this.password = password;
	}
	
	public void setPasswordCached(boolean passwordCached)
	{
		this.passwordCached = passwordCached;
	}
	
	public boolean isPasswordCached()
	{
		return this.passwordCached;
	}
}
