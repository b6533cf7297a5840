/*
 * Keeps the shared instance of this plugin, set when the platform constructs it, so other code can
 * reach its bundle through getDefault.
 */
package fr.zallavel.glips.qualimeter.codesys;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin class of the CoDeSys PLC checker: its bundle holds the result template.
 * 
 */
public class CodesysQualPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static CodesysQualPlugin plugin;

	/**
	 * The Constructor
	 */
	public CodesysQualPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static CodesysQualPlugin getDefault()
	{
		return plugin;
	}
}
