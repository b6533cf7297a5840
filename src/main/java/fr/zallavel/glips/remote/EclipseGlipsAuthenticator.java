/*
 * Fills the credentials dialog of EclipseAuthenticator from the stored server or proxy settings,
 * chosen by requestor type, and after a confirmed reply writes the answers back into
 * AutomationSquareAccess and persists them.
 */
package fr.zallavel.glips.remote;

import fr.zallavel.glips.apis.eclipse.EclipseAuthenticator;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class EclipseGlipsAuthenticator extends EclipseAuthenticator {

	@Override
	protected PasswordAuthentication createGuiAndWaitUserReply() {
		AutomationSquareAccess access = new AutomationSquareAccess();
		
		// The cache checkbox starts from the stored password-manager preference.
		setPasswordCached(AutomationSquareAccess.isPasswordManagerUsed());
		
		if(getRequestorType() == Authenticator.RequestorType.SERVER) {
			setUsername(access.getAutomationSquareUserName());
			setPassword(access.getAutomationSquarePassword());
		}
		else {
			setUsername(access.getAutomationSquareServerProxyUserName());
			setPassword(access.getAutomationSquareServerProxyPassword());
		}
		
		PasswordAuthentication authentication = super.createGuiAndWaitUserReply();
		
		// When the dialog returns null nothing is changed or stored.
		if(authentication!=null)
		{
			AutomationSquareAccess.setUsePasswordManager(isPasswordCached());
			
			if(getRequestorType() == Authenticator.RequestorType.SERVER)
			{
				AutomationSquareAccess.setAutomationSquareServerUsername(getUsername());
				// The password is kept in the settings only when caching is chosen, but the
				// last-authorization header is recorded in both cases.
				if(isPasswordCached())
					AutomationSquareAccess.setAutomationSquareServerPassword(getPassword());
				access.setLastServerAuthorization(getUsername(), getPassword());
			}
			else
			{
				AutomationSquareAccess.setProxyUsername(getUsername());
				if(isPasswordCached())
					AutomationSquareAccess.setProxyPassword(getPassword());
				access.setLastProxyAuthorization(getUsername(), getPassword());
			}
			
			// Persists the username, the possibly updated password and the cache flag.
			AutomationSquareAccess.store();
		}
		
		return authentication;
	}
}
