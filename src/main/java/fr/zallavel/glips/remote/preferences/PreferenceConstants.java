package fr.zallavel.glips.remote.preferences;

/**
 * Constant definitions for plug-in preferences
 * 
 * Preferences are inherited from the core plugin (it is impossible
 * to declare user's preferences page that cannot be invoked out of the
 * workbench).
 * Their value are accessed and managed as static attributes of the
 * AutomationSquareAccess class.
 */
public class PreferenceConstants {

	/**
	 * These strings are preference-store keys. Renaming one makes values saved under the old key
	 * unreachable.
	 */
	public static final String P_URL = "URLPreference";
	
	public static final String P_USE_WEB_BROWSER_PROXY = "UseWebBrowserProxyPreference";
	
	public static final String P_USE_HTTPS_PROXY = "UseHTTPSProxyPreference";
	
	public static final String P_USE_HTTP_PROXY = "UseHTTPProxyPreference";
	
	public static final String P_PROXY_HOST = "ProxyHostPreference";
	
	public static final String P_PROXY_PORT = "ProxyPortPreference";
	
	public static final String P_USE_PROXY_AUTHENTICATION = "UseProxyAuthenticationPreference";
	
	public static final String P_PROXY_USERNAME = "ProxyUsernamePreference";

	public static final String P_PROXY_PASSWORD = "ProxyPasswordPreference";
	
	public static final String P_USERNAME = "UsernamePreference";
	
	public static final String P_PASSWORD = "PasswordPreference";
	
	/**
	 * This is not a preference key but the separator string "/".
	 */
	public static final String P_URL_SEPARATOR = "/";
	
	public static final String P_PASSWORD_CACHED = "PasswordCachedPreference";
	
	public static final String P_PROXY_AUTHENTICATION_SCHEME = "AuthenticationScheme";
	
	public static final String P_LOCAL_MODE_REQUESTED = "LocalModeRequestedPreference";
}
