/*
 * Eclipse UI activator for the SMC checker; its constructor stores the instance so getDefault can
 * return it, and getDefault returns null before the framework creates it.
 */
package fr.zallavel.glips.qualimeter.smc;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin class of the SMC PLC checker: its bundle holds the result template.
 * 
 */
public class SmcQualPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static SmcQualPlugin plugin;

	/**
	 * The Constructor
	 */
	public SmcQualPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static SmcQualPlugin getDefault()
	{
		return plugin;
	}
}
