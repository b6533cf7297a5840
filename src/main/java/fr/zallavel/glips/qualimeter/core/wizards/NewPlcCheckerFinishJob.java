/*
 * Runs outside the UI thread to turn a PLCProgram fetched from the server into workspace
 * resources. It ensures the project exists, picks a folder name, creates the folder, records it on
 * the program, writes the program data file and copies the program's files. The monitor is checked
 * between steps, and any cancel ends the job with CANCEL_STATUS. Failures of the resource,
 * security, I/O or HTTP calls end it with an ERROR status. On success it posts an information
 * dialog to the UI thread, naming where the application landed.
 */
package fr.zallavel.glips.qualimeter.core.wizards;

import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class NewPlcCheckerFinishJob extends Job {

	private String projectName;

	private String application;
	
	private String code;

	private PLCProgram program;
	

	/**
	 * Stores the values; empty project or application names are resolved later in run, not here.
	 */
	public NewPlcCheckerFinishJob(PLCProgram program, String projectName, String application, String code) {
		super("PLC Checker wizard finish");
		this.program = program;
		this.projectName = projectName;
		this.application = application;
		this.code = code;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The task counts two units of work: one once the resources are done and one once the
		// dialog has been posted.
		monitor.beginTask(Messages.NewGlipsRemoteProjectWizard_20 + projectName, 2);
		
		// An empty project name falls back to the project name carried by the program; the
		// application name below is resolved the same way.
		if (projectName.length() == 0) {
			projectName = program.getProject();
		}
		
		if (application.length() == 0) {
			application = program.getProgram();
		}

		String locationApp = "";
		boolean isApllicationNameAlreadyExist = false;
		
		//get the workspace
		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		try {
			
			// The project is created, or fetched if it exists, before the scan below, so
			// findMember can find it even when it is new.
			IProject project = createProject(projectName);

			// Scans only the project's top-level members for a folder whose name equals the
			// application name.
			IResource resource = workspace.getRoot().findMember(projectName);			
			if (resource instanceof IProject) {
				IProject iProject = (IProject) resource;
				IResource[] members = iProject.members();
				if(members != null) {
					for (IResource r : members) {
						if(r instanceof IFolder) {
							if(application.equals(r.getName())) {
								isApllicationNameAlreadyExist = true;
								break;
							}
						}
					}
				}
				
			}
			
			// A cancel here returns at once; a project already created stays in the workspace.
			if (monitor.isCanceled()) {
				monitor.setCanceled(true);
				return Status.CANCEL_STATUS;				
			}
			
			IFolder folder;
			// On a name clash the program key is appended. For example, application "Line1" with
			// key "K7" and an existing folder "Line1" gives the folder "Line1_K7" and the location
			// "Proj/Line1_K7".
			if(isApllicationNameAlreadyExist) {
				folder = createFolder(project, application + "_" + program.getKey());
				locationApp = projectName+"/"+ application + "_"+ program.getKey();
			}else {
				folder = createFolder(project, application);
				locationApp = projectName+"/"+ application;
			}
			
			if (monitor.isCanceled()) {
				monitor.setCanceled(true);
				return Status.CANCEL_STATUS;				
			}
			
			// Sets the folder on the program before the data file is written and the files are
			// copied.
			program.setFolder(folder);
			
			if (monitor.isCanceled()) {
				monitor.setCanceled(true);
				return Status.CANCEL_STATUS;				
			}
			
			program.createProgramDataFile(folder, program);
			
			if (monitor.isCanceled()) {
				monitor.setCanceled(true);
				return Status.CANCEL_STATUS;				
			}

			program.copyFilesToWorkspace(program.getFiles(), monitor);

		} catch (CoreException e) {

			// Each failure is printed to stderr and returned as an ERROR status named after this
			// class, which skips all later steps.
			System.err.println(e.toString());
			return new Status(IStatus.ERROR, getClass().getName(), e.toString(), e);

		} catch (KeyManagementException e) {

			System.err.println(e.toString());
			return new Status(IStatus.ERROR, getClass().getName(), e.toString(), e);

		} catch (NoSuchAlgorithmException e) {

			System.err.println(e.toString());
			return new Status(IStatus.ERROR, getClass().getName(), e.toString(), e);

		} catch (IOException e) {

			System.err.println(e.toString());
			return new Status(IStatus.ERROR, getClass().getName(), e.toString(), e);

		} catch (HTTPStatusException e) {

			System.err.println(e.toString());
			return new Status(IStatus.ERROR, getClass().getName(), e.toString(), e);

		}
		
		if (monitor.isCanceled()) {
			monitor.setCanceled(true);
			return Status.CANCEL_STATUS;				
		}

		// Wraps the project-relative folder path, built above, between two bundle texts.
		String message = Messages.NewPlcCheckerProjectWizard_4+locationApp+Messages.NewPlcCheckerProjectWizard_5;
		monitor.worked(1);
		monitor.setTaskName(Messages.NewGlipsRemoteProjectWizard_25);
		// The dialog must be opened on the UI thread. asyncExec queues it and returns, so the job
		// can finish before the dialog appears.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.NewPlcCheckerProjectWizard_3, message);
				
				//get the active workbench window
				IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				
				//get the active workbench page
				IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
			}
		});
		monitor.worked(1);
		return Status.OK_STATUS;
	}

	
	/**
	 * Returns an existing project as it is, without opening it; a new one is created and then
	 * opened, with no progress monitor.
	 */
	private IProject createProject(String projectName) throws CoreException {

		// retrieving the project
		IProject project = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(projectName);

		if (!project.exists()) {

			// creating the project
			project.create(null);
			project.open(null);
		}

		return project;
	}

	/**
	 * creates a plc folder in the given project
	 * 
	 * @param project
	 *            the project where to create the folder
	 * @param applicationName
	 *            the folder's name
	 * @return the resulting plc folder
	 * @throws CoreException
	 */
	private IFolder createFolder(IProject project, String applicationName)
			throws CoreException {

		// creating the plc folder
		IFolder folder = project.getFolder(applicationName);

		// An existing folder is reused. A new one is created with force and local both set to
		// true.
		if (!folder.exists()) {

			folder.create(true, true, null);
		}

		return folder;
	}
}
