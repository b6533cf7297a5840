/*
 * Base for update parts: a subclass names its plug-in and may override the destination directory,
 * which otherwise resolves to the plug-in's state location itself.
 */
package fr.zallavel.glips.update;

import org.eclipse.core.runtime.Plugin;

/**
 * The dynamic part of a site update: the updated files of a plug-in are delivered under
 * <code>getPlugin().getStateLocation()/getDestinationDirectory()</code>, where the plug-in reads
 * them in place of its own bundle entries.
 */
public abstract class AbstractDynamicPart
{
	/**
	 * return the plugin relative to the dynamic update part
	 * 
	 * @return the plugin
	 */
	public abstract Plugin getPlugin();

	/**
	 * return the directory, relative to the plug-in's state location, receiving the updated files
	 * 
	 * @return the directory; by default "", the state location itself
	 */
	public String getDestinationDirectory()
	{
		return "";
	}
}
