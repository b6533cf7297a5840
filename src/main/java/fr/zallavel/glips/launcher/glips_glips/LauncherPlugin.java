package fr.zallavel.glips.launcher.glips_glips;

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
	 * The Constructor
	 */
	public LauncherPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static LauncherPlugin getDefault()
	{
		return plugin;
	}
}
