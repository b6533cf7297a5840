/*
 * Runs the SMC checker remotely. getProcess passes the command name, the command line and a
 * rebuilt selection to EclipseRemoteProcess.create. That selection starts from the first IFile in
 * the user's selection, which is replaced by the plain files of its parent folder.
 * getMissingFilesMessage reports whether the BOOL file is present.
 */
package fr.zallavel.glips.qualimeter.smc.remote.actions;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.core.GlipsStructuredSelection;
import fr.zallavel.glips.qualimeter.smc.Messages;
import fr.zallavel.glips.qualimeter.smc.core.RunSmcQual;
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

//la classe de l'action permettant d'executer le vérificateur SMC distant
public class RunRemoteSmcQual extends RunSmcQual {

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

		// The remote process receives the selection built by getFinalSelecledSelection rather than
		// the raw structuredSelection.
		return EclipseRemoteProcess.create(getCommandName(), getCommandLine(), getFinalSelecledSelection(), monitor);
	}
	
    /**
     * Returns the final selection to be transmitted 
     * 
     * @return the final selection to be transmitted 
     */
    protected IStructuredSelection getFinalSelecledSelection(){
        GlipsStructuredSelection newSelection=new GlipsStructuredSelection(new Vector<Object>());
        Iterator<?> iterator=structuredSelection.iterator();
        Object object;
        boolean done=false;
        
        // The done flag stops the loop at the first IFile, so later elements add nothing; non-file
        // elements are skipped, and with no IFile the returned selection is empty.
        while(iterator.hasNext() && !done){
            object=iterator.next();
            
            if(object instanceof IFile){
                try {
                    // done is set before addFiles, so a CoreException while listing the folder
                    // still ends the loop, keeping whatever was added before the failure.
                    done=true;
                    addFiles(newSelection, (IFile)object);
                } catch (CoreException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return newSelection;
    }
    
    /**
     * Adds the interested files of the container of file to the selection
     * 
     * @param newSelection
     *             the current structured selection being built
     * @param file
     *             the file
     */
    private void addFiles(GlipsStructuredSelection newSelection, IFile file) throws CoreException{
        IContainer container=file.getParent();
        IResource[] members=container.members();
        
        for(int index=0;index<members.length;index++){
            // For example, a folder holding BOOL, data.csv, .project and a subfolder yields only
            // BOOL; a file without an extension passes because "csv".equals(null) is false.
            if(members[index] instanceof IFile && !members[index].getName().startsWith(".") && !"csv".equals(members[index].getFileExtension())){
                newSelection.add(members[index]);
            }
        }
    }
    
    @Override
    public String getMissingFilesMessage(){
        IFile fileBool=getSelectedFileByName(BOOL);
        
        // An empty string signals that nothing is missing; otherwise the externalized message is
        // returned, or the key wrapped in '!' if the bundle lacks it.
        if(fileBool!=null && fileBool.exists()){
            return "";
        }
        
        return Messages.getString("RunRemoteSmcQual.requiredFiles");
    }
}
