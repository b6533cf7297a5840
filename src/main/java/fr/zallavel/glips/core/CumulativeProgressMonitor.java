package fr.zallavel.glips.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Utility class forwarding to another IProgressMonitor all calls.
 * Notable features are : 
 * <ul>
 *  <li>Keeps record of the cumulative amount of work done
 *  <li>Looks for special tags in the output of generators. If these tags are
 *  found, they are interpreted to set the total amount of work and current proportion
 *  of work done.  
 * </ul>
 * The IGlipsStreamListener interface would typically be used to hook to a generator's output
*/
public class CumulativeProgressMonitor implements IProgressMonitor, IGlipsStreamListener {
	IProgressMonitor monitor;
	int workDone = 0;
	int totalWork = -1;
	String taskName = null;
	
	private static final String TASK = "Task=";
	private static final String SUBTASK = "Subtask=";

	public CumulativeProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * A null name reuses the last name given to setTaskName. The cumulative count restarts at
	 * zero.
	 */
	public void beginTask(String name, int totalWork) {
		if (name == null)
			name = taskName;
		monitor.beginTask(name, totalWork);
		this.totalWork = totalWork;
		this.workDone=0;
	}

	public void done() {
		monitor.done();
	}

	public void internalWorked(double work) {		
		monitor.internalWorked(work);
	}

	public boolean isCanceled() {
		return monitor.isCanceled();
	}

	public void setCanceled(boolean value) {
		monitor.setCanceled(value);
	}

	public void setTaskName(String name) {
		monitor.setTaskName(name);
		taskName = name;
	}

	public void subTask(String name) {
		monitor.subTask(name);
	}

	public void worked(int work) {
		monitor.worked(work);
		// Work reported here is also counted, so later cumulative values are compared with
		// everything reported so far.
		workDone += work;
	}
	
	/**
	 * Only increases are forwarded. After 30, a value of 50 reports worked(20), and a later 40 is
	 * ignored.
	 */
	public void setCumulativeAmountOfWorkDoneToDate(int workDone) {
		if (workDone > this.workDone) {
			monitor.worked(workDone - this.workDone);
			this.workDone = workDone;
		}
	}

	public boolean takeIntoAccount(String line) {
		boolean returnValue=false;
		// "Progress : 42 %" yields 42. Lines without "%" are still treated as consumed.
		if(line.startsWith("Progress :")) {
	            returnValue = true;
	            int indexColon=line.indexOf(":");
	            int indexPercent=line.indexOf("%");
	            if(indexColon>0&&indexPercent>0) {
	                line=line.substring(indexColon+1, indexPercent).trim();
	                try {
						int val = Integer.parseInt(line);
						setCumulativeAmountOfWorkDoneToDate(val);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
	            }
		}
		else if (line.startsWith(TASK)) {
			// A total of 100 lets the percentages from "Progress :" lines be used directly as work
			// units.
			beginTask(line.substring(TASK.length()), 100);
			returnValue=true;
		}
		else if (line.startsWith(SUBTASK)) {
			subTask(line.substring(SUBTASK.length()));
			returnValue=true;
		}
		return returnValue;
	}

	public void start(IProgressMonitor monitor) {
	}

	public void terminate(IProgressMonitor monitor) {
	}

}
