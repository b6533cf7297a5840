package fr.zallavel.glips.remote.wizards;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.remote.EclipseGlipsAuthenticator;
import fr.zallavel.glips.remote.Messages;
import fr.zallavel.glips.remote.RemotePlugin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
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
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * the wizard to create a Glips remote project
 * 
 */
public class NewGlipsRemoteProjectWizard extends Wizard implements INewWizard {
	/**
	 * the page
	 */
	private NewGlipsRemoteProjectWizardPage page;

	/**
	 * the selection
	 */
	private ISelection selection;

	private static final String READONLY = ".readOnly";
	private static final String EXECUTABLE = ".executable";
	private static final String ARCHIVE = ".archive";
	private static final String EMPTYSTRING = "";

	/**
	 * constructor of the class
	 */
	public NewGlipsRemoteProjectWizard() {
		super();
		// The operation runs through getContainer().run, which needs a progress monitor in the
		// wizard dialog.
		setNeedsProgressMonitor(true);
		setDefaultPageImageDescriptor(RemotePlugin.getImageDescriptor(
				"icons/full/wizban/newprj_wiz.gif"));
		setWindowTitle(Messages.getString("NewGlipsRemoteProjectWizard.4"));
	}

	/**
	 * @see Wizard#addPages()
	 */
	@Override
	public void addPages() {
		page = new NewGlipsRemoteProjectWizardPage(selection);
		addPage(page);
	}
	
	/**
	 * reads the given stream into a string, stopping at the end of the stream
	 * or at a zero byte
	 * 
	 * @param is
	 * @return the characters read so far, even if reading failed
	 */
	public String getResponse(InputStream is) {
		// Each byte becomes one char of the same numeric value, so bytes 0x41 0x42 0x00 0x43 give
		// "AB".
		String response = EMPTYSTRING;

		try {
			int r = is.read();

			// r > 0 ends the loop both at end of stream (-1) and at the first zero byte.
			while (r > 0) {
				response += (char) r;
				r = is.read();
			}
		} catch (IOException exc) {
		}

		return response;
	}

	/**
	 * @see Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {
		final String projectCode = page.getCode().trim();
		final String glipsServer = GlipsPlugin.getGlipsServer();
		final String userProjectName = page.getProjectName().trim();
		final String userApplicationName = page.getApplicationName().trim();
		final String plc = page.getPLC();
		page.getShell();

		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {
				try {
					// A non-empty code always takes the existing-program path. With no code and a
					// null PLC, nothing is created and the wizard still reports success.
					if (projectCode.length() != 0) {
						PLCProgram program = new PLCProgram(null, glipsServer,
								projectCode, new EclipseGlipsAuthenticator(),
								monitor);

						// The server must name both a project and a program; either one empty
						// counts as a bad code.
						if (program.getProject().length() == 0
								|| program.getProgram().length() == 0) {
							throw new BadProgramCodeException();
						} else {
							doFinish(program, userProjectName,
									userApplicationName, projectCode, monitor);
						}
					} else if (plc != null) {
						doFinish(userProjectName, userApplicationName, plc,
								monitor);
					}
				} catch (CoreException exc) {
					// KeyManagementException, NoSuchAlgorithmException and
					// ParserConfigurationException are only logged. run then returns normally
					// and performFinish closes the wizard.
					RemotePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.remote",
									0, EMPTYSTRING, exc));
					exc.printStackTrace();
					throw new InvocationTargetException(exc);
				} catch (KeyManagementException exc) {
					RemotePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.remote",
									0, EMPTYSTRING, exc));
					exc.printStackTrace();
				} catch (NoSuchAlgorithmException exc) {
					RemotePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.remote",
									0, EMPTYSTRING, exc));
					exc.printStackTrace();
				} catch (NoRouteToHostException exc) {
					RemotePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.remote",
									0, EMPTYSTRING, exc));
					exc.printStackTrace();
					// Wrapping the exception hands it to performFinish, which shows its message
					// and keeps the wizard open.
					throw new InvocationTargetException(exc);
				} catch (UnknownHostException exc) {
					RemotePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.remote",
									0, EMPTYSTRING, exc));
					exc.printStackTrace();
					throw new InvocationTargetException(exc);
				} catch (IOException exc) {
					RemotePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.remote",
									0, EMPTYSTRING, exc));
					exc.printStackTrace();
					throw new InvocationTargetException(exc);
				} catch (HTTPStatusException exc) {
					RemotePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.remote",
									0, EMPTYSTRING, exc));
					exc.printStackTrace();
					throw new InvocationTargetException(exc);
				} catch (BadProgramCodeException exc) {
					RemotePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.remote",
									0, EMPTYSTRING, exc));
					exc.printStackTrace();
					throw new InvocationTargetException(exc);
				} catch (ParserConfigurationException exc) {
					RemotePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.remote",
									0, EMPTYSTRING, exc));
					exc.printStackTrace();
				}

				// This is reached only on paths that do not throw.
				monitor.done();
			}
		};
		try {
			// fork=true runs the operation outside the UI thread; cancelable=false gives it no
			// cancel button.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open.
			return false;
		} catch (InvocationTargetException e) {
			// Unwraps the exception rethrown inside run so that its own message is shown.
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), Messages
					.getString("NewGlipsRemoteProjectWizard.5"),
					realException.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * creates and opens the project if it does not exist yet
	 * 
	 * @param projectName
	 * @return the project
	 * @throws CoreException
	 */
	private IProject createProject(String projectName) throws CoreException {
		// getProject returns a handle whether or not the project exists. An existing project is
		// returned as it is, open or closed.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(
				projectName);

		if (!project.exists()) {
			project.create(null);
			project.open(null);
		}

		return project;
	}

	/**
	 * creates the application folder in the project if it does not exist yet
	 * 
	 * @param project
	 * @param applicationName
	 * @return the folder
	 * @throws CoreException
	 */
	private IFolder createFolder(IProject project, String applicationName)
			throws CoreException {
		IFolder folder = project.getFolder(applicationName);
		if (!folder.exists()) {
			// force=true, local=true.
			folder.create(true, true, null);
		}

		return folder;
	}

	/**
	 * returns the specified name without resource attributes
	 * 
	 * @param name
	 * @return the name without the attribute suffixes
	 */
	String removeResourceAttributes(String name) {
		// Strips every attribute suffix wherever it appears, e.g. "main.readOnly.txt" gives
		// "main.txt".
		name = name.replaceAll(READONLY, EMPTYSTRING);
		name = name.replaceAll(ARCHIVE, EMPTYSTRING);
		name = name.replaceAll(EXECUTABLE, EMPTYSTRING);

		return name;
	}

	/**
	 * sets the resources attributes for the file
	 * 
	 * @param name
	 *            the string containing the attributes
	 * @param file
	 *            the file on which to set the attributes
	 */
	void setResourceAttributes(String name, IFile file) {
		// All three flags are always written, so any flag whose suffix is absent from the name is
		// cleared on the file. For "a.readOnly.executable", readOnly and executable become true
		// and archive false.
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
			// If this fails, the file keeps its previous attributes.
			file.setResourceAttributes(attributes);
		} catch (CoreException exc) {
		}
	}

	/**
	 * creates the given folder and its missing parents
	 * 
	 * @param resource
	 * @throws CoreException
	 */
	private void createFolders(IContainer resource) throws CoreException {
		// Parents are created before children. Recursion stops at the first existing ancestor or
		// at null, and every missing container on the way must be a folder.
		if (resource != null && !resource.exists()) {
			createFolders(resource.getParent());
			IFolder folder = (IFolder) resource;
			folder.create(true, true, null);
		}
	}

	/**
	 * returns the quantity of elements in the Glips description file that have
	 * the given tag name
	 * 
	 * @param doc
	 * @param tagName
	 * @return
	 */
	private int getRemoteElementsCount(Document doc, String tagName) {
		// Counts matching elements at any depth of the document.
		NodeList nodes = doc.getElementsByTagName(tagName);
		return nodes.getLength();
	}

	/**
	 * returns the node value for the given tag name
	 * 
	 * @param doc
	 * @param tagName
	 * @param defaultValue
	 * @param index
	 * @return
	 */
	private String getRemoteName(Document doc, String tagName,
			String defaultValue, int index) {
		NodeList nodes = doc.getElementsByTagName(tagName);
		// An index outside 0..count-1 returns defaultValue unchanged.
		if (nodes.getLength() > index && index >= 0) {
			defaultValue = nodes.item(index).getFirstChild().getNodeValue();
		}
		return defaultValue;
	}

	/**
	 * creates the new Glips remote project
	 */
	private void doFinish(final PLCProgram program, String projectName,
			String application, final String code, IProgressMonitor monitor)
			throws CoreException, IOException, KeyManagementException,
			NoSuchAlgorithmException, HTTPStatusException {
		// Two work units, matching the two worked(1) calls below.
		monitor.beginTask(Messages.getString(
				"NewGlipsRemoteProjectWizard.20") + projectName, 2);

		// Empty user-given names fall back to the names the server returned.
		if (projectName.length() == 0) {
			projectName = program.getProject();
		}

		if (application.length() == 0) {
			application = program.getProgram();
		}

		IProject project = createProject(projectName);
		IFolder folder = createFolder(project, application);

		// The folder is set on the program before the data file and the files are written.
		program.setFolder(folder);
		program.createProgramDataFile(folder, program);

		program.copyFilesToWorkspace(program.getFiles(), monitor);

		monitor.worked(1);
		monitor.setTaskName(Messages
				.getString("NewGlipsRemoteProjectWizard.25"));

		// This method runs outside the UI thread, so workbench access is posted to the display
		// thread.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
			}
		});
		monitor.worked(1);
	}

	/**
	 * creates the remote description file
	 * 
	 * @throws IOException
	 * @throws HTTPStatusException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	private void createProgramData(IFolder folder, String application,
			String projectName, String source, IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			IOException, BadProgramCodeException,
			ParserConfigurationException, HTTPStatusException, CoreException {
		String glipsServer = GlipsPlugin.getGlipsServer();

		// URLEncoder turns spaces into '+'; replacing them gives "My App" -> "My%20App". The
		// source is encoded without that replacement.
		projectName = (URLEncoder.encode(projectName, "UTF-8"))
				.replaceAll("\\+", "%20");
		application = (URLEncoder.encode(application, "UTF-8")).replaceAll(
				"\\+", "%20");
		source = URLEncoder.encode(source, "UTF-8");

		PLCProgram.createProgramDataFile(folder, glipsServer, projectName,
				application, source);
	}

	/**
	 * creates the new remote Glips project using the user given information
	 * 
	 * @param userProjectName
	 * @param userApplicationName
	 * @param source
	 *            the plc of the new program
	 * @param monitor
	 * @throws CoreException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws BadProgramCodeException
	 * @throws ParserConfigurationException
	 * @throws HTTPStatusException
	 */
	private void doFinish(String userProjectName, String userApplicationName,
			String source, IProgressMonitor monitor) throws CoreException,
			KeyManagementException, NoSuchAlgorithmException, IOException,
			BadProgramCodeException, ParserConfigurationException,
			HTTPStatusException {
		// Unlike the code path, names are used as given with no fallback. The page requires both
		// when no code is entered.
		IProject project = createProject(userProjectName);
		IFolder folder = createFolder(project, userApplicationName);

		createProgramData(folder, userApplicationName, userProjectName, source,
				monitor);
	}

	/**
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
}
