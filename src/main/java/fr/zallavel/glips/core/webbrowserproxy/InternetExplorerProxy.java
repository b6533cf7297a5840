package fr.zallavel.glips.core.webbrowserproxy;

import fr.zallavel.glips.core.GlipsPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

/**
 * This reads proxy settings from registry for Microsoft Windows (tm)
 * based OS Systems (Internet Explorer case)
 */
public class InternetExplorerProxy extends AbstractProxyGetter {

	/**
	 * Tool name passed to GlipsPlugin.getToolExe; the program is run with the temp file name, and
	 * that file is then loaded as properties.
	 */
	private static final String GET_INTERNET_EXPLORER_PROXY = "getIESettings";
	
    /**
	 * Prefix of the temporary file receiving the registry dump.
	 */
	private static final String PREFIX = "reg";
    
	/**
	 * Separator between the tool command and its argument.
	 */
	private static final String SPACE = " ";
	
    /**
     * Default value for undefined registry flags.
     */
    private static final String ZERO = "0";
	
	/**
	 * Registry settings loaded from the dump file.
	 */
    private static final Properties properties = new Properties();
    
    /**
     * Constant defined for the web browser auto detection
     */
	private static final String WPAD = "WPAD";
	
	/**
	 * A constant to define the true case
	 */
	private static final String ONE = "1";
	
	/**
	 * Registry key enabling the manual proxy
	 */
	private static final String PROXY_ENABLE = "ProxyEnable";
	
	private static final String AUTO_CONFIG_URL = "AutoConfigURL";
	
	private static final String EMPTY_STRING = "";
	
	private static final String PROXY_SERVER = "ProxyServer";
	
	private static final String SEMICOLON = ";";
	
	private static final String EQUAL = "=";
	
	private static final String HTTP = "http";
	
	private static final String HTTPS = "https";
	
	/**
     * Windows (tm) file url have
     * three /// 
     */
	private static final String FILE_PROTOCOL_2= "file://";
    private static final String FILE_PROTOCOL_3= "file:///";
	
    /**
     * Transform the file URL written with backslashes instead of slashes
     * emitted by the registry dump into correct (i.e. java) file URL via
     * a filtering input stream: windows '\' get replaced by '/'.
     */
    private class PropertyInputStream extends InputStream {

        /**
         * The wrapped stream.
         */
        private InputStream is = null;
        
        /**
         * Constructs a new filtering input stream for loading properties.
         *
         * @param is the input stream to wrapped for filtering.
         */
        PropertyInputStream(InputStream is) {
            this.is = is;
        }
        
        /**
         * Intercepting method for transforming the wrong file url format.
         * Windows '\' get replaced by '/'.
         */
        public int read() throws IOException{
            
            // Only this method is overridden; InputStream's bulk reads call it, so they are
            // filtered too.
            int r = is.read();
            
            char c = (char)r;
            // Every backslash becomes '/' before Properties.load sees it, so no escape sequence in
            // the dump is ever interpreted.
            if (c =='\\')
                r= '/';
            
            return r;
        }
        
        /**
         * Closes the wrapped stream.
         */
        public void close() throws IOException {
            is.close();
        }

    }

    /**
     * Constructs a new InternetExplorer from registry configuration.
     */
    public InternetExplorerProxy() {
        
		IPath tempDir = GlipsPlugin.getDefault().getStateLocation();
		File workingDirectory  = tempDir.toFile();
        try {
            // Only the bare file name goes on the command line, which resolves because the process
            // runs in this same directory.
            File temp = File.createTempFile(PREFIX, null, workingDirectory);
            
            String command = GlipsPlugin.getToolExe(GET_INTERNET_EXPLORER_PROXY)+SPACE+temp.getName();
            
            Process p =  Runtime.getRuntime().exec(command, null, workingDirectory); 
            // Waiting for exit lets the dump be fully written before it is loaded.
            p.waitFor();
            load(temp);
            temp.delete();
        }
        catch (IOException ioe) {
            // On error the properties keep their previous content, empty if none was loaded, which
            // reads as a direct connection.
            ioe.printStackTrace();
            // We use default setting in case of error.
        } catch (InterruptedException e) {
			e.printStackTrace();
		}
        
    }
    
    /**
     * retrieves the working directory (the plugin state location)
     * @return
     */
    private IPath getWorkingDirectory(){
    	IPath tempDir = GlipsPlugin.getDefault().getStateLocation();
    	return tempDir;
    }

    /**
     * Loads the specified file into the properties, and filter
     * the input stream for correct file URLs.
     *
     * @param regFile the file to load.
     */
    private void load(File regFile) {
            
        InputStream is = null;
        try {
            is = new PropertyInputStream(new FileInputStream(regFile));

            // We always reload all from file.
            properties.clear();

            // The properties field is static, so this replaces the settings seen by every
            // instance.
            properties.load(is);

        } catch (FileNotFoundException fnfe) {

        } catch (IOException ioe) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
    
    /**
     * Ask for a direct connection without any proxy
     * or with java system proxy settings.
     * @return
     */
    public boolean isDirect(){
        // True only when no PAC URL is set, ProxyEnable is not 1 and WPAD is not 1.
        boolean direct = !isAutomaticProxyConfigurationURL()
            && !isManualProxyConfigurationURL() 
            && !isWebProxyAutomaticDetection();
		return direct;
	}
    
    /**
	 * checks if the currently retrieved settings specify the use of a WPAD
	 * (Web Proxy Auto Discovery) protocol to find the web proxy server
	 * 
	 * @return true if automatic web proxy discovery is configured
	 */
	public boolean isWebProxyAutomaticDetection() {
		boolean wpad = false;

		// get the information from the WPAD settings
		if (properties.getProperty(WPAD, ZERO).equals(ONE)) {
			wpad = true;
		}

		return wpad;
	}
	
	/**
     * Checks if the currently retrieved settings specify the url of a
     * PAC (Proxy Auto Configuration) URL file provided by the network
     * administrator for one auto connected purposes
     * @return
     * 		true if a PAC script URL is provided by the network administrator
     */
	public boolean isAutomaticProxyConfigurationURL() {
		boolean automatic = false;

		// Any AutoConfigURL entry counts, even an empty value.
		String url = getAutomaticProxyConfigurationURL();
		if (url != null) {
			automatic = true;
		}

		return automatic;
	}
	
    /**
     * checks if the currently retrieved settings specify an explicit list (URL) 
     * of the workstation specified HTTP, HTTPS, FTP, or Gopher proxy servers
     * @return
     * 		true if the list of web proxy server list is explicitly defined
     */
	public boolean isManualProxyConfigurationURL() {
		boolean manual = false;
		
		// Determine the state of the Proxy Enable
		if (properties.getProperty(PROXY_ENABLE, ZERO).equals(ONE)) {
            manual = true;
        }
		
		return manual;
	}
	
	/**
     * retrieves the web browser automatic proxy configuration URL (file)
     * @return
     * 		the URL (file) that configures web proxy settings
     */
	public String getAutomaticProxyConfigurationURL() {
		String proxyPac = properties.getProperty(AUTO_CONFIG_URL);
		
		//File urls need three leading slashes:
		//Fix this url here automatically: 	file://dir/pac.pac => file:///dir/pac.pac
		if (proxyPac!= null && proxyPac.startsWith(FILE_PROTOCOL_2)
				&& !proxyPac.startsWith(FILE_PROTOCOL_3)	){
			proxyPac = FILE_PROTOCOL_3+ proxyPac.substring(FILE_PROTOCOL_2.length());
		}
			
		return proxyPac;
	}
	
	/**
     * retrieves the HTTP (manual) proxy host. null if not defined
     * @return
     */
	public String getHttpProxyHost() {
		return getHost(getManualProxy(HTTP));
	}
	
	/**
     * retrieves the HTTP (manual) proxy port. 0 if not defined
     * @return
     */
	public int getHttpProxyPort() {
		return getPort(getManualProxy(HTTP));
	}
	
	/**
     * retrieves the HTTPS proxy host. null if not defined
     * @return
     */
	public String getHttpsProxyHost() {
		return getHost(getManualProxy(HTTPS));
	}
	
	/**
     * retrieves the HTTPS proxy port. 0 if not defined
     * @return
     */	
	public int getHttpsProxyPort() {
		return getPort(getManualProxy(HTTPS));
	}
	
	/**
	 * Extract the Ip Adress from host:port string.
	 * @return
	 */
	private String getHost(String proxy){
		String host = null;
		// A value without exactly one colon, such as the empty default, gives null here and port 0
		// below.
		String[] fields = proxy.split(PROXYHOSTPORTSEPARATOR);
		if (fields.length == 2)
			host = fields[0];
		return host;
	}
	
	/**
	 * Extract the port from host:port string.
	 * @return
	 */
	private int getPort(String proxy){
		int port = 0;
		// A non-numeric port throws NumberFormatException, which getProxyFromConfigurationFile
		// turns into DIRECT.
		String[] fields = proxy.split(PROXYHOSTPORTSEPARATOR);
		if (fields.length == 2)
			port = Integer.parseInt(fields[1]);
		return port;
	}
	
	/**
	 * Extract a proxy host:port string configured for a given service to access the net.
	 * @return
	 */
	private String getManualProxy(String protocol){
		// Stays empty when nothing matches, which the host and port parsers turn into null and 0.
		String proxy = EMPTY_STRING;
		// ProxyServer is a semicolon list; for example, "http=h1:8080;https=h2:8443" gives
		// "h2:8443" for https, while an entry without '=' such as "h:3128" applies to every
		// protocol.
		String[] proxys = properties.getProperty(PROXY_SERVER, EMPTY_STRING).split(SEMICOLON);
		for(int index=0;index < proxys.length;index++){
			// The first matching entry wins; setting index to the length ends the loop.
			if (!proxys[index].contains(EQUAL)){
				proxy=proxys[index];
				index=proxys.length;
			}
			else if (proxys[index].startsWith(protocol+EQUAL) ){ // http=
				proxy=proxys[index].substring(protocol.length()+1);
				index=proxys.length;
			}
		}
		return proxy;
	}
    
}
