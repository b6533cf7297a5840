/*
 * Packs the workspace files of a structured selection into an in-memory ZIP archive. setSelection
 * must be called before zip. Each zip call builds a fresh buffer, and getByteArrayOutputStream
 * returns the buffer from the last call, or null before the first. Entries are named by the bare
 * file name, so two selected files with the same name in different folders give duplicate entry
 * names, which ZipOutputStream rejects with an exception.
 */
package fr.zallavel.glips.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The default implementation of the ISelectionZipper.
 *
 */
public class SelectionZipper implements ISelectionZipper {

	private IStructuredSelection selection;
	private ByteArrayOutputStream os;
	
	/* (non-Javadoc)
	 * @see fr.zallavel.glips.remote.ISelectionZipper#setSelection(org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void setSelection(IStructuredSelection selection) {
		this.selection = selection;
	}

	/* (non-Javadoc)
	 * @see fr.zallavel.glips.remote.ISelectionZipper#zip()
	 */
	public void zip() throws IOException, CoreException {
		// Replaces any earlier result, so a previously returned buffer is no longer the one held
		// here.
		os= new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(os);
		// Deflate at the highest level trades speed for the smallest archive.
		zos.setMethod(ZipOutputStream.DEFLATED);
		zos.setLevel(Deflater.BEST_COMPRESSION);
		
		for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			// Folders, projects and any other element types are skipped without error.
			if (object instanceof IFile) {
				IFile file = (IFile)object;
				String fileName = file.getName();
				ZipEntry ze = new ZipEntry(fileName);
				zos.putNextEntry(ze);
				InputStream is = file.getContents();
				zip(is,zos);
				zos.closeEntry();
				is.close();
			}			
		}
		zos.flush();
		zos.finish();
		// finish writes the archive's central directory, so only after this does the buffer hold a
		// complete ZIP.
		zos.close();
	}
	
	/**
	 * Copies in 512-byte chunks. InputStream.read with a non-empty buffer returns -1 at end of
	 * stream rather than 0, so the count > 0 test stops exactly at the end.
	 */
	private void zip(InputStream is, OutputStream os) throws IOException {
		int count;
		byte[] buffer = new byte[512];
		count = is.read(buffer);
		while (count > 0) {
			os.write(buffer,0,count);
			count= is.read(buffer);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see fr.zallavel.glips.remote.ISelectionZipper#getByteArrayOutputStream()
	 */
	public ByteArrayOutputStream getByteArrayOutputStream() {
		return os;
	}

}
