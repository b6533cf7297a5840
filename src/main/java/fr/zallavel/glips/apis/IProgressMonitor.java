package fr.zallavel.glips.apis;

/**
 * The progress monitor of the server requests (independent of Eclipse).
 */
public interface IProgressMonitor
{
	/**
	 * Notifies that a task begins.
	 * 
	 * @param name the task name
	 * @param totalWork the total number of work units
	 */
	void beginTask(String name, int totalWork);

	/**
	 * Notifies that a subtask of the current task begins.
	 * 
	 * @param name the subtask name
	 */
	void subTask(String name);
}
