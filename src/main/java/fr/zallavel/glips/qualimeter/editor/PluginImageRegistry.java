package fr.zallavel.glips.qualimeter.editor;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
   <p>
 The class is used to load and dispose of images in a plugin.
   </p>
 */
public class PluginImageRegistry
{
	/**
	 * the image registry
	 */
	private static ImageRegistry imageRegistry=null;
	
	/**
	 * a method allowing to get an image from a key
	 * @param key the key
	 * @return the image
	 */
	public static Image getImage(final String key)
	{
		//we first try the registry
		if(imageRegistry==null)
		{
			// Created lazily on the first call. The no-argument ImageRegistry binds to the current
			// display, so that first call must come from the UI thread.
			imageRegistry=new ImageRegistry();
		}
		
		Image image=imageRegistry.get(key);
		
		//if the image has not been found, we load it
		if(image==null)
		{
			// Keys with no icon are not cached, so each call looks for the file again and returns
			// null.
			image=loadImage(key);
		}
		
		return image;
	}
	
	/**
	 * a method to load the image
	 * @param key the key
	 * @return the loaded image
	 */
	private static Image loadImage(final String key)
	{
		final EditorPlugin editorPlugin=EditorPlugin.getDefault();
		
		//the plugin dir
		URL installURL=null;
		
		ImageDescriptor imageDescriptor=null;
		
		//the image to return
		Image image=null;
		
		//the path of the image
		URL iconURL=null;
		
		//we first look for the icon in the plugin folder
		if(editorPlugin!=null)
		{
			installURL=editorPlugin.getBundle().getEntry("/");
		}
			
		if(installURL!=null)
		{
			try
	    	{
	    		// The key maps to icons/<key>.gif under the plugin install location; for example,
	    		// key "error" gives icons/error.gif.
	    		iconURL=new URL(installURL, "icons/"+key+".gif");
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    		
	    		iconURL=null;
	    	}
		}
    	
    	//we test if we can open the image path, if not we abord
    	if(iconURL!=null)
    	{
    		try
    		{
    			// The stream is opened only to test that the file exists and is closed at once.
    			// Any failure leaves no URL and a null image.
    			final InputStream inputStream=iconURL.openStream();
    			
    			if(inputStream!=null)
    			{
    				inputStream.close();
    			}
    			else
    			{
    				iconURL=null;
    			}
    		}
    		catch(Exception e)
    		{
    			iconURL=null;
    		}
    	}
    	
    	//we load the image in memory
    	if(iconURL!=null)
    	{
    		imageDescriptor=ImageDescriptor.createFromURL(iconURL);
    	}
    	
    	if(imageDescriptor!=null)
    	{
    		image=imageDescriptor.createImage();
    	}
    	
    	if(image!=null)
    	{
    		// Registered images are disposed by the registry together with its display, so callers
    		// must not dispose them.
    		imageRegistry.put(key, image);
    	}
		
		return image;
	}
}
