/*
 * Starts an external program for a launch configuration, using the parameters, working directory
 * and process listener id that the configuration stores. With no listener, it runs the command
 * line, wraps the process in an ActionProcess, registers it with the launch, starts a background
 * workspace refresh, then joins a GlipsActionThread, so launch returns only after that thread
 * ends. With a listener, subclass run() must first return "true", and the started Process is
 * handed to the listener without waiting for it.
 */
package fr.zallavel.glips.core;

import java.io.IOException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IProcess;

/**
 * Base class to launch an external program from a launch configuration
 * 
 */
public abstract class AbstractLaunchConfigurationDelegate implements
		ILaunchConfigurationDelegate {

	/**
	 * Both are replaced on each launch without a listener, so they describe the most recent one.
	 */
	private GlipsActionThread thread = null;
	private ActionProcess gqp = null;

	protected abstract String getName();

	protected abstract String getLocation();

	protected abstract String getParameter(String id);

	protected abstract String getProcessTitle();

	protected abstract String run();

	protected abstract String getRunMessage();

	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// A monitor that is already cancelled stops the launch before any configuration attribute
		// is read or process started.
		if (monitor.isCanceled()) {
			return;
		}
		// get location
		String location = getLocation();
		// get parameters
		String parameters = configuration.getAttribute(
				"org.eclipse.ui.externaltools.ATTR_PARAMETERS", "");
		// get working directory
		String workingDirectory = configuration.getAttribute(
				"org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY", "");
		// check if there is a process listener
		String processListenerId = configuration.getAttribute(
				"org.eclipse.ui.externaltools.ATTR_PROCESS_LISTENER", "");

		IPath selectedPath = new Path(workingDirectory);
		
		Process p = null;
		if (processListenerId.length() == 0) {
			IProcess process = null;
			try {
				// The single-string exec splits the command on whitespace, so a location or
				// parameter containing spaces becomes several arguments; the null environment
				// makes the child inherit this process's environment.
				p = Runtime.getRuntime().exec(
						location + " " + getParameter(getName()) + " "
								+ parameters, null, selectedPath.toFile());
			} catch (IOException e1) {
				e1.printStackTrace();
				throw new CoreException(new Status(IStatus.ERROR, DebugPlugin
						.getUniqueIdentifier(), 0, "Unable to start " + location, e1));
			}
			// create the process

			if (p != null) {
				gqp = new ActionProcess(p);
			}

			if (gqp != null) {

				try {
					// Failures while registering or starting the refresh are only printed, so the
					// code still goes on to create and join the action thread.
					process = DebugPlugin.newProcess(launch, gqp,
							getProcessTitle());
					IContainer selectedContainer = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(new Path(workingDirectory));
					// monitor the process but also refresh the file system automatically.
					final BackgroundResourceRefresher refresher = 
						new BackgroundResourceRefresher(configuration, process, selectedContainer);
					refresher.startBackgroundRefresh();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// waits the thread to be finished

			thread = new GlipsActionThread(gqp, configuration, this
					.getProcessTitle(), monitor);
			
			try 
			{
				// Blocks this launch call until the GlipsActionThread finishes.
				thread.join();
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		} else {

			String value = run();
			// Any result other than exactly "true" aborts before exec, after the listener receives
			// getRunMessage; a null result throws NullPointerException.
			if (!value.equals("true")) {
				ProcessListener.getDefault(processListenerId).setMessage(
						getRunMessage());
				return;
			}
			try {
				p = Runtime.getRuntime().exec(
						location + " " + getParameter(getName()) + " "
								+ parameters, null, selectedPath.toFile());
			} catch (IOException e1) {
				e1.printStackTrace();
				// The listener gets the failure text before the CoreException is thrown, so it is
				// told even though it never receives a process.
				ProcessListener.getDefault(processListenerId).setMessage(
						"Unable to start " + location);
				throw new CoreException(new Status(IStatus.ERROR, DebugPlugin
						.getUniqueIdentifier(), 0, "Unable to start " + location, e1));
			}
			
			// exec succeeded, so p is the started process handed to the listener.
			ProcessListener.getDefault(processListenerId).setProcess(p);
		}
	}
}
