package fr.zallavel.glips.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * interface used to zip the selected resources
 *
 */
public interface ISelectionZipper {

	/**
	 * called to specify the current selection
	 * 
	 * @param selection the current selection
	 */
	public void setSelection(IStructuredSelection selection);
	
	/**
	 * Holds the archive written by zip; call setSelection and zip before reading it.
	 */
	public ByteArrayOutputStream getByteArrayOutputStream();
	
	public void zip() throws IOException,CoreException;

}
