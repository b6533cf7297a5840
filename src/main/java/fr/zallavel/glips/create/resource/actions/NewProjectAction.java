package fr.zallavel.glips.create.resource.actions;

import fr.zallavel.glips.core.FileToOpen;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.osgi.framework.Bundle;

/**
 * Abstract class for actions relatives to the creation of projects
 *
 */
public abstract class NewProjectAction implements IWorkbenchWindowActionDelegate {
	
	private IWorkbenchWindow window;
	
	private IStructuredSelection selection;
	
	/**
	 * Creates the folder and its missing ancestors, parents first, because a folder cannot be
	 * created under a parent that does not exist yet. The recursion stops at the first existing
	 * ancestor or at null.
	 */
	private void createFolders(IContainer container) throws CoreException {
		if(container != null && !container.exists()) {
			createFolders(container.getParent());
			
			IFolder f = (IFolder)container;
			f.create(true, true, null);
		}
	}
	
	/**
	 * Lets the user create the project through the standard new-project wizard; the result is null
	 * when no project was created, for example when the dialog is cancelled.
	 */
	private IProject createNewProject() {
		IProject project = null;
		
		BasicNewProjectResourceWizard wizard = new BasicNewProjectResourceWizard();
		wizard.init(window.getWorkbench(), selection);
	
		WizardDialog wd = new WizardDialog(window.getShell(), wizard);
		wd.open();
		
		project = wizard.getNewProject();
		
		return project;
	}
	
	/**
	 * With a name, creates and opens a project with that name, or "name (2)", "name (3)" and so on
	 * when it is taken. Without a name, the wizard is used. If create or open fails, the handle is
	 * still returned.
	 */
	private IProject createNewProject(String name) {
		IProject project = null;
		
		if(name != null) {
	
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			int j = 2;
			while(project.exists()) {
				project = ResourcesPlugin.getWorkspace().getRoot().getProject(name + " (" + Integer.toString(j) + ")");
				j++;
			}
			
			try {
				project.create(null);
				project.open(null);
			} catch(CoreException e) {
				return project;
			}
		} else
			project = createNewProject();
		
		return project;
	}
	
	/**
	 * Copies every entry below getRoot() in the bundle into the project, keeping the relative
	 * paths. Entries ending in "/" become folders, and files get their parent folders first. A
	 * failing entry is skipped and copying goes on.
	 */
	private void fillNewProject(Plugin time, IProject project) {
		try {
			Bundle bundle = time.getBundle();
		
			Enumeration e = bundle.findEntries(getRoot(), "*", true);
			while(e.hasMoreElements()) {
				URL url = (URL)e.nextElement();
	
System.out.println(url.getFile());
				// getRoot() is used here as a regular expression, and only its first match is
				// removed. For example, root "/template" and entry "/template/src/a.txt" give
				// "/src/a.txt".
				String path = url.getFile().replaceFirst(getRoot(), "");
				
				try {
					if(path.endsWith("/")) {
						//il s'agit d'un repertoire
						createFolders(project.getFolder(path));
					} else {
						InputStream inputStream = url.openStream();
						
						IFile newFile = project.getFile(path);
			        	createFolders(newFile.getParent());
						newFile.create(inputStream, true, null);
					}
					
				} catch(Exception e2) {}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	 
	public void run(IAction action) {
		//creation d'un nouveau projet
		IProject newProject = createNewProject(getName());
		
		// null means no project was created, so nothing is filled or opened.
		if(newProject != null) {
			//creation et remplissage du nouveau projet
			fillNewProject(getPlugin(), newProject);
			
			//creation de l'editeur pour certains fichiers
			IFile[] files = getFileToOpen(newProject);
			
			if(files != null) {
				for(int i = 0; i < files.length; i++) {
					FileToOpen.openEditor(files[i]);
				}
			}
		}
	}

	 
	public void selectionChanged(IAction action, ISelection selection) {
		try {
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
	 * Returns the name of the created project
	 * 
	 * @return the name of the created project
	 */
	protected abstract String getName();
	
	/**
	 * Returns the location in the Bundle where are located the resources that will be copied in the created project
	 * 
	 * @return the location in the Bundle where are located the resources that will be copied in the created project
	 */
	protected abstract String getRoot();
	
	/**
	 * Returns the plugin
	 * 
	 * @return the plugin from which the project is
	 */
	protected abstract Plugin getPlugin();
	
	/**
	 * Returns the list of files to open after the creation of project
	 * 
	 * @param project the created project
	 * @return the list of files to open after the creation of the project
	 */
	public IFile[] getFileToOpen(IProject project) {
		// By default no file is opened. Subclasses override this to open chosen files of the new
		// project.
		return null;	
	}
}
