package fr.zallavel.glips.remote;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.core.GlipsObjectsStore;
import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.core.IProcessListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

/**
 * Abstract class of the automation square launch configuration, which can lead
 * to an application being deployed remotely on an automation square tool, to a
 * simulation or to code checking
 * 
 */
public abstract class AbstractRemoteLaunchConfigurationDelegate
		implements ILaunchConfigurationDelegate {

	/**
	 * the launch configuration
	 */
	private ILaunchConfiguration configuration;

	// ids of the launch configuration's attributes
	private static final String SELECTION = "org.eclipse.ui.externaltools.ATTR_SELECTION"; //$NON-NLS-1$
	private static final String WINDOW = "org.eclipse.ui.externaltools.ATTR_WINDOW"; //$NON-NLS-1$
	private static final String PROCESS_LISTENER = "org.eclipse.ui.externaltools.ATTR_PROCESS_LISTENER"; //$NON-NLS-1$
	private static final String EMPTY = ""; //$NON-NLS-1$

	/**
	 * indicates that the selected command can be run
	 */
	private static final String TRUE = "true";

	/**
	 * id of the url attribute
	 */
	private static final String URL = "org.eclipse.ui.externaltools.ATTR_URL"; //$NON-NLS-1$

	/**
	 * id of the parameters attribute
	 */
	private static final String COMMAND_LINE = "org.eclipse.ui.externaltools.ATTR_COMMAND_LINE"; //$NON-NLS-1$

	/**
	 * the url path separator
	 */
	private static final String URL_PATH_SEPARATOR = "/"; //$NON-NLS-1$

	/**
	 * id of the file to write the log to (log from remote execution of a
	 * command line)
	 */
	private static final String DEFERREDLOGFILE = "org.eclipse.ui.externaltools.ATTR_DEFERREDLOGFILE";

	/**
	 * tells if the command to run can be run or not
	 * 
	 * @return a String containing the result of the test
	 */
	protected abstract String run();

	/**
	 * gets the relative path of the ressource on the automation square tool
	 * server
	 * 
	 * @return the relative path
	 */
	protected abstract String getRelativePath();

	/**
	 * gets the message to display when the command can't be sent to the tool
	 * 
	 * @return the message to display
	 */
	protected abstract String getRunMessage();

	/**
	 * gets the window that will be notified of the results of the post or get
	 * requests
	 * 
	 * @return the window or null if none can be found
	 * @throws CoreException
	 */
	private Window getWindow() throws CoreException {
		// The attribute holds only the id that setWindow got from GlipsObjectsStore. Launch
		// configuration attributes take strings, so the window itself is looked up by that id.
		String windowId = this.configuration.getAttribute(WINDOW, EMPTY);
		return (Window) GlipsObjectsStore.remove(windowId);
	}

	/**
	 * sets the file to which the log of the run query should be written to. If
	 * this has been done, the launch builds its process from this log file
	 * instead of creating a remote process
	 * 
	 * @param wc
	 *            the launch configuration working copy
	 * @param file
	 *            the file to write the run log to
	 */
	public static void setDeferredRunLogFile(ILaunchConfigurationWorkingCopy wc, IFile file) {
		// A working copy can only store strings and collections, so the file is put in
		// GlipsObjectsStore and only its id is stored. getDeferredRunLogFile turns the id back
		// into the file.
		String id = GlipsObjectsStore.put(file);
		wc.setAttribute(DEFERREDLOGFILE, id);
	}

	/**
	 * gets the file to which the log of the run query should be written to
	 * 
	 * @return the file to write the run log to, null if no such file has been
	 *         set during the launch configuration settings
	 * @throws CoreException
	 */
	private IFile getDeferredRunLogFile() throws CoreException {
		String fileId = this.configuration.getAttribute(DEFERREDLOGFILE, EMPTY);
		return (IFile) GlipsObjectsStore.remove(fileId);
	}

	/**
	 * gets the selection sent to the launch configuration
	 * 
	 * @return the selection
	 * @throws CoreException
	 */
	private IStructuredSelection getSelection() throws CoreException {
		String selectionId = this.configuration.getAttribute(SELECTION, EMPTY);
		return (IStructuredSelection) GlipsObjectsStore.remove(selectionId);
	}

	/**
	 * gets the remote process listener sent to the launch configuration
	 * 
	 * @return the process listener
	 * @throws CoreException
	 */
	private IProcessListener getProcessListener() throws CoreException {
		String processListenerId = this.configuration.getAttribute(PROCESS_LISTENER, EMPTY);
		return (IProcessListener) GlipsObjectsStore.remove(processListenerId);
	}

	/**
	 * sets the selection to send to the launch configuration
	 * 
	 * @param wc
	 *            the launch configuration working copy
	 * @param selection
	 *            the selection
	 */
	public static void setSelection(ILaunchConfigurationWorkingCopy wc, ISelection selection) {

		// setting the id of the selection to the wc
		String id = GlipsObjectsStore.put(selection);
		wc.setAttribute(SELECTION, id);
	}

	/**
	 * sets the remote process listener to which result of the execution of the
	 * remote process will be notified
	 * 
	 * @param wc
	 *            the launch configuration working copy
	 * @param processListener
	 *            the process listener
	 */
	public static void setProcessListener(ILaunchConfigurationWorkingCopy wc, IProcessListener processListener) {

		// setting the id of the process listener to the wc
		String id = GlipsObjectsStore.put(processListener);
		wc.setAttribute(PROCESS_LISTENER, id);
	}

	/**
	 * normalizes the relative path of the automation square tool
	 * 
	 * @return the normalized relative path
	 */
	private String normalizeRelativePath() {

		String relativePath = getRelativePath();
		// Ensures exactly one leading and one trailing separator. For example "check" gives
		// "/check/", "/check/" stays as is, and an empty path gives "/".
		if (!relativePath.startsWith(URL_PATH_SEPARATOR)) {
			relativePath = (new StringBuilder()).append(URL_PATH_SEPARATOR).append(relativePath).toString();
		}
		if (!relativePath.endsWith(URL_PATH_SEPARATOR)) {
			relativePath = (new StringBuilder()).append(relativePath).append(URL_PATH_SEPARATOR).toString();
		}
		return relativePath;
	}

	/**
	 * gets the url of the program on the automation square server
	 * 
	 * @return the url
	 * @throws MalformedURLException
	 * @throws CoreException
	 */
	public URL getURL() throws MalformedURLException, CoreException {
		// The URL is the server, then the normalized path, then the task id from the URL
		// attribute. For example, relative path "check" and task id "42" give the server followed
		// by "/check/42". An unset task id leaves the URL ending in "/".
		String URLString = (new StringBuilder()).append(GlipsPlugin.getGlipsServer()).append(normalizeRelativePath())
						.append(this.configuration.getAttribute(URL, EMPTY)).toString();
		return new URL(URLString);
	}

	/**
	 * sets the command line to send to the remote server of the automation
	 * square tool
	 * 
	 * @param wc
	 *            the launch configuration working copy
	 * @param commandLine
	 *            the command line
	 */
	public static void setCommandLine(ILaunchConfigurationWorkingCopy wc, String commandLine) {
		wc.setAttribute(COMMAND_LINE, commandLine);
	}

	/**
	 * gets the command line to send to the remote server of the automation
	 * square tool
	 * 
	 * @return the command line
	 * @throws CoreException
	 */
	public String getCommandLine() throws CoreException {
		return this.configuration.getAttribute(COMMAND_LINE, EMPTY);
	}

	/**
	 * sets the url to send to the remote server of the automation square tool
	 * 
	 * @param wc
	 *            the launch configuration working copy
	 * @param selection
	 *            the selection from which the relative url of the program can be
	 *            built
	 * @throws CoreException
	 * @throws IOException
	 */
	public static void setURL(ILaunchConfigurationWorkingCopy wc, ISelection selection) throws CoreException,
					IOException {
		// Every element of the selection is examined, and each task id file found overwrites the
		// URL attribute, so the last one read wins. Elements that are neither a container nor a
		// file are ignored.
		Iterator iterator = ((IStructuredSelection) selection).iterator();
		while (iterator.hasNext()) {
			Object object = iterator.next();

			// getting the parent container
			IContainer container = null;
			if (object instanceof IContainer) {
				container = (IContainer) object;

			} else if (object instanceof IFile) {
				container = ((IFile) object).getParent();
			}

			// if the containet is not null, getting the task id file
			// and setting the wc's URL attribute to its value
			if (container != null) {
				// The task id is read from this fixed file name in the resource's own folder, or
				// in the file's parent folder.
				IFile glipsCodeFile = container.getFile(new Path(".glipstaskid")); //$NON-NLS-1$

				// When the file is missing, the URL attribute is left untouched.
				if (glipsCodeFile.exists()) {
					String code = EMPTY;
					byte[] b = new byte[1];
					InputStream is = glipsCodeFile.getContents();

					try {
						// The whole content is taken as is, without trimming, so any whitespace or
						// newline in the file becomes part of the URL.
						for (int read = is.read(); (read != -1); read = is.read()) {
							b[0] = (byte) read;
							code = (new StringBuilder()).append(code).append(new String(b)).toString();
						}
					} finally {
						// The stream is closed even when a read fails, and the IOException then
						// goes to the caller.
						is.close();
					}

					wc.setAttribute(URL, code);
				}

			}
		}

	}

	/**
	 * gets the name of the command to run for this launch configuration on the
	 * automation square tool
	 * 
	 * @return the name of the command
	 */
	public abstract String getCommandName();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse
	 * .debug.core.ILaunchConfiguration, java.lang.String,
	 * org.eclipse.debug.core.ILaunch, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
					throws CoreException {

		// gets the wc
		this.configuration = configuration;

		// checking the cancel status of the monitor
		if (monitor.isCanceled()) {
			// Returns before any stored object is fetched and before any process is created.
			return;
		}

		// get the process listener
		final IProcessListener processListener = getProcessListener();

		// getting the selection
		final IStructuredSelection selection = getSelection();

		// the process running the command
		Process p = null;

		// if the command can't be run, simply display the message
		if (!run().equals(TRUE)) {
			// The command goes ahead only when run() returns exactly "true", compared
			// case-sensitively. Any other answer only shows the message, and no process is
			// created.
			processListener.setMessage(getRunMessage());

		} else {
			// creating the remote process
			try {
				// getting the log file
				IFile logFile = getDeferredRunLogFile();

				// if a log file is specified, create a process emulating the
				// remote process
				if (logFile != null) {
					// With a deferred log file, the process is built from that log rather than
					// from a request to the server.
					p = new ProcessFromRemoteLog(logFile, monitor);

					// else, create a true remote process
				} else {
					// create the remote process (visible in the console)
					p = EclipseRemoteProcess.create(this, selection);
				}

			} catch (IOException e1) {
				// All of these failures are printed. p then stays null, and the listener is
				// given the run message instead of a process.
				e1.printStackTrace();

			} catch (KeyManagementException e) {
				e.printStackTrace();

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();

			} catch (CoreException e) {
				e.printStackTrace();

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (ProgramdataNotfoundException e) {
				e.printStackTrace();
			} catch (HTTPStatusException e) {
				e.printStackTrace();
			} catch (BadProgramCodeException e) {
				e.printStackTrace();
			}

			// notifying the result to the process listener via the process
			if (p == null) {
				processListener.setMessage(getRunMessage());
			} else {
				processListener.setProcess(p);
			}
		}
	}

	/**
	 * sets the window that will be notified of the results of the post or get
	 * requests
	 * 
	 * @param wc
	 *            the working copy
	 * @param window
	 *            the window
	 */
	public static void setWindow(ILaunchConfigurationWorkingCopy wc, Window window) {
		// Same id scheme as the other setters; getWindow reads this id back.
		String id = GlipsObjectsStore.put(window);
		wc.setAttribute(WINDOW, id);
	}

}
