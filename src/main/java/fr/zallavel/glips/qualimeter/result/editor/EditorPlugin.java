/*
 * Eclipse UI activator for the result viewer; its constructor stores the instance for getDefault,
 * which returns null until the framework creates it, and getWorkspace forwards to ResourcesPlugin.
 */
package fr.zallavel.glips.qualimeter.result.editor;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class of the result viewer.
 * 
 */
public class EditorPlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static EditorPlugin plugin;

	/**
	 * The Constructor
	 */
	public EditorPlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static EditorPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * @return the workspace instance 
	 */
	public static IWorkspace getWorkspace() 
	{
		return ResourcesPlugin.getWorkspace();
	}
}
