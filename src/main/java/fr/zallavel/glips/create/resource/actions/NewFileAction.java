package fr.zallavel.glips.create.resource.actions;

import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.osgi.framework.Bundle;

/**
 * Abstract class for actions relatives to the creation of files
 *
 */
public abstract class NewFileAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;
	
	private IStructuredSelection selection;

	 
	/**
	 * Picks a file name not yet used in the container: "name.ext" first, then "name (2).ext",
	 * "name (3).ext" and so on until a free one is found.
	 */
	private IFile createNewFile(String name, String extension, IContainer container) {
		IFile newFile = container.getFile(new Path(name + "." + extension));
		
		int i = 2;
		while(newFile.exists()) {
			newFile = container.getFile(new Path(name + " (" + Integer.toString(i) + ")." + extension));
			i++;
		}
		
		return newFile;
	}
	
	/**
	 * Copies the bundle entry named by getSourceName() into a new file in the container. Any
	 * exception, including a missing entry, is printed and swallowed, so the action ends without
	 * telling the user.
	 */
	private void createAndFillNewFile(Plugin time, IContainer container) {
		
		try {
			Bundle bundle = time.getBundle();
System.out.println(getSourceName());
			URL url = bundle.getEntry(getSourceName());
System.out.println(url.getFile());
			InputStream inputStream = url.openStream();

			IFile newFile = createNewFile(getDestinationName(), getDestinationExtension(), container);
			// The true flag makes creation go ahead even when the workspace and the local file
			// system are out of sync.
			newFile.create(inputStream, true, null);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	 
	public void run(IAction action) {
System.out.println("new file");
		try {
			
			// Only a single selected element is handled, and it must be a container; otherwise the
			// cast throws and the exception is just printed.
			if(selection.size() == 1) {
				IContainer container = (IContainer)selection.getFirstElement();
				
				//creation et remplissage du nouveau fichier
				createAndFillNewFile(getPlugin(), container);
			}
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	 
	public void selectionChanged(IAction action, ISelection selection) {
		try {
			// A selection that is not structured is ignored and the previous one is kept.
			this.selection = (IStructuredSelection)selection;
		} catch(Exception e) {
			 
		}
	}

	 
	public void dispose() {
		 
	}

	 
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	/**
	 * Returns the name of the created file
	 * 
	 * @return the name of the created file
	 */
	protected abstract String getDestinationName();
	
	/**
	 * Returns the extension of the created file
	 * 
	 * @return the extension of the created file
	 */
	protected abstract String getDestinationExtension();
	
	/**
	 * Returns the complete name (inside the bundle) of the resource used to copy in the created file
	 * 
	 * @return the complete name of the resource to copy in the created file
	 */
	protected abstract String getSourceName();
	
	/**
	 * Returns the plugin
	 * 
	 * @return the plugin from which the file is
	 */
	protected abstract Plugin getPlugin();
}
