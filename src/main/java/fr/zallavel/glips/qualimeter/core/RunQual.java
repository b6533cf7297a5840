package fr.zallavel.glips.qualimeter.core;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.core.AbstractObjectActionDelegate;
import fr.zallavel.glips.core.GlipsStructuredSelection;
import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.pac.Helper;
import fr.zallavel.glips.pac.Message;
import fr.zallavel.glips.remote.EclipseRemoteProcess;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * This is a ui action for running qualimeter on the selected files
 * 
 */
@SuppressWarnings("restriction")
public abstract class RunQual extends AbstractObjectActionDelegate {

    /**
     * the gqr file name used for the remote run
     */
    private static final String REMOTERULESFILE = "rules.gqr";

    /**
     * the gqr extension
     */
    private static final String GQR = "gqr";

    /**
     * the gqre extension
     */
    private static final String GQRE = "gqre";

    /**
     * the squoring option name
     */
	private static final String SQUORING = "--squoring";


    /**
     * the gqr file prefix option name
     */
    private static final String RULES_FILE_PREFIX = "--rules";

	/**
	 * the separator for command line arguments
	 */
	protected static final String COMMANDLINE_SEPARATOR = " ";

	/**
	 * the caption of the error dialog box
	 */
    private static final String CAPTION = "Error";
    
    private static final boolean DEBUG = false;
    
    /**
     * The listener calls the outer two-argument doFileGenerated through this field. An unqualified
     * call there would resolve to the listener's own one-argument method.
     */
    private RunQual self = this;
    
    private GlipsStructuredSelection selection;

    /**
     * the pattern of the signature line written by qualimeter
     */
    private static final String signaturePattern = "^signature=.+:'(.*)'$";

	/** 
     * A listener which is notified by the run manager of the files generated
     * for the program. The listener has to set these files in the resource.
     */
    private class FileGeneratedListener implements IGlipsStreamListener {

        /**
         * the vector containing the files which have to be placed in the
         * qualimeter folder
         */
        private Vector<String> filesGenerated = new Vector<String>();

        /**
         * the folder in which there is the program being qualified
         */
        private IFolder destination;

        
        /**
         * The default constructor.
         * 
         * @param destination
         *            the folder in which there is the program being qualified
         */
        private FileGeneratedListener(IFolder destination) {
            this.destination = destination;
        }

        @Override
        public void start(IProgressMonitor monitor) {
        }

        @Override
        public boolean takeIntoAccount(String line) {
            boolean done = false;
            // doCounters only records the signature and returns false, so the same line still
            // reaches doFileGenerated.
            done = doCounters(line);
            if (!done)
            	done = doFileGenerated(line);
            
            return done;
        }

        /**
         * If the key cannot be read, it stays null and the step below still runs. A local run only
         * refreshes the folder. A remote run fetches the reported files into it and then drops the
         * program from the map.
         */
        public void terminateInSWT() {
        	String key = null;
        	// we need the program Key which is stored into the program data
        	try {
        		IFile programData = PLCProgram.getProgramData(destination);
        		Properties properties = PLCProgram.getPropertiesFromProgramData(programData);
        		key = properties.getProperty("key");
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	try {
        	if (RunQual.this.isLocal()) {
                destination.refreshLocal(IResource.DEPTH_INFINITE,
                        new NullProgressMonitor());
        	} else {
                RunQual.this.getGeneratedFiles(selection, filesGenerated, destination, key);
            	RunQual.this.mapKeyPrograms.remove(key);
        	}
        	} catch (Exception e) {
    			CorePlugin.getDefault().getLog().log(
    					new Status(IStatus.ERROR,
    							"fr.zallavel.glips.qualimeter", 0,
    							"", e));
    			new Message(CAPTION, e.toString(), SWT.ICON_ERROR);
        	}
        }
        
        @Override
        public void terminate(IProgressMonitor monitor) {

            class UIOperation implements Runnable {
                final FileGeneratedListener action;
                
                final IProgressMonitor monitor;

                public UIOperation(FileGeneratedListener action,
                        IProgressMonitor monitor) {
                    this.action = action;
                    this.monitor = monitor;
                }

                @Override
                public void run() {
                	action.terminateInSWT();
                }
            }

            UIOperation uio = new UIOperation(this, monitor);
            // This runs inline when already on the UI thread. Otherwise syncExec blocks the caller
            // until the UI work is done.
            if (Display.getCurrent() != null) {

                uio.run();

            } else {
                Display d = Display.getDefault();

                d.syncExec(uio);
            }
        }

        /**
         * Manage the line defining a file generated.
         * 
         * @param line
         *            the line to manage
         * @return <code>true</code> if the line can be ignored,
         *         <code>false</code> else
         */
        protected boolean doFileGenerated(String line) {
            return self.doFileGenerated(filesGenerated, line);
        }
    }

    /* (non-Javadoc)
     * @see fr.zallavel.glips.core.AbstractObjectActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    @Override
    public void run(IAction action) {
        // The selection is captured once here, so a later change of selection does not affect the
        // remote fetch in the listener.
        selection = getStructuredSelection();
        String fileRequiredMesssage = getMissingFilesMessage();
        if ("".equals(fileRequiredMesssage)) {

    		// Only a local run needs the Helper permission check; a remote run always goes ahead.
    		if (!isLocal()|| new Helper().isAllowed(getTool())) {
              	try {
              		// Any failure to resolve the program is ignored and the job is still
              		// scheduled. Only a non-empty key is put in the map.
              		PLCProgram program = EclipseRemoteProcess.getPLCProgram(selection, new NullProgressMonitor());
              		String key = program.getKey();
              		if (key != null && !key.isEmpty()) {
              			mapKeyPrograms.put(key, program);
              		}
              	} catch (Exception e) {
              	}
            
            	QualimeterJob job = new QualimeterJob(getJobName(), this);
            	job.setPriority(Job.LONG);
            	// setUser marks the job as user-initiated, so its progress is shown to the user.
            	job.setUser(true);
            	job.schedule();
    		}
        } else
            MessageDialog.openInformation(null, "Attention",
                    fileRequiredMesssage);
    }

    /**
     * Gets the gqr file to use.
     * 
     * @return The gqr file to use.
     */
    protected IFile getRulesFile() {
        IFile rulesFile = getSelectedFileByExtension(GQR);
        // Only when running remotely with no gqr selected is rules.gqr fetched and rewritten next
        // to the main source file. That file's parent must be a folder or the cast fails. If the
        // fetch fails, the returned handle may point to no file, or be null.
        if (!isLocal() && rulesFile == null) {
        	try {
	    		PLCProgram plcProgram = EclipseRemoteProcess.getPLCProgram(getStructuredSelection(), null);
	    		rulesFile = ((IFolder)getMainSourceFile().getParent()).getFile(REMOTERULESFILE);
	    		if (rulesFile.exists())
	    			rulesFile.delete(true, null);
	            rulesFile.create(plcProgram.getFile(REMOTERULESFILE), true, null);
	            rulesFile.refreshLocal(IResource.DEPTH_ZERO, null);
        	} catch (KeyManagementException exc){
        		exc.printStackTrace();
        	} catch (NoSuchAlgorithmException exc) {
        		exc.printStackTrace();
        	} catch (IOException exc){
        		exc.printStackTrace();
        	} catch (BadProgramCodeException exc){
        		exc.printStackTrace();
        	} catch (ParserConfigurationException exc){
        		exc.printStackTrace();
        	} catch (CoreException exc){
        		exc.printStackTrace();
        	} catch (ProgramdataNotfoundException exc){
        		exc.printStackTrace();
        	} catch (HTTPStatusException exc){
        		exc.printStackTrace();
        	}
        }
        return rulesFile;
    }

    /**
     * Gets the gqre file to use.
     * 
     * @return The gqre file to use.
     */
    protected IFile getResultFile() {
        return getSelectedFileByExtension(GQRE);
    }
       
   /**
     * @return the command line used to run qualimeter action
     */
    protected String getCommandLine() {
    	return new StringBuilder(RULES_FILE_PREFIX).append(COMMANDLINE_SEPARATOR).append(getFilenameForCommandLine(getRulesFile())).toString();
    }

	/**
	 * DOTALL lets '.' also match line breaks. For example, "signature=a:b:'XYZ'" gives XYZ,
	 * because the greedy .+ runs up to the last :' before the closing quote.
	 */
	private static final Pattern signatureExtractor = Pattern.compile(signaturePattern, Pattern.DOTALL);
    
	private boolean doCounters(String line) {
		boolean done = false;
		// Only local runs record signatures. Local runs never take the download branch of
		// getRulesFile, so building the command line here fetches nothing.
		if (isLocal()) {
			Matcher m = signatureExtractor.matcher(line);
			if (m.matches()) {
				String signature = m.group(1);
				String[] item = {getProgramKey(), getTool(), getCommandLine(), signature};
				new Helper().add(item);
			}
		}
		return done;
	}

	/** 
	 * Returns the listener which is notified by the results of qualimeter.
	 * 
	 * @param destination
	 *            the folder in which the generated files have to be placed
	 * @return The listener.
	 */
	public IGlipsStreamListener getFileGeneratedListener(IFolder destination) {
		return new FileGeneratedListener(destination);
	}


	protected String getTool() {
		// For example, "x/qualimeter" gives "qualimeter". With no slash, indexOf returns -1 and
		// the whole name is kept.
		return getCommandName().substring(getCommandName().indexOf("/") + 1);
	}
	
    public abstract String getCommandName();

    /**
     * return the file selected by the user
     * 
     * @return the selected file
     */
    protected abstract IFile getMainSourceFile();

    /**
     * get the name of the job
     * 
     * @return the name of the job
     */
    protected abstract String getJobName();

    /**
     * 
     * @return an empty string if no file is missing in order to run
     *         qualimeter, else a message about the missing files
     */
    public abstract String getMissingFilesMessage();

    /**
     * Return the process
     * 
     * @return the process
     * @throws NoSuchAlgorithmException 
     * @throws KeyManagementException 
     */
    protected abstract Process getProcess(IProgressMonitor monitor)
            throws KeyManagementException, NoSuchAlgorithmException, CoreException, IOException,
            ParserConfigurationException, ProgramdataNotfoundException, HTTPStatusException, BadProgramCodeException;

    /**
     * return the result builder
     * 
     * @param destinationFile
     * 
     * @return the result builder
     */
    public abstract IGlipsStreamListener getQualimeterResultBuilder(
            IFile destinationFile);

    /**
     * 
     * @return true if qualicheck runs locally
     */
    public abstract boolean isLocal();

}
