/*
 * Eclipse new-project wizard with one page, and two ways to finish. When the page gives a program
 * code, the program is fetched from the server by that code and NewPlcCheckerFinishJob is
 * scheduled to build the resources in the background. Otherwise, if a PLC type is chosen, the
 * project and folder are created at once and the program data file is written. Tool rights and a
 * rule set are then associated, and the rule file is copied into the folder. The work runs in the
 * wizard container with a progress monitor. Network, I/O, HTTP and bad-code failures reach an
 * error dialog, while other failures are only logged. The class also holds helpers that map
 * file-name suffixes to resource attributes and read element counts and texts from an XML
 * document.
 */
package fr.zallavel.glips.qualimeter.core.wizards;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.qualimeter.core.CorePlugin;
import fr.zallavel.glips.remote.EclipseGlipsAuthenticator;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class NewPlcCheckerProjectWizard extends Wizard implements INewWizard {

	private NewPlcCheckerProjectWizardPage page;

	private ISelection selection;
	
	private static final String READONLY = ".readOnly"; //$NON-NLS-1$

	private static final String EXECUTABLE = ".executable"; //$NON-NLS-1$

	private static final String ARCHIVE = ".archive"; //$NON-NLS-1$

	private static final String EMPTY = ""; //$NON-NLS-1$

	/**
	 * constructor
	 */
	public NewPlcCheckerProjectWizard() {
		super();
		// Needed because performFinish runs its work through getContainer().run with progress.
		setNeedsProgressMonitor(true);

		// setting the default page image
		setDefaultPageImageDescriptor(CorePlugin.getImageDescriptor("icons/full/wizban/newprj_wiz.png")); //$NON-NLS-1$

		// setting a title to the wizard
		setWindowTitle(Messages.NewGlipsRemoteProjectWizard_4);
	}

	/**
	 * @see Wizard#addPages()
	 */
	public void addPages() {
		// Uses the selection stored by init, so init must have run before the pages are added.
		page = new NewPlcCheckerProjectWizardPage(selection);

		// When the page's feature check returns true, the wizard's active shell is closed. A
		// connection error dialog is posted to a new shell and no page is added.
		if (page.checkSelectedFeatures()) {
			if (Display.getCurrent().getActiveShell() != null) {
				Display.getCurrent().getActiveShell().close();
			}

			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(new Shell(Display.getDefault()),
							Messages.NewPlcCheckerProjectWizard_ConnectionIssue,
							Messages.NewPlcCheckerProjectWizard_ConnectionIssueMessage);
				}
			});
		} else {
			addPage(page);
		}
	}

	/**
	 * Reads the stream one byte at a time and casts each byte to a char. The loop ends at end of
	 * stream (-1) or at a zero byte. An IOException returns whatever was read before it.
	 */
	public String getResponse(InputStream is) {
		String response = ""; //$NON-NLS-1$
		try {
			for (int r = is.read(); r > 0; r = is.read()) {
				response += (char) r;
			}
		} catch (IOException e) {
		}

		return response;
	}

	/**
	 * @see IWizard#performFinish()
	 */
	public boolean performFinish() {
		// All page values are read here, on the UI thread, before the operation runs in a forked
		// thread.
		final String projectCode = page.getCode().trim();
		final String glipsServer = GlipsPlugin.getGlipsServer();

		final String userProjectName = page.getProjectName().trim();
		final String userApplicationName = page.getApplicationName().trim();
		final String description = page.getApplicationDescription().trim();
		final String iasRight = page.getIasRight();

		final String toolName = page.getToolName();

		final String plcId = page.getPLCTypeId();
		final String plcName = page.getPLCTypeName();
		final String rulesPath = page.getRulesSet();

		final String plcFullName = page.getPLCTYpeDescription();

		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				if (monitor.isCanceled()) {
					monitor.setCanceled(true);
				}

				try {
					// A non-empty code takes the server path; otherwise the local path runs only
					// when a PLC type id is set. With neither, nothing is created.
					if (projectCode.length() != 0) {
						PLCProgram program = new PLCProgram(null, glipsServer,
								projectCode, new EclipseGlipsAuthenticator(),
								monitor);
						// A program whose project or program name comes back empty is treated as a
						// bad code. That exception is rethrown below and shown in the error
						// dialog.
						if (program.getProject().length() == 0
								|| program.getProgram().length() == 0) {
							throw new BadProgramCodeException();
						}

						// This only schedules the finish job, so the job reports its own failures;
						// the wizard does not wait for it.
						doFinish(program, userProjectName, userApplicationName,
								projectCode, monitor);

					} else if (plcId != null) {
						doFinish(userProjectName, userApplicationName, plcId,
								plcName, plcFullName, description, iasRight,
								toolName, rulesPath, monitor);
					}

				} catch (CoreException e) {
					// Core, security, parser and program-data failures are logged to the plugin
					// log and printed but not rethrown, so performFinish still returns true and
					// the wizard closes.
					CorePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter", 
									0, "", e)); //$NON-NLS-1$
					e.printStackTrace();
				} catch (KeyManagementException e) {
					CorePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter", 
									0, "", e)); //$NON-NLS-1$
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					CorePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter", 
									0, "", e)); //$NON-NLS-1$
					e.printStackTrace();
				} catch (NoRouteToHostException e) {
					CorePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter", 
									0, "", e)); //$NON-NLS-1$
					e.printStackTrace();
					// Network, I/O, HTTP and bad-code failures are wrapped and rethrown, so
					// performFinish shows the error dialog and keeps the wizard open.
					throw new InvocationTargetException(e);
				} catch (UnknownHostException e) {
					CorePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter", 
									0, "", e)); //$NON-NLS-1$
					e.printStackTrace();
					throw new InvocationTargetException(e);
				} catch (IOException e) {
					CorePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter", 
									0, "", e)); //$NON-NLS-1$
					e.printStackTrace();
					throw new InvocationTargetException(e);
				} catch (HTTPStatusException e) {
					CorePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter", 
									0, "", e)); //$NON-NLS-1$
					e.printStackTrace();
					throw new InvocationTargetException(e);
				} catch (BadProgramCodeException e) {
					CorePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter", 
									0, "", e)); //$NON-NLS-1$
					e.printStackTrace();
					throw new InvocationTargetException(e);
				} catch (ParserConfigurationException e) {
					CorePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter", 
									0, "", e)); //$NON-NLS-1$
					e.printStackTrace();
				} catch (ProgramdataNotfoundException e) {
					CorePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter", 
									0, "", e)); //$NON-NLS-1$
					e.printStackTrace();
				}
				monitor.done();
			}
		};

		// runinng the operation
		try {
			// The first true forks the operation off the UI thread, and the second lets the user
			// cancel it.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			// The dialog text is the message of the wrapped exception.
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(),
					Messages.NewGlipsRemoteProjectWizard_5, realException
							.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * @see IWizard#performCancel()
	 */
	public boolean performCancel() {
		return true;
	}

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

		if (!folder.exists()) {

			folder.create(true, true, null);
		}

		return folder;
	}

	/**
	 * removes the attribute suffixes from the remote file name.
	 * 
	 * @param name
	 *            the remote file's name
	 * @return the name without the attribute suffixes
	 */
	String removeResourceAttributes(String name) {
		// Deletes every occurrence of each suffix. For example, "main.readOnly.txt" becomes
		// "main.txt".
		name = name.replaceAll(READONLY, EMPTY);
		name = name.replaceAll(ARCHIVE, EMPTY);
		name = name.replaceAll(EXECUTABLE, EMPTY);

		return name;
	}

	/**
	 * updates a resource attributes according to the remote file name.
	 * 
	 * @param name
	 *            the remote file's name
	 * @param file
	 *            the resource to update the attributes
	 */
	void setResourceAttributes(String name, IFile file) {
		// Each flag is set by whether its suffix appears anywhere in the name, and a missing
		// suffix clears that attribute. For example, "run.executable.sh" gives executable true and
		// both read-only and archive false. A failure to apply the attributes is ignored.
		ResourceAttributes attributes = file.getResourceAttributes();

		boolean readOnly = false;
		boolean archive = false;
		boolean executable = false;

		if (name.indexOf(READONLY) != -1) {
			readOnly = true;
		}
		if (name.indexOf(ARCHIVE) != -1) {
			archive = true;
		}
		if (name.indexOf(EXECUTABLE) != -1) {
			executable = true;
		}
		attributes.setArchive(archive);
		attributes.setExecutable(executable);
		attributes.setReadOnly(readOnly);

		try {
			file.setResourceAttributes(attributes);
		} catch (CoreException e) {
		}
	}

	/**
	 * handles the creation of folders
	 * 
	 * @param resource
	 *            the container resource
	 */
	private void createFolders(IContainer resource) throws CoreException {

		// Creates missing parents first, recursing upward, because a folder can be created only
		// inside an existing container; recursion stops at a null or existing container.
		if (resource != null) {
			if (!resource.exists()) {
				createFolders(resource.getParent());
				IFolder folder = (IFolder) resource;
				folder.create(true, true, null);
			}
		}
	}

	/**
	 * gives the remote elements count
	 * 
	 * @return the count
	 */
	private int getRemoteElementsCount(Document doc, String tagName) {
		// Counts matching elements anywhere in the document, not only direct children of the root.
		NodeList nodes = doc.getElementsByTagName(tagName);
		return nodes.getLength();
	}

	/**
	 * gives the remote name
	 * 
	 * @param doc
	 *            the xml document
	 * @param tagName
	 *            the tags name
	 * @param defaultValue
	 *            the default value for the name
	 * @param index
	 *            the index of the name to return
	 * @return the name or defaultValue if index is wrong
	 */
	private String getRemoteName(Document doc, String tagName,
			String defaultValue, int index) {
		NodeList nodes = doc.getElementsByTagName(tagName);
		// For an index between 0 and the match count minus one, returns the value of the first
		// child node of that element; otherwise returns defaultValue.
		if (nodes.getLength() > index && index >= 0) {
			defaultValue = nodes.item(index).getFirstChild().getNodeValue();
		}

		return defaultValue;
	}

	private void doFinish(PLCProgram program, String projectName,
			String application, String code, IProgressMonitor monitor)
			throws IOException, KeyManagementException,
			NoSuchAlgorithmException, HTTPStatusException {
		// Only hands the work to the job and returns, so none of the declared exceptions come from
		// this body.
		NewPlcCheckerFinishJob finishJob = new NewPlcCheckerFinishJob(program, projectName, application, code);
		finishJob.schedule();
	}

	private void createProgramData(IFolder folder, String application,
			String projectName, String plcTypeId, String plcTypeName,
			String plcTypeDescription, String description,
			IProgressMonitor monitor) throws KeyManagementException,
			NoSuchAlgorithmException, IOException, BadProgramCodeException,
			ParserConfigurationException, HTTPStatusException, CoreException {

		// Delegates to the static PLCProgram method, which writes the data file into the folder
		// for the given project, application, PLC type and description.
		String glipsServer = GlipsPlugin.getGlipsServer();

		if (monitor.isCanceled()) {
			monitor.setCanceled(true);
		}

		PLCProgram.createProgramDataFile(folder, glipsServer, projectName,
				application, plcTypeId, plcTypeName, plcTypeDescription,
				description);
	}

	private void doFinish(String userProjectName, String userApplicationName,
			String plcTypeId, String plcTypeName, String plcTypeDescription,
			String description, String iasRight, String toolName,
			String rulesPath, IProgressMonitor monitor) throws CoreException,
			KeyManagementException, NoSuchAlgorithmException, IOException,
			BadProgramCodeException, ParserConfigurationException,
			HTTPStatusException, ProgramdataNotfoundException {

		// Uses the user's names as they are; unlike the finish job, there is no check for an
		// existing folder name and no key suffix.
		IProject project = createProject(userProjectName);
		IFolder folder = createFolder(project, userApplicationName);

		if (monitor.isCanceled()) {
			monitor.setCanceled(true);
		}

		createProgramData(folder, userApplicationName, userProjectName,
				plcTypeId, plcTypeName, plcTypeDescription, description,
				monitor);

		// The program is built from the folder just filled with its data file, with no progress
		// monitor.
		PLCProgram program = new PLCProgram(folder,
				new EclipseGlipsAuthenticator(), null);

		// The tool association is made only when a right value is given.
		if (iasRight.length() != 0) {
			program.associate(program.getKey(), toolName, iasRight);
		}

		if (!rulesPath.isEmpty()) {
			boolean success = program.associateRuleSet(rulesPath, program
					.getKey());
			if (success) {
				// The rule file name is the last path segment. For example, "sets/plc/default.gqr"
				// gives "default.gqr", which is copied into the application folder after the rule
				// set is associated.
				String[] rulesTab = rulesPath.split("/");
				String filename = rulesTab[rulesTab.length - 1];
				IFile gqrFile = folder.getFile(filename);
				program.getFile(filename);
				program.copyFile(filename, gqrFile, monitor);
			}
		}
	}

	/**
	 * @see IWorkbenchWizard#init(IWorkbench,IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Stored for addPages, which builds the page from it.
		this.selection = selection;
	}
}
