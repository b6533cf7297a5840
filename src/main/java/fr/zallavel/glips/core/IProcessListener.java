package fr.zallavel.glips.core;

/**
 * The interface of the objects to be able to be linked to 
 * process and receive notifications about them
 *
 */
public interface IProcessListener 
{

	/**
	 * The process has been set
	 * @param pProcess
	 */
	public void setProcess(Process pProcess);
	
	/**
	 * Receive a message from the process
	 * @param pMessage
	 */
	public void setMessage(String pMessage);
	
}
