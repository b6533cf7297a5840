package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.core.HtmlDocumentWriter;
import fr.zallavel.glips.core.XmlDocumentWriter;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;

/**
 * Recovery manager in charge of autosaves in rule document file.
 *<br> This manager will create a recovery file with all modifications from the original rule editor file
 *
 */
public class RulesDocumentRecoveryManager {
	
	/**
	 * the editing editor rule file
	 */
	private IFile ruleFile;
	
	/**
	 * the editing editor rule document
	 */
	private RulesDocument rulesDocument;
	
	/**
	 * the editing editor document
	 */
	private Document document;
	
	/**
	 * the current temporary file for recovery
	 */
	private IFile recoveryFile;
	
	/**
	 * the thread for the recovery file
	 */
	private Thread updateRecoveryFileThread;
	
	/**
	 * whether the autosave thread keeps running
	 */
	private boolean updateRecoveryfile = false;
	
	/**
	 * if there's modified but not saved on the rule editor
	 */
	private boolean dirty = false;
	
	/**
	 * the maximum number of recovery files
	 * TODO : add to user preferencies
	 */
	private final static int MAX_NUMBER_OF_RECOVERY_FILES = 5;
	
	/**
	 * autosave every XX ms
	 */
	private final static int SAVE_CHANGES_DELAY = 2 * 60 * 1000;
	
	/**
	 * the constructor
	 * @param rulesDocument the editor document
	 * @param document the document
	 * @param ruleFile the editing editor rule file
	 */
	public RulesDocumentRecoveryManager(RulesDocument rulesDocument, Document document, IFile ruleFile) {
		this.ruleFile = ruleFile;
		this.rulesDocument = rulesDocument;
		this.document = document;
	}
	
	/**
	 * starts the autosave
	 */
	public void start() {
		// Each call starts a new autosave thread.
		startUpdatingRecoveryFile();
	}
	
	/**
	 * stops the autosave thread
	 */
	public void dispose() {
		// Only clears the flag. The thread sees it after its current sleep ends and, if dirty,
		// still writes one more recovery file first.
		updateRecoveryfile = false;
		updateRecoveryFileThread = null;
	}
	
	/**
	 * sets whether the rule editor has unsaved modifications
	 * @param dirty true if there are unsaved modifications
	 */
	public void setDirty(boolean dirty) {
		// Set from the editor and read by the autosave thread.
		this.dirty = dirty;
	}
	
	/**
	 * create new recovery file for current rule
	 */
	private void createRecoveryFile() {
		
		// One recovery file per session; later saves go through renameRecoveryFile.
		if(recoveryFile != null) {
			return;
		}
			
		// get the application dir of current rule
		final IProject iProject=ruleFile.getProject();
		// The recovery folder is the project folder with the same name as the rule file's parent,
		// which is that parent only when it sits directly under the project.
		final String appDirName=ruleFile.getParent().getName();
		final IFolder appDirectory=iProject.getFolder(appDirName);
		
		try {
			final InputStream inputStream = ruleFile.getContents();
			// The recovery file is seeded with the last saved content of the rule file.
			recoveryFile = appDirectory.getFile(getNewRecoveryFileName());
			recoveryFile.create(inputStream, true, null);
		} catch (Exception e) {
			PluginLog.logError("Exception while creating recovery file. Reason:"
					, e);
		}
	}
	
	/**
	 * rename old recovery file
	 */
	private void renameRecoveryFile() {
		if(recoveryFile == null) return;
		
		IFile tmpFile = recoveryFile;
		
		// get the application dir of current rule
		final IProject iProject=ruleFile.getProject();
		final String appDirName=ruleFile.getParent().getName();
		final IFolder appDirectory=iProject.getFolder(appDirName);
		
		try {
			final InputStream inputStream = tmpFile.getContents();
			// The content is copied into a new file with a fresh timestamp and the old file is
			// deleted, so the name always shows the last autosave time.
			recoveryFile = appDirectory.getFile(getNewRecoveryFileName());
			recoveryFile.create(inputStream, true, null);
			
			// delete old recovery file
			tmpFile.delete(true, null);
		} catch (Exception e) {
			PluginLog.logError("Exception while renaming recovery file. Reason:"
					, e);
		}
	}
	
	/**
	 * get New RecoveryFile
	 * @return recovery file name
	 */
	private String getNewRecoveryFileName() {
		// Gives <name>_autosave_yyyy-MM-dd-HH-mm-ss.<ext>; for example, rules.gqr gives
		// rules.gqr_autosave_<timestamp>.gqr. The zero-padded timestamp sorts by time as text,
		// which removeOldRecoveryFiles relies on.
		SimpleDateFormat recoveryFileDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Date recoveryFileDate = new Date();
		String recoveryFileName = ruleFile.getName() 
								+ "_autosave_"
								+ recoveryFileDateFormat.format(recoveryFileDate)
								+ "."
								+ ruleFile.getFileExtension();
		
		return recoveryFileName;
	}
	
	/**
	 * delete old reccovery files
	 * <br> this method don't delete all recovery file of current rule to have the possibility to restore the last xx saves
	 */
	private void removeOldRecoveryFiles() {
		SortedSet<String> recoveryFiles = new TreeSet<String>();
		
		// get the application dir of current rule
		final IProject iProject=ruleFile.getProject();
		final String appDirName=ruleFile.getParent().getName();
		final IFolder appDirectory=iProject.getFolder(appDirName);
		
		String ruleFileName = ruleFile.getName();
		String ruleFileExtention = ruleFile.getFileExtension();
		// Must mirror getNewRecoveryFileName. Pattern.quote keeps dots literal, and a null
		// extension becomes "null" here just as it does in the generated name.
		Pattern recoveryFilePattern = Pattern.compile("^" 
				+ Pattern.quote(ruleFileName)
				+ "_autosave_"
				+ "\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}" // date  xxxx-xx-xx-xx-xx-xx
				+ "\\." + Pattern.quote(String.valueOf(ruleFileExtention)) 
				+ "$"); 
		
		try {
			IResource[] folderMembers = appDirectory.members(true);
			for (IResource member : folderMembers) {
				Matcher matcher = recoveryFilePattern.matcher(member.getName());
				boolean matchPattern = matcher.matches();
				if(matchPattern) {
					recoveryFiles.add(member.getName());
				}
			}
			
			// number of recovery files to remove (if > 5)
			int numberOfFilesToRemove = recoveryFiles.size() - (MAX_NUMBER_OF_RECOVERY_FILES -1); // -1, cause a new file will be added after
			// and removing old ones
			Iterator<String> recoveryFilesIterator = recoveryFiles.iterator();
			// The TreeSet sorts names ascending, which is oldest first, so the oldest are removed.
			// With 6 files, 6 - 4 = 2 are deleted, leaving 4 plus the new one for 5; a count of
			// zero or less deletes nothing.
			String fileName = "";
			while(recoveryFilesIterator.hasNext() && numberOfFilesToRemove > 0) {
				try {
					fileName = recoveryFilesIterator.next();
					// get file
					IFile fileToDelete = appDirectory.getFile(fileName);
					// A failed delete is logged and still counted, so it is not retried in this
					// pass.
					fileToDelete.delete(true, null);
					
				} catch (Exception e) {
					PluginLog.logError("Exception while deleting '" + fileName + "' recovery file. Reason:"
							, e);
				}
				numberOfFilesToRemove--;
			}
		} catch (Exception e) {
			PluginLog.logError("Exception while removing old recovery files. Reason:"
					, e);
		}
	}
	
	/**
	 * save Changes to RecoveryFile
	 */
	private void saveChangesToRecoveryFile() {
		
		try {
			if(recoveryFile == null) {
				// Old files are pruned only once per session, before the first recovery file is
				// created.
				removeOldRecoveryFiles();
				createRecoveryFile();
			} else {
				renameRecoveryFile();
			}
			
			// If creation failed, nothing is written and dirty stays set, so the next cycle tries
			// again.
			if (recoveryFile == null) return;
			
			/// write it, on the UI thread so the editor does not change the document meanwhile
			final Exception[] writeError = new Exception[1];
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						if ("gqr".equalsIgnoreCase(recoveryFile.getFileExtension())) {
							rulesDocument.removeEmptyAttributes();
							XmlDocumentWriter.write(recoveryFile, document, null/**=progressMonitor**/);
							recoveryFile.refreshLocal(IFile.DEPTH_ZERO, null);

						} else if ("html".equalsIgnoreCase(recoveryFile.getFileExtension())) {
							rulesDocument.removeEmptyAttributes();
							HtmlDocumentWriter.write(recoveryFile, document, null/**=progressMonitor**/, false);
							recoveryFile.refreshLocal(IFile.DEPTH_ZERO, null);
						}
					} catch (Exception e) {
						writeError[0] = e;
					}
				}
			});
			if (writeError[0] != null) {
				throw writeError[0];
			}
			
			// Cleared only when no exception was thrown, so a failed write is retried on the next
			// cycle.
			dirty = false;
		} catch (Exception e) {
			PluginLog.logError("Exception while saving the Rule's editor to recovery file. Reason:"
					, e);
			}
		
	}
	
	/**
	 * start the thread
	 */
	private void startUpdatingRecoveryFile() {
		updateRecoveryfile = true;
		
		// Wakes every 2 * 60 * 1000 = 120000 ms and saves only when dirty. An interrupt is printed
		// and the loop goes on; only the flag stops it.
		updateRecoveryFileThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(updateRecoveryfile) {
					try {
						Thread.sleep(SAVE_CHANGES_DELAY);
						if(dirty) {
							saveChangesToRecoveryFile();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		updateRecoveryFileThread.start();
	}
}
