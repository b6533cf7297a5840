package fr.zallavel.glips.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * FileToOpen creates a runnable for simply execute an IDE.openEditor(IFile) method
 */
public class FileToOpen
{
	/**
	 * The file to open on the editor.
	 */
	private IFile fileToOpen;

	/**
	 * FileToOpen constructor.
	 * 
	 */
	private FileToOpen(IFile fileToOpen)
	{
		super();
		this.fileToOpen = fileToOpen;
	}

	/**
	 * Refreshes the file and calls the IDE.openEditor method in the UI thread.
	 */
	private void openEditor()
	{
		try
		{
			// The refresh lets the workspace see a file written outside Eclipse before an editor
			// opens it.
			fileToOpen.refreshLocal(IResource.DEPTH_ZERO, null);
		}
		catch (CoreException e1)
		{
			e1.printStackTrace();
		}

		// Editors must be opened on the UI thread. asyncExec queues the work and returns at once,
		// so a worker thread is not blocked.
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				try
				{
					// This is looked up inside the runnable because getActiveWorkbenchWindow()
					// returns null off the UI thread.
					IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					IDE.openEditor(workbenchPage, fileToOpen);
				}
				catch (PartInitException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Refreshes the file and opens it with the system external editor in the UI thread.
	 */
	private void openSystemEditor()
	{
		try
		{
			fileToOpen.refreshLocal(IResource.DEPTH_ZERO, null);
		}
		catch (CoreException e1)
		{
			e1.printStackTrace();
		}

		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				try
				{
					IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					// This editor id hands the file to the application the operating system
					// associates with it.
					IDE.openEditor(workbenchPage, fileToOpen, "org.eclipse.ui.systemExternalEditor");
				}
				catch (PartInitException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Opens an editor from a given file system path, at the given line
	 * 
	 * @param fileOnDisk
	 * @param line Line to show on the editor
	 */
	public static void openEditor(String fileOnDisk, String line)
	{
		IFile file;
		try
		{
			if (fileOnDisk != null)
			{
				// Only locations inside the workspace map to a file.
				file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(fileOnDisk));
				if (file == null)
				{
					return;
				}
				// A temporary marker carries the line number so IDE.openEditor scrolls to it. The
				// marker is deleted once the editor is open.
				IMarker marker = file.createMarker(IMarker.MARKER);

				// line must be a decimal integer, otherwise NumberFormatException leaves this
				// method.
				marker.setAttribute(IMarker.LINE_NUMBER, Integer.parseInt(line));

				// Unlike the instance methods, this runs on the calling thread, which therefore
				// must be the UI thread.
				IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

				IDE.openEditor(workbenchPage, marker);

				marker.delete();
			}
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Static method : Opens an editor on the given workspace file.
	 * 
	 * @param fileToOpen The file to open on the editor.
	 */
	public static void openEditor(IFile fileToOpen)
	{
		new FileToOpen(fileToOpen).openEditor();
	}

	/**
	 * Static method : Opens an editor.
	 * 
	 * @param file
	 */
	public static void openEditor(IPath file)
	{

		IFile workspaceFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(file);
		if (workspaceFile != null)
		{
			openEditor(workspaceFile);
		}
	}

	/**
	 * Static method : Opens an editor.
	 * 
	 * @param file
	 */
	public static void openEditor(String file)
	{
		if (file != null)
		{
			openEditor(new Path(file));
		}
	}

	/**
	 * Opens a system editor.
	 * 
	 * 
	 * @param file
	 */
	public static void openSystemEditor(IFile file)
	{
		new FileToOpen(file).openSystemEditor();
	}

	/**
	 * Static method : Opens a system editor from an IPath.
	 * 
	 * @param file
	 */
	public static void openSystemEditor(IPath file)
	{
		openSystemEditor(ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(file));
	}

	/**
	 * Static method : Opens a system editor.
	 * 
	 * @param file
	 */
	public static void openSystemEditor(String file)
	{
		if (file != null)
		{
			openSystemEditor(new Path(file));
		}
	}
}
