/*
 * Eclipse UI activator for the Unity checker; its constructor stores the instance so getDefault
 * can return it, and getDefault returns null before the framework creates it.
 */
package fr.zallavel.glips.qualimeter.unity;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin class of the Unity PLC checker: its bundle holds the result template.
 * 
 */
public class UnityQualPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static UnityQualPlugin plugin;

	/**
	 * The Constructor
	 */
	public UnityQualPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static UnityQualPlugin getDefault()
	{
		return plugin;
	}
}
