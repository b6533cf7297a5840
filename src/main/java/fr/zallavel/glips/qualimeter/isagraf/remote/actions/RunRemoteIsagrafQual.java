/*
 * Remote Isagraf run. getProcess creates a remote process from the command name and the command
 * line built by the base class. It also sends a selection made of the files in the folder of the
 * first selected file, leaving out names that start with "." and files with a .csv extension.
 * getMissingFilesMessage gives an empty string when an existing zip is selected, and otherwise the
 * required-files text from the message bundle.
 */
package fr.zallavel.glips.qualimeter.isagraf.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.core.GlipsStructuredSelection;
import fr.zallavel.glips.qualimeter.isagraf.Messages;
import fr.zallavel.glips.qualimeter.isagraf.core.RunIsagrafQual;
import fr.zallavel.glips.remote.EclipseRemoteProcess;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class RunRemoteIsagrafQual extends RunIsagrafQual{

	@Override
	public boolean isLocal() {
		return false;
	}
	
	@Override
	protected Process getProcess(IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException,
			CoreException, IOException, ParserConfigurationException,
			ProgramdataNotfoundException, HTTPStatusException,
			BadProgramCodeException {
		// The selection is rebuilt on each call from the folder of the first selected file.
		return EclipseRemoteProcess.create(getCommandName(),
				getCommandLine(), 
				getFinalSelecledSelection(),
				monitor);
	}
	
	/**
	 * @return a selection with the files found next to the first selected file,
	 *         without hidden files and .csv files
	 */
	protected IStructuredSelection getFinalSelecledSelection() {
		final GlipsStructuredSelection newSelection = new GlipsStructuredSelection(new Vector<>());
		// The loop stops after the first IFile, so files selected later are ignored.
		boolean done = false;
		
		for (final Iterator<Object> iterator = structuredSelection.iterator();iterator.hasNext() && !done;){
			final Object object = iterator.next();
			
			if (object instanceof IFile){
				try{
					// This is set before addFiles, so a CoreException also ends the loop, and the
					// selection is returned with whatever was added before the failure.
					done = true;
					addFiles(newSelection, (IFile)object);
				}
				catch (final CoreException e){
					e.printStackTrace();
				}
			}
		}
		
		return newSelection;
	}
	
	/**
	 * Permet d'ajouter les fichiers associés au fichier sélectionner par l'utilisateur
	 * @param newSelection
	 * @param file
	 * @throws CoreException 
	 */
	private void addFiles(GlipsStructuredSelection newSelection, IFile file) throws CoreException {
		//add all the files of the parent folder, except hidden and .csv files
		final IContainer container = file.getParent();
		// Subfolders among these members are dropped by the IFile test below.
		final IResource[] members = container.members();
		
		for (int index = 0 ; index < members.length ; index++) {
			// For example, ".project" and "data.csv" are skipped while "prog.zip" is kept. The
			// extension compare is case-sensitive, so "DATA.CSV" is kept.
			if (members[index] instanceof IFile
					&& !members[index].getName().startsWith(".") //$NON-NLS-1$
					&& !"csv".equals(members[index].getFileExtension())) { // remove file with csv extension //$NON-NLS-1$
				newSelection.add(members[index]);
			}
		}
		
	}
	
	public String getMissingFilesMessage() {
		
		final IFile fileZip = getSelectedFileByExtension(ZIP);
		
		// The zip must both be selected and exist, otherwise the required-files message is
		// returned.
		if (fileZip != null && fileZip.exists()){
			return "";
		}
		else {
			// If the key is absent from the bundle, Messages returns it wrapped in "!" marks.
			return Messages.getString("RunRemoteIsagrafQual.requiredFiles");
		}
	}
	
}
