/*
 * Reports the editor plugin instance and a fixed "resources" directory name through two overridden
 * accessors.
 */
package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.update.AbstractDynamicPart;

import org.eclipse.core.runtime.Plugin;

public class DynamicUpdate extends AbstractDynamicPart {

	public Plugin getPlugin() {

		return EditorPlugin.getDefault();
	}

	public String getDestinationDirectory() {

		return "resources";
	}
}
