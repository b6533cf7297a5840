package fr.zallavel.glips.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The interface that defines the listener of process stream
 */
public interface IGlipsStreamListener 
{
	/**
	 * notifies the listener that the operation has began
	 * @param pMonitor
	 */
	public void start(IProgressMonitor pMonitor);
	
	/**
	 * notifies the listener that the operation is running
	 * @return true or false
	 */
	public boolean takeIntoAccount(String pLine);
	
	/**
	 * notifies the listener that the operation has terminated
	 * @param pMonitor
	 */	
	public void terminate(IProgressMonitor pMonitor);
	
}
