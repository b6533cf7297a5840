package fr.zallavel.glips.qualimeter.result.editor;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * The class managing the plugin image registry
 * 
 * 
 */
public class PluginImageRegistry {

	//the image registry
	private static ImageRegistry imageRegistry = null;

	/**
	 * Gets the image identified by the key name 
	 * 
	 * @param key the key name of the image
	 * @return the image
	 */
	public static Image getImage(String key) {

		//initializes the image registry if it was not done
		if (imageRegistry == null) {

			// The registry is created on the first call. The no-argument JFace ImageRegistry binds
			// to the current display, so the first call must come from the SWT UI thread.
			imageRegistry = new ImageRegistry();
		}

		//gets the image corresponding to the key
		Image image = imageRegistry.get(key);

		//if the image is not in the image registry
		if (image == null) {

			//loads the image
			image = loadImage(key);
		}

		// This can return null when the icon file cannot be loaded. The decorator calls
		// getBounds() on the result directly, so every key it uses needs an existing icon.
		return image;
	}

	/**
	 * Creates the image element identified by the key name
	 * 
	 * @param key the key name of the image
	 * 
	 * @return the created image
	 */
	private static Image loadImage(String key) {

		//creation of the image
		EditorPlugin editorPlugin = EditorPlugin.getDefault();
		URL installURL = null;
		ImageDescriptor imageDescriptor = null;
		Image image = null;
		URL iconURL = null;

		if (editorPlugin != null) {

			installURL = editorPlugin.getBundle().getEntry("/");
		}

		if (installURL != null) {

			try {
				// For example, key "info_co" resolves to icons/info_co.gif under the plugin
				// install URL.
				iconURL = new URL(installURL, "icons/" + key + ".gif");

			} catch (Exception ex) {

				ex.printStackTrace();
				iconURL = null;
			}
		}

		if (iconURL != null) {

			try {

				// Opening and closing the stream only checks that the file exists. Without this
				// check, createImage() would return the default "missing image" instead of null.
				InputStream inputStream = iconURL.openStream();

				if (inputStream != null) {

					inputStream.close();

				} else {

					iconURL = null;
				}

			} catch (Exception e) {

				iconURL = null;
			}
		}

		if (iconURL != null) {

			imageDescriptor = ImageDescriptor.createFromURL(iconURL);
		}

		if (imageDescriptor != null) {

			image = imageDescriptor.createImage();

		}

		//putting the icon to the registry
		if (image != null) {

			// Only successful loads are cached, so a missing icon is looked up again on every
			// call. Images put here are owned and disposed by the registry.
			imageRegistry.put(key, image);
		}

		return image;
	}
}
