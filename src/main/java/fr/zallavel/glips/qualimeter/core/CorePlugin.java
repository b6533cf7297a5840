/*
 * Holds the shared plugin instance and resolves image paths against this bundle's own id.
 */
package fr.zallavel.glips.qualimeter.core;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class of the PLC checker core.
 * 
 */
public class CorePlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static CorePlugin plugin;

	/**
	 * the plugin id
	 */
	public static final String ID = "fr.zallavel.glips.qualimeter";

	/**
	 * The Constructor
	 */
	public CorePlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static CorePlugin getDefault()
	{
		return plugin;
	}

	/**
	 * @param path the path of the image inside this plugin
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		// The lookup goes by the ID constant, not by the running bundle, so ID must match the
		// bundle's symbolic name or no image is found.
		return imageDescriptorFromPlugin(ID, path);
	}
}
