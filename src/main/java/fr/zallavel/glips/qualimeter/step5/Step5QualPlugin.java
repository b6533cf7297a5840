/*
 * Eclipse UI activator for the Step 5 checker; its constructor stores the instance so getDefault
 * can return it, and getDefault returns null before the framework creates it.
 */
package fr.zallavel.glips.qualimeter.step5;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin class of the Step 5 PLC checker: its bundle holds the result template.
 * 
 */
public class Step5QualPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static Step5QualPlugin plugin;

	/**
	 * The Constructor
	 */
	public Step5QualPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static Step5QualPlugin getDefault()
	{
		return plugin;
	}
}
