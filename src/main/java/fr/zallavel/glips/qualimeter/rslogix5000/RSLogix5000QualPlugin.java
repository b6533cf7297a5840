/*
 * Eclipse UI activator for the RSLogix 5000 checker; its constructor stores the instance so
 * getDefault can return it, and getDefault returns null before the framework creates it.
 */
package fr.zallavel.glips.qualimeter.rslogix5000;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin class of the RSLogix 5000 PLC checker: its bundle holds the result template.
 * 
 */
public class RSLogix5000QualPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static RSLogix5000QualPlugin plugin;

	/**
	 * The Constructor
	 */
	public RSLogix5000QualPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static RSLogix5000QualPlugin getDefault()
	{
		return plugin;
	}
}
