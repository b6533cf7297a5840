/*
 * Waits for a launched process to end, then refreshes a workspace container in a background job.
 * startBackgroundRefresh registers this object as a debug event listener. The process's TERMINATE
 * event, or a process found already ended, removes the listener and schedules the refresh job. The
 * job's scheduling rule keeps it apart from workspace changes that conflict with it.
 */
package fr.zallavel.glips.core;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;

/**
 * Refreshes a workspace container, in a background job, once a launched process has ended, so
 * the files the process wrote appear in the workspace.
 */
public class BackgroundResourceRefresher implements IDebugEventSetListener
{
	private final IProcess process;
	private final IContainer container;

	/**
	 * @param configuration the launch configuration of the process
	 * @param process the process to watch
	 * @param container the container to refresh (nothing is refreshed when null)
	 */
	public BackgroundResourceRefresher(ILaunchConfiguration configuration, IProcess process, IContainer container)
	{
		this.process = process;
		this.container = container;
	}

	/**
	 * Starts watching the process; refreshes at once if it has already ended.
	 */
	public void startBackgroundRefresh()
	{
		// The listener is added before the check, so an end that happens in between is either seen
		// by the check or delivered as an event.
		DebugPlugin.getDefault().addDebugEventListener(this);
		// the process may have ended before the listener was added
		if (process.isTerminated())
		{
			DebugPlugin.getDefault().removeDebugEventListener(this);
			refresh();
		}
	}

	/**
	 * @see org.eclipse.debug.core.IDebugEventSetListener#handleDebugEvents(org.eclipse.debug.core.DebugEvent[])
	 */
	@Override
	public void handleDebugEvents(DebugEvent[] events)
	{
		for (DebugEvent event : events)
		{
			// Events of other kinds, or from other processes, are ignored; the process is matched
			// by identity.
			if (event.getSource() == process && event.getKind() == DebugEvent.TERMINATE)
			{
				DebugPlugin.getDefault().removeDebugEventListener(this);
				refresh();
				// One TERMINATE is enough: the listener is already removed, so the remaining
				// events of this set are not looked at.
				break;
			}
		}
	}

	private void refresh()
	{
		// A null container means there is nothing to refresh, though the listener has still been
		// removed.
		if (container == null)
		{
			return;
		}
		Job job = new Job("Refresh " + container.getName()) //$NON-NLS-1$
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				try
				{
					container.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				}
				catch (CoreException e)
				{
					// A failed refresh ends the job with the exception's status, which the job
					// framework then reports.
					return e.getStatus();
				}
				return Status.OK_STATUS;
			}
		};
		// The refresh rule makes the job wait for operations that lock the container. setSystem
		// keeps the job out of the progress view.
		job.setRule(container.getWorkspace().getRuleFactory().refreshRule(container));
		job.setSystem(true);
		job.schedule();
	}
}
