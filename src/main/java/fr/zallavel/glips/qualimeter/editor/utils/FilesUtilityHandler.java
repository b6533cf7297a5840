/*
 * Opens a resource by relative path. A file of that path under the plugin's writable state
 * location is used when it exists; otherwise the entry packaged in the bundle is opened. Errors
 * while opening are logged and null is returned. The caller owns and must close the returned
 * stream.
 */
package fr.zallavel.glips.qualimeter.editor.utils;

import fr.zallavel.glips.qualimeter.editor.EditorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FilesUtilityHandler {

	private final static Logger LOGGER = Logger.getLogger(FilesUtilityHandler.class.getName());

	public static InputStream getFile(final String relativePath) {
		InputStream in = null;
		// The path is appended to the state location, so "/resources/tabs.csv" resolves to a file
		// inside that folder.
		final File path = EditorPlugin.getDefault().getStateLocation().append(relativePath).toFile();
		try {
			if (path.exists()) {
				in = new FileInputStream(path);
			} else {
				in = EditorPlugin.getDefault().getBundle().getEntry(relativePath).openStream();
			}
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.SEVERE, new StringBuilder("The file '").append(relativePath).append("' was not found.").toString(), e);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, new StringBuilder("The file '").append(relativePath).append("' was not found or problem while parsing it.").toString(), e);
		}
		return in;
	}
}
