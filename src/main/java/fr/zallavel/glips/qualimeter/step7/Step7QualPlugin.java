/*
 * Eclipse UI activator for the Step 7 checker; its constructor stores the instance so getDefault
 * can return it, and getDefault returns null before the framework creates it.
 */
package fr.zallavel.glips.qualimeter.step7;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin class of the Step 7 PLC checker: its bundle holds the result template.
 * 
 */
public class Step7QualPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static Step7QualPlugin plugin;

	/**
	 * The Constructor
	 */
	public Step7QualPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static Step7QualPlugin getDefault()
	{
		return plugin;
	}
}
