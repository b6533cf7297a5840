package fr.zallavel.glips.remote.actions;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The DeferredAction class is based on the IObjectActionDelegate interface; it will execute
 * the deferred plug-in action in background. The background job is given an empty name.
 */
public class DeferredAction implements IObjectActionDelegate
{
	private static final String EMPTYSTRING = "";

	/**
	 * The structured selection.
	 */
	IStructuredSelection selection;

	/**
	 * The target part.
	 */
	IWorkbenchPart targetPart;

	/**
	 * The action related to this delegate.
	 */
	IAction action;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		this.action = action;
		this.targetPart = targetPart;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action)
	{
		// create a new Job to execute method in background
		DeferredActionJob job = new DeferredActionJob(EMPTYSTRING, action, targetPart, selection);
		// Scheduled as a user job with LONG priority so the user sees its progress.
		// DeferredActionJob picks dialog or progress-view feedback from this.
		job.setPriority(Job.LONG);
		job.setUser(true);
		job.schedule();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		this.action = action;
		// Throws ClassCastException if the selection is not structured.
		this.selection = (IStructuredSelection)selection;
	}
}
