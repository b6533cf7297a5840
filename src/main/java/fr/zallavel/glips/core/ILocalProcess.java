package fr.zallavel.glips.core;

import java.io.IOException;

import org.eclipse.core.resources.IFolder;

/**
 * The interface that defines the process that need be executed locally
 *
 */
public interface ILocalProcess 
{

	/**
	 * Return the process to be executed
	 * 
	 * @param fullFileName the file name
	 * @param pLocation the working directory of the process
	 * @return
	 */
	public Process getProcess(String fullFileName, IFolder pLocation) throws IOException;
	
}
