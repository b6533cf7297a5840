/*
 * Runs qualimeter through an Eclipse launch configuration, either locally or remotely, reports a
 * failed run in a dialog and then refreshes the folder of the result file. run(String, String,
 * String, IFile) resets the per-run state, picks a launch type, saves a configuration into the
 * inherited config field and hands this object to a ProgressMonitorDialog, which calls
 * run(IProgressMonitor). That method launches the configuration, and process and message are
 * filled through setProcess and setMessage. If a process exists, its streams are fed to a
 * GlipsActionManager with the subclass's result builder, and done is set. Subclasses supply the
 * launch type names, the plugin and the result builder.
 */
package fr.zallavel.glips.qualimeter.core;

import fr.zallavel.glips.core.AbstractLaunchAction;
import fr.zallavel.glips.core.GlipsActionManager;
import fr.zallavel.glips.core.IGlipsStreamListener;
import fr.zallavel.glips.core.IProcessListener;
import fr.zallavel.glips.core.ProcessListener;
import fr.zallavel.glips.remote.AbstractRemoteLaunchConfigurationDelegate;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * This is an abstract class for an action that runs qualimeter on a set of
 * files.
 * 
 */
@SuppressWarnings("restriction")
public abstract class QualimeterLaunchAction extends AbstractLaunchAction
        implements IRunnableWithProgress, IProcessListener {

    /**
     * The process managed by qualimeter.
     */
    protected Process process;

    /**
     * the error message
     */
    protected String message;

    /**
     * is it done
     */
    protected boolean done;

    /**
     * The gqr file.
     */
    protected IFile rulesFile;

    /**
     * The gqre file.
     */
    protected IFile resultFile;

    /**
     * The active part.
     */
    protected IWorkbenchPart activePart;

    /**
     * Performs the action.
     * 
     * @param remoteParameters
     *            Parameters for a remote run.
     * @param workingDirectory
     *            the working directory
     * @param localParameters
     *            Parameters for a local run.
     * @throws IOException
     *             in case of problem
     */
    public void run(String localParameters, String remoteParameters,
            String workingDirectory, IFile remoteFile) throws IOException {

        try {

            // Must come first: a done flag still true from an earlier run would hide a failure,
            // and the length check on message further down needs it to be non-null.
            startNewAction();

            ILaunchConfigurationType localtype = DebugPlugin
                    .getDefault()
                    .getLaunchManager()
                    .getLaunchConfigurationType(
                            getLocalLaunchConfigurationTypeName());

            ILaunchConfigurationType remotetype = DebugPlugin
                    .getDefault()
                    .getLaunchManager()
                    .getLaunchConfigurationType(
                            getRemoteLaunchConfigurationTypeName());
            // The user is asked only when both launch types exist and no remoteFile is given.
            // Every other case clears localtype, so with remoteFile null and only the local type
            // installed, both types end up null and "feature not installed" is reported.
            if (localtype != null && remotetype != null && remoteFile == null) {
                MessageBox messageBox = new MessageBox(getPlugin().getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                messageBox.setMessage("local?");
                messageBox.setText("local/remote");
                int reply = messageBox.open();
                if (reply == SWT.YES) {
                    remotetype = null; // run locally
                } else {
                    localtype = null; // run remotely
                }
            } else {
                localtype = null;
            }

            if (localtype != null) {
                // The attributes below use the external tools keys, so the local type is expected
                // to read its working directory, arguments and process listener from them.
                ILaunchConfigurationWorkingCopy wc = localtype.newInstance(
                        null, null);
                String workingDir = workingDirectory;

                String parameters = localParameters;

                wc.setAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY",
                        workingDir);
                wc.setAttribute("org.eclipse.ui.externaltools.ATTR_PARAMETERS",
                        parameters);
                // Registers this action as the default process listener and also stores the
                // returned value in the configuration; run(IProgressMonitor) clears it again after
                // the launch.
                wc.setAttribute("org.eclipse.ui.externaltools.ATTR_PROCESS_LISTENER",
                        ProcessListener.setDefault(this));

                // The saved configuration goes into the inherited config field, which
                // run(IProgressMonitor) launches.
                config = wc.doSave();
                ProgressMonitorDialog p = new ProgressMonitorDialog(Display
                        .getCurrent().getActiveShell());
                // Forked and cancelable: run(IProgressMonitor) runs off the UI thread while the
                // dialog shows progress.
                p.run(true, true, this);

            } else if (remotetype != null) {

                // Created before the configuration because setWindow stores this dialog in it.
                ProgressMonitorDialog p = new ProgressMonitorDialog(Display
                        .getCurrent().getActiveShell());

                ILaunchConfigurationWorkingCopy wc = remotetype.newInstance(
                        null, null);

                AbstractRemoteLaunchConfigurationDelegate.setCommandLine(wc,
                        remoteParameters);
                AbstractRemoteLaunchConfigurationDelegate.setSelection(wc,
                        structuredSelection);
                AbstractRemoteLaunchConfigurationDelegate
                        .setDeferredRunLogFile(wc, remoteFile);
                AbstractRemoteLaunchConfigurationDelegate.setURL(wc,
                        structuredSelection);
                AbstractRemoteLaunchConfigurationDelegate.setWindow(wc, p);

                AbstractRemoteLaunchConfigurationDelegate.setProcessListener(
                        wc, this);

                config = wc.doSave();
                p.run(true, true, this);
            } else {
                message = "feature not installed";
            }
            // done is set only once a process was obtained and fully read, so any other outcome
            // ends here; an empty message falls back to a generic text.
            if (!done) {
                if (message.length() == 0)
                    message = "Cannot run program";

                MessageBox messageBox = new MessageBox(getPlugin().getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_ERROR | SWT.OK);
                messageBox.setMessage(message);
                messageBox.setText("run problem");

                messageBox.open();

            }
            // Runs even after a failure, so partial output becomes visible in the workspace;
            // resultFile must be set by the subclass before run is called.
            resultFile.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (CoreException e) {
            // Launch and dialog errors are only printed, and the refresh above is skipped.
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param local
     *            is it local
     * @param file
     *            the file to test
     * @return the quoted location of the file for a local run, else its name
     */
    protected String getFilename(boolean local, IFile file) {
        String filename = null;
        if (local) {
            // A local run gets the quoted absolute OS path so spaces survive on the command line,
            // e.g. "/w/p/a b.gqr" in quotes; a remote run gets only the bare file name.
            filename = "\"" + file.getLocation().toOSString() + "\"";
        } else {
            filename = file.getName();
        }
        return filename;
    }

    /**
     * Returns the parameters to pass to qualimeter.
     * 
     * @return The parameters.
     */
    protected String getParameters(boolean local, IFile rulesFile,
            IFile sourceFile) {
        // Example: a remote run with rules.gqr and main.st gives "--rules rules.gqr main.st".
        String parameters = "--rules " + getFilename(local, rulesFile);
        parameters += " " + getFilename(local, sourceFile);
        return parameters;
    }

    /**
     * This method initializes the attributes which have to be modified before a
     * new action is started.
     */
    private void startNewAction() {
        process = null;
        message = "";
        done = false;
    }

    public abstract void run(IAction action);

    protected String getLaunchConfigurationName() {
        return "rununityqual";
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        try {
            // runs the process
            config.launch("run", monitor);

            // Clears the default listener once launch returns, so later launches do not call back
            // into this action.
            ProcessListener.setDefault(null);

            // A null process means the launch produced nothing; done stays false and the caller
            // shows message.
            if (process != null) {

                // gets the object which will manage the process to which
                // qualimeter was launched
                GlipsActionManager manager = new GlipsActionManager("", process.getInputStream(), process.getOutputStream(), process.getErrorStream(), null, null, monitor);

                // The subclass's builder receives the process output through the manager.
                IGlipsStreamListener resultBuilder = getResultBuilder();
                manager.addListener(resultBuilder);

                manager.run();
                // Reached only when manager.run returns normally.
                done = true;
            }
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }

    public IFile getResultFile() {
        return resultFile;
    }

    public IFile getRulesFile() {
        return rulesFile;
    }

    public void openResultFile() {

        // Deferred to the display thread because it may be called from the forked worker, and
        // workbench editors may only be touched on that thread.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
			public void run() {
                try {
                    IWorkbenchPage workbenchPage = activePart.getSite()
                            .getPage();
                    IEditorReference[] editors = workbenchPage
                            .getEditorReferences();
                    // Closes every open editor on resultFile without saving so the file is
                    // reopened with fresh content. Editors that are not restored or have no file
                    // input throw here and are skipped by the empty catch.
                    for (int index = 0; index < editors.length; index++) {
                        try {
                            IEditorPart editorPart = editors[index]
                                    .getEditor(false);
                            IEditorInput editorInput = editorPart
                                    .getEditorInput();
                            IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;
                            if (fileEditorInput.getFile().equals(resultFile)) {
                                workbenchPage.closeEditor(editorPart, false);
                            }
                        } catch (Exception e) {
                        }
                    }

                    // Opens resultFile in the page of the part last given to setActivePart.
                    IDE.openEditor(workbenchPage, resultFile);

                } catch (PartInitException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        super.setActivePart(action, targetPart);
        // Kept so that openResultFile can find the workbench page.
        activePart = targetPart;
    }

    /**
     * Looked up by name in the launch manager; if it is not found, the local run is treated as not
     * installed.
     */
    protected abstract String getLocalLaunchConfigurationTypeName();

    protected abstract String getRemoteLaunchConfigurationTypeName();

    protected abstract AbstractUIPlugin getPlugin();

    protected abstract IGlipsStreamListener getResultBuilder();

}
