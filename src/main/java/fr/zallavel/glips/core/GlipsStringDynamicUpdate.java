/*
 * Supplies the dynamic update base class with the messages directory name, which GlipsString also
 * reads its properties files from, and with this plugin's shared instance.
 */
package fr.zallavel.glips.core;

import fr.zallavel.glips.update.AbstractDynamicPart;

import org.eclipse.core.runtime.Plugin;

/**
 * Applies dynamic updates for the strings
 *
 */
public class GlipsStringDynamicUpdate extends AbstractDynamicPart
{
	/**
	 * @see fr.zallavel.glips.update.AbstractDynamicPart#getDestinationDirectory()
	 */
	@Override
	public String getDestinationDirectory()
	{
		return GlipsString.MESSAGES;
	}

	/**
	 * @see fr.zallavel.glips.update.AbstractDynamicPart#getPlugin()
	 */
	@Override
	public Plugin getPlugin()
	{
		return GlipsPlugin.getDefault();
	}
	
}
