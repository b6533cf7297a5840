package fr.zallavel.glips.core.webbrowserproxy;

/**
 * 
 * Class able to retrieve proxy settings
 */
public abstract class AbstractProxyGetter implements IWebBrowserSettings {

	/**
	 * The host used to detect the proxy configuration script by the
	 * WPAD (Web Proxy Auto Discovery Protocol)
	 */
	private static final String WPADURL = "http://wpad/wpad.dat";
	
	/**
	 * the direct connection without proxy string
	 */
	private static final String DIRECT = "DIRECT";
	
	/**
	 * the proxy string
	 */
	private static final String PROXY_ = "PROXY ";

	/**
	 * @see  fr.zallavel.glips.core.webbrowserproxy.IWebBrowserSettings#getProxyFromConfigurationFile(java.lang.String)
	 */
	public String getProxyFromConfigurationFile(String url) {
		// Sources are tried in a fixed order (manual settings, then the PAC script, then WPAD),
		// each only while no proxy has been found, so the first hit wins.
		String proxy=null;

		// Any exception from a getter or lookup ends the search with DIRECT instead of trying the
		// later sources.
		try{
			if (proxy == null && isManualProxyConfigurationURL()){
				// check if the url to connect to include http:// protocol and
				// a http proxy is configured
				if (url.startsWith("http://") && getHttpProxyHost() != null){
				    // Follows the PAC result form; for example, host "proxy" and port 8080 give
				    // "PROXY proxy:8080".
				    proxy = PROXY_+getHttpProxyHost()+":"+getHttpProxyPort();
				}
		    
				// check if the url to connect to include https:// protocol and
				// an https proxy is configured
				else if (url.startsWith("https://") && getHttpsProxyHost() != null){
				   proxy = PROXY_+getHttpsProxyHost()+":"+getHttpsProxyPort();
				}
			}
		    
			if(proxy == null && isAutomaticProxyConfigurationURL()){
                // If a proxy found in PAC then Return result
                proxy = getProxyFromScript(url,getAutomaticProxyConfigurationURL());
            }
			if (proxy == null && isWebProxyAutomaticDetection()){
                    // If the web proxy automatic detection is enabled then check
            		// for the proxy with the wpadurl
            		proxy = getProxyFromScript(url,WPADURL);
                }
		    
			if (proxy ==null)
				proxy = DIRECT;
		}
		catch(Exception e){
			// Return explicit no proxy
			proxy = DIRECT;
		}
		
	    // no proxy has been found
		// return "DIRECT" <=> no proxy required
		return proxy;
	}
	
	/**
	 * uses ProxyAutomaticConfiguration to try to find proxy configuration by using
	 * the given parameters
	 * @param url
	 * 		the url  to connect to
	 * @param scriptFile
	 * 		the file containing the script looked for the proxy configuration
	 * @return
	 * 		the proxy found by the script, null if none or on error
	 */
	private String getProxyFromScript(String url,String scriptFile){
		String proxy = null;
		try{
			ProxyAutomaticConfiguration pacReader = new ProxyAutomaticConfiguration();
            proxy = pacReader.FindProxyForURL(url, scriptFile);
		}
		catch(Exception e){
			// The error is swallowed and null returned so the caller moves on to the next source.
			System.out.println(e);
		}
		return proxy;
	}
}
