package fr.zallavel.glips.core;

import fr.zallavel.glips.remote.AutomationSquareAccess;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class to be used in the desktop.
 * 
 */
public class GlipsPlugin extends AbstractUIPlugin 
{

	
	/**
	 * The shared instance.
	 */
	private static GlipsPlugin plugin;

	/**
	 * The object to be used to copy the external tools under the state location 
	 */
	private CopyToStateLocation copier;
	
	/**
	 * The taskid name.
	 */
	public static final String GLIPSTASKID = ".glipstaskid";
	
	/**
	 * the plugin id
	 */
	public static final String ID = "fr.zallavel.glips.platform";
	
	/**
	 * The Constructor
	 */
	public GlipsPlugin() 
	{
		// The copier and the shared instance are set here, so getDefault returns null until the
		// platform has created this plugin.
		super();
		copier = new CopyToStateLocation(this);
		plugin = this;
	}

	/**
	 * @return the shared instance
	 * @uml.property  name="default"
	 */
	public static GlipsPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * @return the workspace instance 
	 * @uml.property  name="workspace"
	 */
	public static IWorkspace getWorkspace() 
	{
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * Call copier doCopy
	 */
	public void doCopy()
	{
		copier.doCopy();
	}
	
    /**
     * @return the glipsServer
     */
    public static String getGlipsServer() 
    {
        String glipsServer = new AutomationSquareAccess().getAutomationSquareServerAddress();
        
        if(glipsServer.endsWith("/"))
        {
            glipsServer = glipsServer.substring(0, glipsServer.length()-1);
        }
        
        return glipsServer;
    }
    
	/**
	 * Returns external tools executable path on the station
	 * @param toolName
	 * @return the path, or null on an unsupported operating system
	 */
	public static String getToolExe(String toolName)
	{
		String result = null;
		
		// The copy runs on every call, before the path is built, so the returned executable is
		// under the state location.
		GlipsPlugin.getDefault().doCopy();
		
		if(Platform.getOS().equals("linux"))
		{
			result = GlipsPlugin.getDefault().getStateLocation().append("linux/"+toolName).toOSString();
		}
		else if(Platform.getOS().equals("win32"))
		{
			// Only linux and win32 are handled; on Windows the .exe suffix is appended, and any
			// other system gives null.
			result = GlipsPlugin.getDefault().getStateLocation().append("win32/"+toolName+".exe").toOSString();
		}

		return result;
	}
	/**
	 * Write message to the debug zone in the running eclipse
	 * 
	 * @param pLog the message to be logged
	 */
	public static void debugLog(String pLog)
	{
		getDefault().getLog().log(new Status(Status.INFO, ID, Status.OK, pLog, null));
	}
	
}
