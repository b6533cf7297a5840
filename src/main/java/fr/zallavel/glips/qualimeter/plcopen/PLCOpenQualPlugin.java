/*
 * Eclipse UI activator for the PLCopen checker; its constructor stores the instance so getDefault
 * can return it, and getDefault returns null before the framework creates it.
 */
package fr.zallavel.glips.qualimeter.plcopen;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin class of the PLCopen PLC checker: its bundle holds the result template.
 * 
 */
public class PLCOpenQualPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static PLCOpenQualPlugin plugin;

	/**
	 * The Constructor
	 */
	public PLCOpenQualPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static PLCOpenQualPlugin getDefault()
	{
		return plugin;
	}
}
