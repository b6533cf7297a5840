/*
 * Eclipse UI activator for the PL7 Pro checker; its constructor stores the instance so getDefault
 * can return it, and getDefault returns null before the framework creates it.
 */
package fr.zallavel.glips.qualimeter.pl7pro;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin class of the PL7 Pro PLC checker: its bundle holds the result template.
 * 
 */
public class Pl7ProQualPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static Pl7ProQualPlugin plugin;

	/**
	 * The Constructor
	 */
	public Pl7ProQualPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static Pl7ProQualPlugin getDefault()
	{
		return plugin;
	}
}
