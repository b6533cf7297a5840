package fr.zallavel.glips.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.remote.EclipseGlipsAuthenticator;
import fr.zallavel.glips.remote.Messages;
import fr.zallavel.glips.remote.RemotePlugin;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * Background job for a selected program file. It copies the files named in the last checker result
 * into the workspace, then runs the first registered deferredActions extension that accepts those
 * files and the program type.
 */
public class DeferredActionJob extends Job
{
	// the logger
	private static Logger logger = Logger.getLogger(DeferredActionJob.class.getName());
	private static final String CHECKER_LOG_FILENAME = "checker.log";
	private static final String NAMESPACE = "fr.zallavel.glips.remote";
	private static final String EXTENSIONPOINT_NAME = "deferredActions";
	private static final String EXTENSIONPOINT_PROPERTY_NAME = "class";
	private static final String CAPTION = "";

	private IAction action;
	private IWorkbenchPart targetPart;
	private IStructuredSelection selection;

	public DeferredActionJob(String name, IAction action, IWorkbenchPart targetPart, IStructuredSelection selection)
	{
		super(name);
		this.action = action;
		this.targetPart = targetPart;
		this.selection = selection;
	}

	/**
	 * Creates each extension's action in registry order, using only its first configuration
	 * element. Returns the first one whose two checks both pass, or null if none does.
	 */
	private IDeferredAction getDeferredAction(IStructuredSelection usedFilesSelection, IExtension[] extensions, String binaryname) throws CoreException {
		IDeferredAction deferredAction = null;
		for (int index = 0; index < extensions.length; index++)
		{
			IConfigurationElement elements[] = extensions[index].getConfigurationElements();
			IDeferredAction actionImplemented = (IDeferredAction) elements[0].createExecutableExtension(EXTENSIONPOINT_PROPERTY_NAME);
			// Each candidate gets the job's action, part and original selection before being
			// asked, as the workbench would give an action delegate.
			actionImplemented.setActivePart(action, targetPart);
			actionImplemented.selectionChanged(action, selection);
			if (actionImplemented.isDeferredRunEnabled(usedFilesSelection) && actionImplemented.isBinaryName(binaryname))
			{
				deferredAction = actionImplemented;
				// end the loop once a matching action is found
				index = extensions.length + 1;
			}
		}
		return deferredAction;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		// run the action
		IStatus status = Status.CANCEL_STATUS;
		try {
			// get the file selection
			IFile gqrFile = ((IFile) selection.getFirstElement());
			// Files are copied into the workspace before the type is read. Each helper builds its
			// own PLCProgram.
			IStructuredSelection usedFilesSelection = getUsedFilesFromLogFile(gqrFile, monitor);
			String binary = getBinaryNameFromLogFile(gqrFile, monitor);
			IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(NAMESPACE, EXTENSIONPOINT_NAME);
			IExtension extensions[] = extensionPoint.getExtensions();
			// lookup the appropriate deferredAction
			IDeferredAction deferredAction = getDeferredAction(usedFilesSelection, extensions, binary);
			if (deferredAction != null) {
				deferredAction.runDeferred(action, targetPart, CHECKER_LOG_FILENAME, usedFilesSelection);
				status = Status.OK_STATUS;
			} else {
				showUserFeedback(CAPTION, "Last action not found");
			}
		} catch (CoreException e) {
			RemotePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, NAMESPACE, IStatus.OK, "", e));
			showUserFeedback(CAPTION, e.getMessage());
		} catch (KeyManagementException e) {
			RemotePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, NAMESPACE, IStatus.OK, "", e));
			showUserFeedback(CAPTION, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			RemotePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, NAMESPACE, IStatus.OK, "", e));
			showUserFeedback(CAPTION, e.getMessage());
		} catch (IOException e) {
			RemotePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, NAMESPACE, IStatus.OK, "", e));
			showUserFeedback(CAPTION, e.getMessage());
		} catch (BadProgramCodeException e) {
			RemotePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, NAMESPACE, IStatus.OK,
			Messages.getString("DeferredActionJob.exceptionMessage30"), e));
			showUserFeedback(CAPTION, e.getMessage());
		} catch (ParserConfigurationException e) {
			RemotePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, NAMESPACE, IStatus.OK,
					Messages.getString("DeferredActionJob.exceptionMessage0"), e));
			showUserFeedback(CAPTION, e.getMessage());
		} catch (ProgramdataNotfoundException e) {
			RemotePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, NAMESPACE, IStatus.OK,
					Messages.getString("DeferredActionJob.exceptionMessage1"), e));
			showUserFeedback(CAPTION, e.getMessage());
		} catch (HTTPStatusException e) {
			// This failure goes to java.util.logging, not to the plugin log as the others do.
			logger.log(Level.SEVERE, "HTTPStatusException", e);
			showUserFeedback(CAPTION, e.getMessage());
		}
		return status;
	}

	/** Checks if the job was submitted as modal.
	 *
	 * @return true if Job is modal, false otherwise
	 */
	private boolean isModal() {
		// check if the job is shown in a progress dialog
		Boolean isModal = (Boolean) getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
		// A missing property means the job is not running in a progress dialog.
		if (isModal == null)
		{
			return false;
		}
		return isModal;
	}
	
	/* (non-Javadoc)
	 * Displays user feedback either in a  MessageDialog in case the deferred action was
	 * called to be run in a modal window, or, in case of a background job, an IProgressConstants.KEEP_PROPERTY property set to true and
	 * a ACTION_PROPERTY value set to a message dialog.
	 */
	private void showUserFeedback(final String caption, final String message)
	{
		if (isModal())
		{
			// The job runs off the UI thread, so the dialog has to be opened through the display.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					getUserActionFeeback(caption, message).run();
				};
				
			});
		}
		else
		{
			// In the background case, KEEP_PROPERTY keeps the finished job in the progress view.
			// ACTION_PROPERTY lets the user open the message from there later.
			setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.TRUE);
			setProperty(IProgressConstants.ACTION_PROPERTY, getUserActionFeeback(caption, message));
		}	
	}

	/** Creates an anonymous Action that will trigger a MessageDialog showing the message text.
	 *
	 * @param caption
	 * @param message
	 * @return A new Action object.
	 */
	private Action getUserActionFeeback(final String caption, final String message)
	{
		return new Action ("ActionName")
		{
			public void run()
			{
				// present the result of the task to the user
				MessageDialog.openInformation(targetPart.getSite().getShell(), caption, message);
			}
		};
		
	}
	
	/**
	 * Copies the files named in the last checker result into the workspace.
	 *
	 * @param gqrFile the selected program file
	 * @param monitor the progress monitor
	 * @return the selection of the copied files
	 */
	private IStructuredSelection getUsedFilesFromLogFile(IFile gqrFile, IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			IOException, BadProgramCodeException,
			ParserConfigurationException, CoreException,
			ProgramdataNotfoundException, HTTPStatusException {
		PLCProgram program = new PLCProgram(gqrFile,
				new EclipseGlipsAuthenticator(), monitor);
		String commandLine = program.getLastCheckerResult();
		String delimiterString = "\t";
		// For example, "chk\t-v\tmain.c\t\tlib.c" yields main.c and lib.c. Empty tokens and option
		// tokens starting with '-' are skipped.
		String[] tokens = commandLine.split(delimiterString);
		Vector<String> files = new Vector<String>();
		for(int index=1; index < tokens.length; index++)
		{
			if (tokens[index].length() > 0 && tokens[index].charAt(0) != '-')
			{
				files.add(tokens[index]);
			}
		}
		return program.copyFilesToWorkspace(files, monitor);
	}

	/**
	 * Returns the type of the program of the selected file.
	 *
	 * @param gqrFile the selected program file
	 * @param monitor the progress monitor
	 * @return the program type
	 */
	private String getBinaryNameFromLogFile(IFile gqrFile, IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			IOException, BadProgramCodeException,
			ParserConfigurationException, CoreException,
			ProgramdataNotfoundException, HTTPStatusException {
		PLCProgram program = new PLCProgram(gqrFile,
				new EclipseGlipsAuthenticator(), monitor);
		// The program type is what gets matched against each action's isBinaryName.
		return program.getType();
	}
}
