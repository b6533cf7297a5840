/*
 * Eclipse UI activator for the ISaGRAF checker; its constructor stores the instance so getDefault
 * can return it, and getDefault returns null before the framework creates it.
 */
package fr.zallavel.glips.qualimeter.isagraf;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin class of the ISaGRAF PLC checker: its bundle holds the result template.
 * 
 */
public class IsagrafQualPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static IsagrafQualPlugin plugin;

	/**
	 * The Constructor
	 */
	public IsagrafQualPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static IsagrafQualPlugin getDefault()
	{
		return plugin;
	}
}
