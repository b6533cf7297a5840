package fr.zallavel.glips.core;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.remote.EclipseRemoteProcess;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Abstract class implementing the IObjectActionDelegate and dedicated to the treatment of Glips actions
 * on the selected object in the active explorer
 *
 */
public abstract class AbstractObjectActionDelegate implements IObjectActionDelegate {

    /**
     * The active workbench part when the action was executed
     */
    protected IWorkbenchPart targetPart;

    /**
     * The structured selection, wrapped in a GlipsStructuredSelection (its contained files/folders, and contained directories without recursivity)
     */
    protected GlipsStructuredSelection structuredSelection;

    /**
     * Consoles that receive feedback from external plc tools
     */
    private Vector<IGlipsStreamListener> resultBuilders = new Vector<IGlipsStreamListener>();

    /**
     * Prefix for generated files
     */
    protected final static String FILEGENERATED = "filegenerated=";
    
    /**
     * Map to cache program and their key
     */
    protected Map<String,PLCProgram>  mapKeyPrograms = new HashMap<String,PLCProgram>();

    /**
     * The default program key if we have no one
     */
    private final static String DEFAULTPROGRAMKEY= "NOCODE";
    
    /**
     * Slash is needed to manipulate file
     */
	private final static String SLASH="/";
    /**
     * Triggered when the targeted workbench part have changed
     *
     * @param action the action
     * @param targetPart the new targeted workbench part
     */
    @Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        this.targetPart = targetPart;
    }

    /**
     * Triggered when a change happen in the selection in the tree of files/folders
     * Creates the GlipsStructuredSelection from the ISelection
     *
     * @param action the action
     * @param selection the new selection
     */
    @Override
	public void selectionChanged(IAction action, ISelection selection) {
        // The selection must be an IStructuredSelection; any other kind fails this cast with a
        // ClassCastException.
        structuredSelection=new GlipsStructuredSelection((IStructuredSelection)selection);
    }

    /**
     * Gets the first selected file in the selection whose name contains the given value
     * 
     * @param name the filename
     * @return the first selected file whose name contains the given value
     */
    protected IFile getSelectedFileByName(String name) {
    	return getSelectedFileByName(structuredSelection, name);
    }
    
    /**
     * Gets the first selected file in the selection, the file must have
     * as extension the given value
     *
     * @param extension the extension
     * @return the file having as extension the given value
     */
    protected IFile getSelectedFileByExtension(String extension) {
        return getSelectedFileByExtension(structuredSelection, extension);
    }
    

	/**
	 * Get current key without .plc extension
	 * 
	 * @return current key without .plc extension or {@link AbstractObjectActionDelegate#DEFAULTPROGRAMKEY}
	 */
	public String getProgramKey()	 {
		// The key comes from the first selected resource only, with DEFAULTPROGRAMKEY passed as
		// the fallback value.
		return PLCProgram.getSafeProgramCode(getFirstSelectedResource(getStructuredSelection()), DEFAULTPROGRAMKEY);
	}


    /**
     * Gets the first selected file in the given selection, the file must have
     * as extension the given value
     *
     * @param selection the selection to use
     * @param extension the extension
     * @return the file having as extension the given value
     */
    protected IFile getSelectedFileByExtension(IStructuredSelection selection, String extension) {
        // Returns the first element that is an IFile with a matching extension, ignoring case.
        // Returns null when there is none.
        Iterator iterator = selection.iterator();
        IFile file;

        while(iterator.hasNext()) {
            try {
                // Elements that are not IFile fail this cast. The empty catch then skips them, and
                // the loop moves on because next() has already advanced.
                file=(IFile)iterator.next();

                if(extension.equalsIgnoreCase(file.getFileExtension())) {
                    return file;
                }
            }
            catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Gets the first selected file in the given selection whose name contains the given value
     *
     * @param selection the selection to use
     * @param name the filename
     * @return the file whose name contains the given value
     */
    protected IFile getSelectedFileByName(IStructuredSelection selection, String name) {
    	Iterator iterator = selection.iterator();
        IFile file;

        while(iterator.hasNext()) {
            try {
                file=(IFile)iterator.next();

                // This is a case-sensitive substring test, so the name "a" matches "data.plc".
                if(file.getName().contains(name)) {
                    return file;
                }
            }
            catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Gets the first selected folder in the given selection
     *
     * @param selection the selection to use
     * @return the folder
     */
    @SuppressWarnings("unused")
	protected IFolder getSelectedFolder(IStructuredSelection selection) {
        Iterator iterator = selection.iterator();

        while(iterator.hasNext()) {
            try {
                // A failed cast still consumes the element, so the first element that is an
                // IFolder is returned.
                return (IFolder)iterator.next();
            }
            catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Gets the first selected resource in the given selection
     *
     * @param selection the selection to use
     * @return the resource
     */
    protected IResource getFirstSelectedResource(IStructuredSelection selection) {
    	Iterator iterator = selection.iterator();

    	while(iterator.hasNext()) {
    		try {
    			// Returns the first element that is an IResource, or null if the selection has
    			// none.
    			return (IResource)iterator.next();
    		}
    		catch (Exception e) {
    		}
    	}

    	return null;
    }



    /**
     * Checks if the given string starts with
     * {@link fr.zallavel.glips.core.AbstractObjectActionDelegate#FILEGENERATED}.
     * If yes, the prefix is removed and the string inserted in the given filesGenerated Vector
     *
     * @param filesGenerated the Vector where to add files
     * @param line the target string
     * @return true if the line started with the prefix
     */
    protected boolean doFileGenerated(Vector<String> filesGenerated, String line) {
        boolean done=false;

        if(line.startsWith(FILEGENERATED)) {
            done=true;
            // FILEGENERATED is 14 characters, so "filegenerated=gen/a.c" is stored as "gen/a.c".
            line=line.substring(FILEGENERATED.length());
            filesGenerated.add(line);
        }
        return done;
    }
    
    /**
     * Gets the relative filename
     * 
     * @param name the filename
     * @param key Key program (without .plc file name)-- null initial content is returned. 
     */
    private String getRelativeName(String name, String key) {
    	// Names that do not start with "/" are returned unchanged. An absolute name is cut just
    	// after the first "/key/" in it, or becomes null if that segment is absent. For example,
    	// "/srv/work/P1/gen/a.c" with key "P1" finds "/P1/" at 9 and keeps the text from 9+2+2=13,
    	// giving "gen/a.c".
    	if (name.startsWith(SLASH)) {
    		int index=name.indexOf(SLASH+key+SLASH);
    		if (index != -1)
    			name = name.substring(index+key.length()+2);	
    		else
    			name= null;	
    	}	
    	return name;
    }
    
    /**
     * Copies the locally generated files to the projects directory 
     * Try to find program to copy generated file (by key) from the remote. 
     * 
     * @param selection project selection
     * @param filesGenerated paths list of generated file on remote process
     * @param destinationDirectory where to put locally generated file
     * @throws KeyManagementException 
     * @throws NoSuchAlgorithmException 
     * @throws IOException 
     * @throws BadProgramCodeException 
     * @throws ParserConfigurationException 
     * @throws CoreException 
     * @throws ProgramdataNotfoundException 
     * @throws HTTPStatusException 
     */
    protected void getGeneratedFiles(GlipsStructuredSelection selection, Vector<String> filesGenerated, IFolder destinationDirectory) 
    		throws KeyManagementException, NoSuchAlgorithmException, IOException, BadProgramCodeException, ParserConfigurationException, CoreException, ProgramdataNotfoundException, HTTPStatusException {
    		// A null key makes the program come from the selection instead of from the cache.
    		getGeneratedFiles(selection, filesGenerated, destinationDirectory, null);
    }
    
    /**
     * Copies the locally generated files to the projects directory 
     * Try to find program to copy generated file (by key) from the remote. 
     * 
     * @param selection project selection
     * @param filesGenerated paths list of generated file on remote process
     * @param destinationDirectory where to put locally generated file
     * @param key Key program (without .plc file name)-- null initial content is returned. 
     * @throws KeyManagementException 
     * @throws NoSuchAlgorithmException 
     * @throws IOException 
     * @throws BadProgramCodeException 
     * @throws ParserConfigurationException 
     * @throws CoreException 
     * @throws ProgramdataNotfoundException 
     * @throws HTTPStatusException 
     */
    protected void getGeneratedFiles(GlipsStructuredSelection selection, Vector<String> filesGenerated, IFolder destinationDirectory, String key) 
    		throws KeyManagementException, NoSuchAlgorithmException, IOException, BadProgramCodeException, ParserConfigurationException, CoreException, ProgramdataNotfoundException, HTTPStatusException
	{
    	PLCProgram program = null ;
    	String keyProgram = null;
    	//If the key is filled
        if(key != null && !key.isEmpty())
        {
        	//find program in cache
        	program = mapKeyPrograms.get(key);
        	keyProgram = key;
        }
        else //key is empty
        {
        	//find program from selection
        	program =  EclipseRemoteProcess.getPLCProgram(selection,new NullProgressMonitor());
        	keyProgram= program.getKey();
        }
        
        if (program == null)
        	throw new IllegalStateException("Invalid program ! action aborded"); 
        
        Iterator<String> iterator = filesGenerated.iterator();
        String remoteFile;
        while(iterator.hasNext()) {
            remoteFile = iterator.next();

            // Absolute paths outside the program's key folder come back as null and are not
            // copied.
            remoteFile = getRelativeName(remoteFile, keyProgram);
            if (remoteFile != null) {
            String[] parts = remoteFile.split("/");
            IFolder parent = destinationDirectory;
            // for every part of the path except the last element (which is a file name)
            for (int x=0; x < parts.length-1; x++) {
            	IFolder child = parent.getFolder(parts[x]);
            	// if the folder does not exist already, create it.
            	if (!child.exists()) {
            		child.create(true, true, null);
            	}
            	parent=child;
            }
            // The file is resolved from destinationDirectory with the full relative path, not from
            // the last parent folder.
            IFile newLocalFile = destinationDirectory.getFile(remoteFile);
            program.copyFile(remoteFile, newLocalFile, new NullProgressMonitor());
            }
        }
    }
    
    /**
     * Copies the locally generated files to the projects directory
     * 
     * @param filesGenerated paths list of generated file on remote process
     * @param destinationDirectory where to put locally generated file
     * @throws KeyManagementException 
     * @throws NoSuchAlgorithmException 
     * @throws IOException 
     * @throws BadProgramCodeException 
     * @throws ParserConfigurationException 
     * @throws CoreException 
     * @throws ProgramdataNotfoundException 
     * @throws HTTPStatusException 
     */
    protected void getGeneratedFiles(Vector<String> filesGenerated, IFolder destinationDirectory) throws KeyManagementException, NoSuchAlgorithmException, IOException, BadProgramCodeException, ParserConfigurationException, CoreException, ProgramdataNotfoundException, HTTPStatusException
	{
    	// Uses the selection held at the time of the call.
    	getGeneratedFiles(getStructuredSelection(), filesGenerated, destinationDirectory);
	}


    /**
     * Gets the files selected having their extension contained in the given
     * extensions values
     *
     * @param extension the extensions array
     * @return the selected files
     */
    protected IFile[] getSelectedFilesByExtensions(String[] extension) {
        // Makes two passes. The first counts the matching files so the array can be sized. The
        // second fills it grouped by extension order, not by selection order.
        Iterator iterator = structuredSelection.iterator();
        IFile file;
        IFile returnValue[]=null;
        int indice = 0;

        while(iterator.hasNext()) {
            try {
                file=(IFile)iterator.next();

                for(int i=0;i<extension.length;i++) {
                    if(file.getFileExtension().equalsIgnoreCase(extension[i])) {
                        indice++;
                        // Setting i to the array length ends the inner loop, so a file is counted
                        // at most once.
                        i=extension.length;
                    }
                }
            }
            catch (Exception e) {
            }
        }

        if(indice!=0) {
            // When nothing matches, the method returns null, not an empty array.
            returnValue=new IFile[indice];
        }

        indice=0;

        for(int i=0;i<extension.length;i++) {
            iterator = structuredSelection.iterator();

            while(iterator.hasNext()) {
                try {
                    // Elements that are not files, and files without an extension, throw here.
                    // They are logged and skipped.
                    file=(IFile)iterator.next();

                    if(file.getFileExtension().equalsIgnoreCase(extension[i])) {
                        returnValue[indice]=file;
                        indice++;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return returnValue;
    }

    /**
     * Adds a result builder to this action
     *
     * @param resultBuilder an console action listener, which receive the feedback from external plc tools
     */
    protected void addResultBuider(IGlipsStreamListener resultBuilder) {
        resultBuilders.add(resultBuilder);
    }

    /**
     * Gets the consoles that receive feedback from external plc tools
     *
     * @return the consoles array
     */
    protected IGlipsStreamListener[] getResultBuilders() {
        // Returns a snapshot, so listeners added later do not appear in arrays already returned.
        return resultBuilders.toArray(new IGlipsStreamListener[0]);
    }

    /**
     * Runs the action
     *
     * @param actionEvent the action being run
     */
    public abstract void run(IAction actionEvent);

    /**
     * Gets the selection
     *
     * @return the selection
     */
    public GlipsStructuredSelection getStructuredSelection() {
        return structuredSelection;
    }

    /**
     * Gets the targeted workbench part
     *
     * @return the targeted workbench part
     */
    public IWorkbenchPart getTargetPart() {
        return targetPart;
    }

    /**
     * Gets the filename to append to the command line
     *
     * @param file the target file
     * @return the filename to append to the command line
     */
    protected String getFilenameForCommandLine(IFile file) {
        String filename=null;

        if(isLocal()) {
            // The path is quoted so that one containing spaces stays a single command-line
            // argument. Remote tools receive only the file name.
            filename="\""+file.getLocation().toOSString()+"\"";
        }
        else {
            filename="\""+file.getName()+"\"";
        }

        return filename;
    }

    /**
     * Tells if the plc tools used are running in local or on a remote server
     *
     * @return true if it works locally
     */
    public abstract boolean isLocal();
    
    
}
