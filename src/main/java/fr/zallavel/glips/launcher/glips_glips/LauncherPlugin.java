/*
 * Registers itself as the shared instance when the platform constructs it, and asks the platform
 * plugin for the checker executable's path under its tool name.
 */
package fr.zallavel.glips.launcher.glips_glips;

import fr.zallavel.glips.core.GlipsPlugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class of the GLIPS checker launcher.
 * 
 */
public class LauncherPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static LauncherPlugin plugin;

	/**
	 * Name of the GLIPS checker (G2G converter) among the external tools of the platform plugin.
	 */
	private static final String TOOL_NAME = "g2g";

	/**
	 * The Constructor
	 */
	public LauncherPlugin() 
	{
		super();
		// getDefault returns null until the platform has built this plugin; each new instance
		// replaces the reference.
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static LauncherPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * @return the absolute path of the GLIPS checker executable, copied into the platform plugin
	 * state location
	 */
	public static String getToolExecPath()
	{
		return GlipsPlugin.getToolExe(TOOL_NAME);
	}
}
