/*
 * Eclipse UI activator for server access; the constructor stores the instance for getDefault, and
 * getImageDescriptor looks up images in the bundle named by ID.
 */
package fr.zallavel.glips.remote;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class of the server access.
 * 
 */
public class RemotePlugin extends AbstractUIPlugin 
{
	/**
	 * The shared instance.
	 */
	private static RemotePlugin plugin;

	/**
	 * the plugin id
	 */
	public static final String ID = "fr.zallavel.glips.remote";

	/**
	 * The Constructor
	 */
	public RemotePlugin() 
	{
		super();
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static RemotePlugin getDefault()
	{
		return plugin;
	}

	/**
	 * @param path the path of the image inside this plugin
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		// The lookup finds the bundle by this id, so ID must equal the bundle's symbolic name.
		return imageDescriptorFromPlugin(ID, path);
	}
}
