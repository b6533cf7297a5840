package fr.zallavel.glips.core.webbrowserproxy;

/**
 * This interface defines how a class will describe the information 
 * about the web browser configuration
 */
public interface IWebBrowserSettings {

	/**
	 * Separator in host:port string
	 */
	public static final String PROXYHOSTPORTSEPARATOR=":";

	/**
	 * checks if the currently retrieved settings specify a direct connection 
	 * to the web (case when no proxy is needed)
	 * @return
	 * 		true if the web browser has no proxy
	 */
    public boolean isDirect();
    
    /**
     * checks if the currently retrieved settings specify the use of a WPAD
     * (Web Proxy Auto Discovery) protocol to find the web proxy server
     * @return
     * 		true if automatic web proxy discovery is configured
     */
    public boolean isWebProxyAutomaticDetection();
    
    /**
     * Checks if the currently retrieved settings specify the url of a
     * PAC (Proxy Auto Configuration) URL file provided by the network
     * administrator for one auto connected purposes
     * @return
     * 		true if a PAC script URL is provided by the network administrator
     */
    public boolean isAutomaticProxyConfigurationURL();
    
    /**
     * checks if the currently retrieved settings specify an explicit list (URL) 
     * of the workstation specified HTTP, HTTPS, FTP, or Gopher proxy servers
     * @return
     * 		true if the list of web proxy server list is explicitly defined
     */
    public boolean isManualProxyConfigurationURL();  
    
    /**
     * retrieves the web browser automatic proxy configuration URL (file)
     * @return
     * 		the URL (file) that configures web proxy settings
     */
    public String getAutomaticProxyConfigurationURL();
    
    /**
     * retrieves the proxy host:port to be used for a given file
     * by looking into PAC (Proxy Auto Configuration) files
     * @param filenameURL
     * @return
     * 		the proxy (host:port) server, DIRECT (for no proxy) or
     * 		null if no proxy found
     */
    public String getProxyFromConfigurationFile(String filenameURL);
    
    /**
     * retrieves the HTTP (manual) proxy host, null if not defined
     * @return
     */
    public String getHttpProxyHost();
    
    /**
     * retrieves the HTTP (manual) proxy port. 0 if not defined
     * @return
     */
    public int getHttpProxyPort();
    
    /**
     * retrieves the HTTPS proxy host, null if not defined
     * @return
     */
    public String getHttpsProxyHost();
    
    /**
     * retrieves the HTTPS proxy port. 0 if not defined
     * @return
     */
    public int getHttpsProxyPort();
}
