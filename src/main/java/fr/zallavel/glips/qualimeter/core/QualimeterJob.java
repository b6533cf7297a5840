package fr.zallavel.glips.qualimeter.core;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.core.GlipsActionManager;
import fr.zallavel.glips.pac.Helper;
import fr.zallavel.glips.remote.JobUserFeedback;

import java.io.File;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.ide.IDE;

/**
 * This class is the thread responsible for launching the qualimeter program.
 * 
 *
 */
public class QualimeterJob extends Job {

	private IFile resultFile = null;

	private IProgressMonitor monitor;

	private Exception uiException = null;

	private boolean uiWorkDone;

	private RunQual runqual;

	/**
	 * Computed once at class load. It is forced to false on Mac OS X; elsewhere it is true when
	 * File.compareTo tells "a" from "A".
	 */
	public static final boolean caseSensitive;

	public static final String QUALIMETER_RESULT_FILE_EXTENSION = "gqre";

	/**
	 * a title for dialogs
	 */
	private static final String CAPTION = "error";
	
	private static final boolean DEBUG = false;

	static {
		//An application may be deployed on other platforms where its behaviour will be affected negatively. 
		// However, if you can be 100% certain of the contents of your directories, 
		// you might be able to avoid problems altogether using java.io.File.compareTo(java.io.File).
		caseSensitive = (Platform.OS_MACOSX.equals(Platform.getOS())) ? false : (new File(
				"a").compareTo(new File("A")) != 0); // $NON-NLS-2$

	}

	public QualimeterJob(String name, RunQual qual) {
		super(name);
		runqual = qual;
	}

	/**
	 * @precondition active dialog is shown, 
	 * 			thread is waiting 
	 * @postcondition delete if result file chosen by user already exists 
	 * 			resultFile is IFile
	 */
	private void getResultFile(final boolean uiEnabled)
			throws InterruptedException {

		// Reset on each call. The UI runnable sets uiWorkDone in its finally block, so the wait
		// loop below always ends, even on an exception.
		uiException = null;
		uiWorkDone = false;
		// A preset result file skips the dialog and the deletion of existing files.
		resultFile = runqual.getResultFile();

		if (resultFile == null) {
			// The dialog must run on the display thread while this job thread polls uiWorkDone.
			// Calling this method from the UI thread would block forever, because the runnable
			// could never run.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						// reads a file name from a user
						// by default the file name is the file name of
						// the selection
						String filePath = runqual.getMainSourceFile()
								.getProjectRelativePath().removeFileExtension()
								.addFileExtension(
										QUALIMETER_RESULT_FILE_EXTENSION)
								.toString();
						// The default name replaces the extension of the main source file. For
						// example, dir/prog.x becomes dir/prog.gqre in the same project.
						IFile ifile = runqual.getMainSourceFile().getProject()
								.getFile(new Path(filePath));

						// if the user interface isn't enabled (build
						// applications for instance), the methods creates an
						// IFile from the default file name

						if (uiEnabled) {
							final IFile originalifile = ifile;
							ifile = null;

							// If the user declines to save dirty editors, ifile stays null and the
							// job is cancelled.
							if (PlatformUI.getWorkbench().saveAllEditors(true)) {

								int res;

								// the files document matching the
								// selection file
								// must not be currently open in an
								// editor
								// if that's the case, its save action
								// will be called before open the dialog
								SaveAsDialog sfd = new SaveAsDialog(new Shell());
								sfd.setOriginalFile(originalifile);

								res = sfd.open();

								// open returns the inherited Window.OK or Window.CANCEL.
								if (res != MessageDialog.CANCEL) {
									// The result file is the selected
									// file
									IPath results = sfd.getResult();
									// The dialog result is a workspace-relative path, so it is
									// resolved from the workspace root.
									ifile = runqual.getRulesFile().getWorkspace().getRoot().getFile(results);
								}
							}
						}

						if (ifile != null) {

							// The result must sit in a folder, not at the project root. A project
							// parent fails this cast, the exception is kept in uiException, and
							// the job is cancelled.
							if (caseSensitive == false) { // resources are
															// case-insensitive

								IFolder resultFolder = (IFolder) ifile
										.getParent();

								// OSX can't handle a file internally named
								// .../folder/RESULTS.html and
								// output from a process to
								// .../folder/results.html, means updates the
								// UI without refereshing
								IResource[] files = resultFolder.members();
								// Every sibling whose name matches ignoring case is deleted, not
								// only the exact name.
								for (IResource iFile2 : files) {
									if (iFile2.getName().equalsIgnoreCase(
											ifile.getName())) {
										iFile2.delete(true, monitor);
									}
								}

							} else {
								if (ifile.exists()) {
									ifile.delete(true, monitor);
								}
							}
							resultFile = ifile;
						}
					} catch (Exception e) {

						uiException = e;
						resultFile = null;
					} finally {

						uiWorkDone = true;

						// A null resultFile cancels the monitor, so run skips every later step.
						if (resultFile == null) {
							monitor.done();
							monitor.setCanceled(true);
						}
					}
				}
			});
			// Polls every 100 ms. An interrupt during the sleep is logged and reported by run.
			while (!uiWorkDone) {
				Thread.sleep(100);
			}
		}
	}

	/**
	 * @precondition MainSourceFile not null 
	 * @postcondition open an editor to show the results
	 */
	private void openResultFile() {

			// Without a target part no editor is opened.
			if (runqual.getTargetPart() != null) {
			Display.getDefault().asyncExec(new Runnable() {

				
				public void run() {
					try {
						IWorkbenchPage page = runqual.getTargetPart().getSite()
								.getPage();

						// if an editor associated to the result file
						// exists, it is closed

						IEditorReference[] references = page
								.getEditorReferences();

						// Editors that are not restored or not file-based throw here and are
						// skipped. Only an editor already showing the result file is closed,
						// without saving, so that the reopened editor shows the new content.
						for (int i = 0; i < references.length; i++) {
							try {
								IEditorPart part = references[i]
										.getEditor(false);
								IEditorInput input = part.getEditorInput();

								IFileEditorInput fileInput = (IFileEditorInput) input;

								if (fileInput.getFile().equals(resultFile)) {
									page.closeEditor(part, false);
								}
							} catch (Exception e) {
							}
						}

						// opens the result file into it's dedicated editor

						IDE.openEditor(page, resultFile);

					} catch (PartInitException e) {
						e.printStackTrace();
					}

				}
			});

		}

	}

	
	protected IStatus run(IProgressMonitor monitor) {

		try {

			this.monitor = monitor;
			Process process = null;
			
			// Each step checks cancellation, because getResultFile cancels the monitor when no
			// result file is chosen.
			if (!monitor.isCanceled()) {
				getResultFile(true);
				if (uiException != null) {
					CorePlugin.getDefault().getLog().log(
							new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
									0 /* ignorable internal code */, "", uiException));
					JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
							.getShell(), this, CAPTION, uiException.getLocalizedMessage());
				}
			}
			
			if (!monitor.isCanceled()) {
				
				process = runqual.getProcess(monitor);
				
				// Only local runs are recorded through Helper, as program key, tool and command
				// line.
				if(runqual.isLocal()){
				
					String[] item = new String[] {runqual.getProgramKey(), runqual.getTool(), runqual.getCommandLine()};
					Helper helper = new Helper();
					helper.add(item);
				}				
			}
			
			String sourcesFolderPath="";
			if (!monitor.isCanceled()) {
				
				//Create a new GlipsActionManager
				GlipsActionManager gam = new GlipsActionManager(sourcesFolderPath,
						process.getInputStream(), process.getOutputStream(),
						process.getErrorStream(), null, null,
						monitor);
				
				//Add the listeners to the ActionManager
				gam.addListener(runqual.getQualimeterResultBuilder(resultFile));
				gam.addListener(runqual.getFileGeneratedListener((IFolder) resultFile
						.getParent()));
				
				// The listeners are registered before run so that they receive what the manager
				// produces from the process streams.
				gam.run();
			}

			if (!monitor.isCanceled()) {
			openResultFile();
			}

		} catch (InterruptedException e) {
			// Every handled exception is logged under the plugin id and then shown in a dialog on
			// the target part's shell.
			CorePlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
							0 /* ignorable internal code */, "", e));
			JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
					.getShell(), this, CAPTION, e.getLocalizedMessage());

		} catch (KeyManagementException e) {
			CorePlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
							0 /* ignorable internal code */, "", e));
			JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
					.getShell(), this, CAPTION, e.getLocalizedMessage());
		} catch (NoSuchAlgorithmException e) {
			CorePlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
							0 /* ignorable internal code */, "", e));
			JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
					.getShell(), this, CAPTION, e.getLocalizedMessage());

		} catch (NoRouteToHostException e) {
			CorePlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
							0 /* ignorable internal code */, "", e));
			JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
					.getShell(), this, CAPTION, e.getLocalizedMessage());

		} catch (UnknownHostException e) {
			CorePlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
							0 /* ignorable internal code */, "", e));
			JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
					.getShell(), this, CAPTION, e.getLocalizedMessage());
		} catch (IOException e) {
			CorePlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
							0 /* ignorable internal code */, "", e));
			JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
					.getShell(), this, CAPTION, e.getLocalizedMessage());
		} catch (ParserConfigurationException e) {
			CorePlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
							0 /* ignorable internal code */, "", e));
			JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
					.getShell(), this, CAPTION, e.getLocalizedMessage());
		} catch (ProgramdataNotfoundException e) {
			CorePlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
							0 /* ignorable internal code */, "", e));
			JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
					.getShell(), this, CAPTION, e.getLocalizedMessage());
		} catch (HTTPStatusException e) {
			CorePlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
							0 /* ignorable internal code */, "", e));
			JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
					.getShell(), this, CAPTION, e.getLocalizedMessage());
		} catch (BadProgramCodeException e) {
			CorePlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
							0 /* ignorable internal code */, "", e));
			JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
					.getShell(), this, CAPTION, e.getLocalizedMessage());

		} catch (CoreException e) {
			CorePlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, "fr.zallavel.glips.qualimeter",
							0 /* ignorable internal code */, "", e));
			JobUserFeedback.showUserFeedback(runqual.getTargetPart().getSite()
					.getShell(), this, CAPTION, e.getLocalizedMessage());
		}

		monitor.done();

		// OK is returned even after a failure or a cancellation. Errors reach the user only
		// through the log and the dialog above.
		return Status.OK_STATUS;

	}
}
