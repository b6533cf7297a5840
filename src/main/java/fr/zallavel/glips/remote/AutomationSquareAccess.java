/*
 * Holds the server address, account and proxy settings as static state shared by every instance,
 * loads them once from the Eclipse secure preference node "fr.zallavel.glips.platform" and writes
 * them back there. The first construction runs initialize and, on win32, reads or creates a
 * machine UUID in the Windows registry and passes it to Helper. Later constructions reuse the
 * loaded values until restoreDefaults clears the flag. Static setters and the authenticator change
 * the values in memory, and store or setHttpsProxy persist them. configureAuthorization turns the
 * current values into Authorization and Proxy-Authorization headers on an HttpURLConnection.
 */
package fr.zallavel.glips.remote;

import fr.zallavel.glips.apis.IAutomationSquareServerAccess;
import fr.zallavel.glips.pac.Helper;
import fr.zallavel.glips.pac.Win32RegKey;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

import java.util.Base64;

/**
 * a class allowing to get informations
 * about the access to the automation square server
 *
 */
public class AutomationSquareAccess implements IAutomationSquareServerAccess 
{
	/**
	 * When false, failures while reading the registry id are swallowed without printing a stack
	 * trace.
	 */
	private static final boolean DEBUG = false;
	
	private static final String AUTHORIZATION_SEPARATOR = ":"; //$NON-NLS-1$
	private static final String SP = " "; //$NON-NLS-1$
	private static final String BASIC = "Basic"; //$NON-NLS-1$
	private static final String AUTOMATIONSQUARE = "https://www.vendor-portal.example/"; //$NON-NLS-1$
	public static final String AUTOMATIONSQUARE_POLICY_URL = "http://www.vendor-portal.example/update/sei/policy.xml"; //$NON-NLS-1$
	private static final String EMPTYSTRING = ""; //$NON-NLS-1$
	private static final String AUTHORIZATIONREQUESTPROPERTY = "Authorization"; //$NON-NLS-1$
	private static final String AUTHORIZATIONPROXYREQUESTPROPERTY = "Proxy-Authorization"; //$NON-NLS-1$
	private static final String EMPTY = ""; //$NON-NLS-1$
	
	/**
	 * Header values recorded by configureAuthorization or the setLast methods; the empty string
	 * means none is recorded yet, so the next configureAuthorization fills them.
	 */
	private static String lastServerAuthorization = EMPTY;
	private static String lastProxyAuthorization = EMPTY;
	/**
	 * Guards the one-time load in initializeIfNeeded; being static, it is shared by every instance
	 * and is reset only by restoreDefaults.
	 */
	private static boolean initialized = false;
	// user preferences
	private static String url;
	private static String username;
	private static String password;
	
	private static boolean usePasswordManager;
	private static boolean useWebBrowserProxy;
	private static boolean useHttpProxy;
	private static boolean useHttpsProxy;
	private static boolean useProxyAuthentication;
	private static String proxyHost;
	private static String proxyPort;
	/**
	 * Also used as the scheme word at the start of the proxy header built by getAuthorization.
	 */
	private static String proxyType = BASIC;
	private static String proxyUser;
	private static String proxyPassword;
	
	private static boolean localModeRequested;
	
	/**
	 * Entry names inside the secure preference node; initialize and
	 * storeAutomationSquareAccessData must use the same key for each value or stored settings are
	 * not found again.
	 */
	private static final String URL_KEY = "1"; //$NON-NLS-1$
	private static final String USERNAME_KEY = "2"; //$NON-NLS-1$
	private static final String PASSWORD_KEY = "3"; //$NON-NLS-1$
	
	private static final String USE_PASSWORD_MANAGER_KEY = "4"; //$NON-NLS-1$
	private static final String USE_HTTPS_PROXY_KEY = "5"; //$NON-NLS-1$
	private static final String PROXY_HOST_KEY = "6"; //$NON-NLS-1$
	private static final String PROXY_PORT_KEY = "7"; //$NON-NLS-1$
	private static final String PROXY_TYPE_KEY = "8"; //$NON-NLS-1$
	private static final String PROXY_USER_KEY = "9"; //$NON-NLS-1$
	private static final String PROXY_PASSWORD_KEY = "10"; //$NON-NLS-1$
	private static final String USE_PROXY_AUTHENTICATION_KEY = "11"; //$NON-NLS-1$
	private static final String USE_HTTP_PROXY_KEY = "12"; //$NON-NLS-1$
	private static final String USE_WEB_BROWSER_PROXY_KEY = "13"; //$NON-NLS-1$
	
	private static final String LOCAL_MODE_REQUESTED_KEY = "14"; //$NON-NLS-1$
	
	/**
	 * Registry key path and value name under which getId and setUUID keep the machine id.
	 */
	private final static String KEY = "Software\\JavaSoft\\Prefs"; //$NON-NLS-1$
	private final static String VALUE = "JvmGuid"; //$NON-NLS-1$
	
	/**
	 * Every static entry point that reads or writes the settings constructs an instance first, so
	 * the values are loaded before they are used or overwritten.
	 */
	public AutomationSquareAccess() {
		super();
		
		initializeIfNeeded();
	}

	@Override
	public String getId() {
		// Any exception from the registry access leaves this empty string, which setUUID reads as
		// no id stored.
		String uuid = EMPTY;
		try {
			Win32RegKey key = new Win32RegKey(-2147483646, KEY);
			// The stored bytes are turned into text with the platform default charset.
			uuid = new String(key.getValueEx(VALUE));
		}
		catch (Exception e) {
			if(DEBUG) e.printStackTrace();
		}
		
		return uuid;
	}
	
	private void setUUID() {
		String uuidString= getId();
		// An empty id means none is stored yet, so a random one is generated, written back and
		// passed to Helper with true; a stored id is parsed and passed with false, and a stored
		// value that is not a valid UUID string makes UUID.fromString throw out of the
		// constructor.
		if(uuidString.length() == 0) {
			UUID uuid = UUID.randomUUID();
			Win32RegKey key = new Win32RegKey(-2147483646, KEY);
			key.setValueEx(VALUE, uuid.toString().getBytes());
			new Helper(uuid,true);
		}
		else
			new Helper(UUID.fromString(uuidString),false);
	}
	
	private void initializeIfNeeded() {
		if(!initialized) {
			// The flag is set only after initialize and the UUID step both finish, so if setUUID
			// throws, the next construction runs the whole load again.
			initialize();
			
			// The registry id is handled only on win32; on other platforms no Helper is created
			// here.
			if(Platform.getOS().equals("win32")) //$NON-NLS-1$
				setUUID();
				
			initialized = true;
		}
	}
	
	/**
	 * Returns defaultValue when the entry is missing or reading it throws, for example a
	 * StorageException; the failure is only printed.
	 */
	private boolean getBooleanValue(ISecurePreferences info, String key, boolean defaultValue) {
		boolean returnValue = defaultValue;
		try {
			returnValue = info.getBoolean(key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}
	
	private String getStringValue(ISecurePreferences info, String key, String defaultValue) {
		String returnValue = defaultValue;
		try {
			returnValue = info.get(key, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}
	
	/**
	 * Resets every field to its default, then replaces each with the stored entry when present, so
	 * an empty node yields the defaults: the built-in server address, empty credentials, browser
	 * proxy on, other proxies off, type Basic.
	 */
	public void initialize() {
		url = AUTOMATIONSQUARE;
		username = EMPTYSTRING;
		password = EMPTYSTRING;
		usePasswordManager = false;
		useWebBrowserProxy = true;
		localModeRequested = false;
		useHttpProxy = false;
		useHttpsProxy = false;
		useProxyAuthentication = false;
		proxyHost = EMPTYSTRING;
		proxyPort = EMPTYSTRING;
		proxyType = BASIC;
		proxyUser = EMPTYSTRING;
		proxyPassword = EMPTYSTRING;
		
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		ISecurePreferences info = root.node("fr.zallavel.glips.platform"); //$NON-NLS-1$
		url = getStringValue(info, URL_KEY, url);
		username = getStringValue(info, USERNAME_KEY, username);
		password = getStringValue(info, PASSWORD_KEY, password);
		usePasswordManager = getBooleanValue(info, USE_PASSWORD_MANAGER_KEY, usePasswordManager);
		useWebBrowserProxy = getBooleanValue(info, USE_WEB_BROWSER_PROXY_KEY, useWebBrowserProxy);
		localModeRequested = getBooleanValue(info, LOCAL_MODE_REQUESTED_KEY, localModeRequested);
		useHttpProxy = getBooleanValue(info, USE_HTTP_PROXY_KEY, useHttpProxy);
		useHttpsProxy = getBooleanValue(info, USE_HTTPS_PROXY_KEY, useHttpsProxy);
		// Host, port and the authentication flag are read only when an HTTPS proxy is enabled;
		// otherwise host and port are emptied and useProxyAuthentication keeps its default false,
		// whatever is stored.
		if(useHttpsProxy) {
			proxyHost = getStringValue(info, PROXY_HOST_KEY, proxyHost);
			proxyPort = getStringValue(info, PROXY_PORT_KEY, proxyPort);
			useProxyAuthentication = getBooleanValue(info, USE_PROXY_AUTHENTICATION_KEY, useProxyAuthentication);
		}
		else {
			proxyHost = EMPTY;
			proxyPort = EMPTY;
		}
		// Type, user and password are read regardless of the proxy flags.
		proxyType = getStringValue(info, PROXY_TYPE_KEY, proxyType);
		proxyUser = getStringValue(info, PROXY_USER_KEY, proxyUser);
		proxyPassword = getStringValue(info, PROXY_PASSWORD_KEY, proxyPassword);
	}
	
	
	/**
	 * Replaces all settings in memory and clears both recorded headers without writing anything;
	 * store must be called to persist them.
	 */
	public static void setAutomationSquareAccessData(boolean localModeRequested, boolean useWebBrowserProxy, boolean useHttpProxy, boolean useHttpsProxy, String url, String username, String password, String proxyHost, String proxyPort, boolean useProxyAuthentication, String proxyType, String proxyUser, String proxyPassword)
	{
		// Forces the one-time load first; otherwise a later first construction would run
		// initialize and overwrite the values assigned below with the stored ones.
		new AutomationSquareAccess(); //to init uuid
		AutomationSquareAccess.localModeRequested = localModeRequested;
		AutomationSquareAccess.useWebBrowserProxy = useWebBrowserProxy;
		AutomationSquareAccess.useHttpProxy = useHttpProxy;
		AutomationSquareAccess.useHttpsProxy = useHttpsProxy;
		AutomationSquareAccess.url = url;
		AutomationSquareAccess.username = username;
		AutomationSquareAccess.password = password;
		AutomationSquareAccess.proxyHost = proxyHost;
		AutomationSquareAccess.proxyPort = proxyPort;
		AutomationSquareAccess.useProxyAuthentication = useProxyAuthentication;
		AutomationSquareAccess.proxyType = proxyType;
		AutomationSquareAccess.proxyUser = proxyUser;
		AutomationSquareAccess.proxyPassword =  proxyPassword;
		// The headers are built again from the new values at the next request.
		lastServerAuthorization = EMPTY;
		lastProxyAuthorization = EMPTY;
		
		Helper.synchronize(false,false);
	}
	
	public static void store() {		
		new AutomationSquareAccess();//to init uuid
		// Writes the current in-memory values through storeAutomationSquareAccessData.
		storeAutomationSquareAccessData(localModeRequested, useWebBrowserProxy, useHttpProxy, useHttpsProxy, url, username, password, proxyHost, proxyPort, useProxyAuthentication, proxyType, proxyUser, proxyPassword);
	}
	
	/**
	 * Removes the stored settings and clears the flag, so the next construction loads the
	 * defaults.
	 */
	public static void restoreDefaults() {
		ISecurePreferences root = SecurePreferencesFactory.getDefault();
		root.node("fr.zallavel.glips.platform").removeNode(); //$NON-NLS-1$
		initialized = false;
	}
	
	/**
	 * Writes the given arguments rather than the fields, except usePasswordManager, which is taken
	 * from the field; the fields themselves are left unchanged.
	 */
	public static void storeAutomationSquareAccessData(boolean localModeRequested, boolean useWebBrowserProxy, boolean useHttpProxy, boolean useHttpsProxy, String url, String username, String password, String proxyHost, String proxyPort, boolean useProxyAuthentication, String proxyType, String proxyUser, String proxyPassword) {
		try {			
			new AutomationSquareAccess();//to init uuid
			ISecurePreferences root = SecurePreferencesFactory.getDefault();
			ISecurePreferences info = root.node("fr.zallavel.glips.platform"); //$NON-NLS-1$
			
			info.putBoolean(LOCAL_MODE_REQUESTED_KEY, localModeRequested, false);
			info.putBoolean(USE_WEB_BROWSER_PROXY_KEY, useWebBrowserProxy, false);
			info.putBoolean(USE_HTTP_PROXY_KEY, useHttpProxy, false);
			info.putBoolean(USE_HTTPS_PROXY_KEY, useHttpsProxy, false);
			info.put(URL_KEY, url, false);
			info.put(USERNAME_KEY, username, false);
			// The third argument asks the secure storage to encrypt the entry, which is requested
			// only for the two passwords.
			info.put(PASSWORD_KEY, password, true);
			
			info.put(PROXY_HOST_KEY, proxyHost, false);
			info.put(PROXY_PORT_KEY, proxyPort, false);
			info.put(PROXY_TYPE_KEY, proxyType, false);
			info.putBoolean(USE_PROXY_AUTHENTICATION_KEY, useProxyAuthentication, false);
			info.put(PROXY_USER_KEY, proxyUser, false);
			info.put(PROXY_PASSWORD_KEY, proxyPassword, true);
			
			info.putBoolean(USE_PASSWORD_MANAGER_KEY, usePasswordManager, false);
			
			// flush saves the node to persistent storage; any storage or I/O failure is only
			// printed, so callers cannot tell that the save failed.
			info.flush();
			
		} catch (MalformedURLException e) {
			// MalformedURLException is caught ahead of IOException because it is a subclass of it.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getAutomationSquareServerAddress() {		
		return url;
	}
	
	@Override
	public String getAutomationSquareUserName() {
		return username;
	}

	@Override
	public String getAutomationSquarePassword() {
		return password;
	}
	
	/**
	 * Builds type, a space, then Base64 of user:password; for type Basic, user a and password b,
	 * the text a:b encodes to YTpi, giving Basic YTpi.
	 */
	private String getAuthorization(String type,String user, String password) {
		String stringToEncode = user + AUTHORIZATION_SEPARATOR + password;
		String authorization = type + SP + Base64.getEncoder().encodeToString(stringToEncode.getBytes());	
		// Removes carriage returns, line feeds and '|' characters from the whole header value.
		authorization = authorization.replaceAll("[\n|\r]",""); //$NON-NLS-1$ //$NON-NLS-2$
		return authorization;
	}
	
	@Override
	public String getAutomationSquareAuthorization() {
		return getAuthorization(BASIC, getAutomationSquareUserName(), getAutomationSquarePassword());
	}
	
	private boolean isHttpProxyUsed() {
		boolean used = false;
		
		if(useHTTPProxy()) {
		}
		
		return used;
	}
	
	
	/**
	 * Gives the stored proxy host only while the HTTPS proxy is enabled, otherwise an empty
	 * string; getAutomationSquareServerHttpsProxyHost returns it unconditionally.
	 */
	@Override
	public String getAutomationSquareServerProxyHost() {
		String host = EMPTYSTRING;
		if(useHTTPSProxy()) {
			host = proxyHost;
		}
		else
			isHttpProxyUsed();
		return host;
	}

	/**
	 * Same rule as the host: the stored port while the HTTPS proxy is enabled, otherwise empty.
	 */
	@Override
	public String getAutomationSquareServerProxyPort() {
		String port = EMPTYSTRING;
		if(useHTTPSProxy()) {
			port = proxyPort;
		}
		else
			isHttpProxyUsed();
		return port;
	}

	/**
	 * Returns the stored host even when the HTTPS proxy is off, although initialize empties it in
	 * that case.
	 */
	public String getAutomationSquareServerHttpsProxyHost() {
		return proxyHost;
	}

	public String getAutomationSquareServerHttpsProxyPort() {
		return proxyPort;
	}
	
	public String getAutomationSquareServerProxyType() {
		return proxyType;
	}

	@Override
	public String getAutomationSquareServerProxyUserName() {
		return proxyUser;
	}

	@Override
	public String getAutomationSquareServerProxyPassword() {
		return proxyPassword;
	}

	/**
	 * Uses the stored proxy type as the scheme word, whereas the server header always uses Basic.
	 */
	@Override
	public String getAutomationSquareServerProxyAuthorization() {
		return getAuthorization(getAutomationSquareServerProxyType(), getAutomationSquareServerProxyUserName(), getAutomationSquareServerProxyPassword());
	}

	/**
	 * @return true if a Https proxy should be used
	 */
	public static boolean useHTTPSProxy(){
		return useHttpsProxy;
	}
		
	/**
	 * @return true if the web browser proxy should be used
	 */
	public static boolean useWebBrowserProxy(){
		return useWebBrowserProxy;
	}


	/**
	 * @return true if offline mode is requested
	 */
	public static boolean localModeRequested() {
		return localModeRequested;
	}

	
	/**
	 * @return true if a HTTP proxy should be used
	 */
	public static boolean useHTTPProxy() {
		return useHttpProxy;
	}
	
	/**
	 * @return true if a authenticated proxy should be used
	 */
	public static boolean useProxyAuthentication() {
		return useProxyAuthentication;
	}
	
	/**
	 * These setters change memory only; store must run to keep the values.
	 */
	public static void setAutomationSquareServerPassword(String password) {
		AutomationSquareAccess.password = password;
	}
	
	public static void setAutomationSquareServerUsername(String username) {
		AutomationSquareAccess.username = username;
	}
	
	public static void setProxyPassword(String password) {
		proxyPassword = password;
	}
	
	public static void setProxyUsername(String username) {
		proxyUser = username;
	}

	private void setAuthorizationRequestProperty(HttpURLConnection connection,
			String property, String username, String authorization) {
		// The header is skipped when the username is empty; a null username fails here with a
		// NullPointerException.
		if(username.length()!=0)
			connection.setRequestProperty(property, authorization);
	}
	
	@Override
	public void configureAuthorization(HttpURLConnection connection) {
		// The server header is set on every call that has a username, while
		// lastServerAuthorization is filled only if it is still empty, so a value recorded by
		// setLastServerAuthorization or an earlier call is kept.
		setAuthorizationRequestProperty(connection, AUTHORIZATIONREQUESTPROPERTY, getAutomationSquareUserName(), getAutomationSquareAuthorization());
		if("".equals(lastServerAuthorization)) { //$NON-NLS-1$
			lastServerAuthorization = getAutomationSquareAuthorization();
		}
		// A proxy header is added only when proxy authentication is enabled and useHTTPSProxy or
		// isHttpProxyUsed is true; the single | evaluates both operands.
		if(useProxyAuthentication() && (useHTTPSProxy() | isHttpProxyUsed())) {
			setAuthorizationRequestProperty(connection, AUTHORIZATIONPROXYREQUESTPROPERTY, 
					getAutomationSquareServerProxyUserName(), getAutomationSquareServerProxyAuthorization());
			if("".equals(lastProxyAuthorization)) { //$NON-NLS-1$
				lastProxyAuthorization = getAutomationSquareServerProxyAuthorization();
			}
		}
	}

	/**
	 * Records credentials as a Basic header, replacing any earlier value.
	 */
	public void setLastServerAuthorization(String user, String password) {
		lastServerAuthorization = getAuthorization(BASIC, user, password);
	}
	
	/**
	 * Uses the current proxy type as scheme, so changing the type later does not update this
	 * value.
	 */
	public void setLastProxyAuthorization(String user, String password) {
		lastProxyAuthorization = getAuthorization(getAutomationSquareServerProxyType(), user, password);
	}
	
	@Override
	public String getLastServerAuthorization() {
		return lastServerAuthorization;
	}

	@Override
	public String getLastProxyAuthorization() {
		return lastProxyAuthorization;
	}
	
	public static boolean isPasswordManagerUsed() {
		return usePasswordManager;
	}
	
	public static void setUsePasswordManager(boolean usePasswordManager) {
		AutomationSquareAccess.usePasswordManager = usePasswordManager;
	}

	/**
	 * Sets the HTTPS proxy in memory and immediately persists all settings through store.
	 */
	public static void setHttpsProxy(
			boolean useProxy, String host, String port) {
		new AutomationSquareAccess(); //to init uuid
		useHttpsProxy = useProxy;
		proxyHost = host;
		proxyPort = port;
		
		store();
	}
	
	/**
	 * test if the server site is available
	 * @return true if the server site is available, false otherwise
	 */
	public static boolean automationSquareAvailable() {
		// Probes the built-in AUTOMATIONSQUARE address, not the configured url, and reports true
		// only for HTTP 200; other codes and any exception give false.
		boolean available = false;
		try {
			URL url = new URL(AUTOMATIONSQUARE);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				available = true;
		}
		catch (Exception e) {
			
		}
		
		return available;
	}
}
