package fr.zallavel.glips.remote;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * Class that provides user feedback on the result of a job.
 * If the job is running in modal mode, the feedback is shown directly to the user;
 * else the feedback is proposed through an action.
 */
public class JobUserFeedback
{
	private Job job;
	private Shell shell;
	private String caption = "Error"; //$NON-NLS-1$
	private String message;
	
	private JobUserFeedback(Job job, Shell shell, String caption, String message)
	{
		this.job = job;
		this.shell = shell;
		// A null caption keeps the "Error" default.
		if (caption!=null)
			this.caption = caption;
		this.message = message;
	}
	
	/**
	 * A job without the in-dialog property is treated as non-modal.
	 */
	private boolean isModal()
	{
		// Does running in progress dialog.
		Boolean isModal = (Boolean) job.getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
		if (isModal == null)
			return false;
		return isModal.booleanValue();
	}
	
	/**
	 * Modal jobs show the message later on the UI thread; otherwise the job is kept in the
	 * progress view with an action that shows it.
	 */
	public static void showUserFeedback(Shell shell, Job job, String caption, String message)
	{
		final JobUserFeedback juf = new JobUserFeedback(job,shell,caption,message);
		if(juf.isModal())
		{
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					juf.getUserActionFeeback().run();
				}
			});
		}
		else
		{
			// Configure the job appropriately.
			job.setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.TRUE);
			job.setProperty(IProgressConstants.ACTION_PROPERTY, juf.getUserActionFeeback());
		}
	}
	
	private Action getUserActionFeeback()
	{
		return new Action("ActionName") {			 //$NON-NLS-1$
	        public void run() {     
	        	MessageDialog.openInformation(shell,caption,message);
	        }
		};
	}
	
}
