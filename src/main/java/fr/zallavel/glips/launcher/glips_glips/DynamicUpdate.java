package fr.zallavel.glips.launcher.glips_glips;

import fr.zallavel.glips.update.AbstractDynamicPart;

import org.eclipse.core.runtime.Plugin;

/**
 * Cette classe permet de gérer la partie dynamique de la maj du site
 */
public class DynamicUpdate extends AbstractDynamicPart{
	
	/**
	 * return the plugin relative to the dynamic update part
	 * 
	 * @return the plugin
	 */
	public Plugin getPlugin(){
		// The update part reports the launcher plugin's shared instance as the plugin it belongs
		// to.
		return LauncherPlugin.getDefault();
	}
}
