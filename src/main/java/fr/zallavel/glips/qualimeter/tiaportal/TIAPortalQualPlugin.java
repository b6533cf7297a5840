/*
 * Eclipse UI activator for the TIA Portal checker; its constructor stores the instance so
 * getDefault can return it, and getDefault returns null before the framework creates it.
 */
package fr.zallavel.glips.qualimeter.tiaportal;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin class of the TIA Portal PLC checker: its bundle holds the result template.
 * 
 */
public class TIAPortalQualPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static TIAPortalQualPlugin plugin;

	/**
	 * The Constructor
	 */
	public TIAPortalQualPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static TIAPortalQualPlugin getDefault()
	{
		return plugin;
	}
}
