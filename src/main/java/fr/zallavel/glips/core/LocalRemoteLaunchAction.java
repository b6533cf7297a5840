package fr.zallavel.glips.core;

import fr.zallavel.glips.remote.AbstractRemoteLaunchConfigurationDelegate;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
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
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Manages launching an external tool or a remote application.
 * Provides a run method controlling dynamic construction of a remote launch configuration
 * or a local one. It runs this launch, gets its process and feeds its streams to the result builders;
 * openResultFile closes any editor already showing the result file and opens it again.
 * Any problem during the processing is reported through a message box.
 * Abstract protected methods getLocalLaunchConfigurationTypeName, getRemoteLaunchConfigurationTypeName, getResultFile, getPlugin
 * have to be defined.
 *
 */
public abstract class LocalRemoteLaunchAction extends AbstractLaunchAction implements IRunnableWithProgress,IProcessListener{
    /**
     * The execution process.
     */
    protected Process process;
    /**
     * The message set by a process listener.
     */
    protected String message;
    /**
     * Indicates when the launched process has finished. Otherwise the message has to be displayed.
     */
    protected boolean done;
    /**
     * Must be set before run is called, because run refreshes it at the end on every path that
     * does not throw.
     */
    protected IContainer container;

    /**
     * Performs the launching job: constructs a launch configuration, runs it and reports problems.
     */
    public void run(String command, String projectLibPathOptions) throws IOException {
        try {
            // Clears process, message and done so that the outcome check below reflects only this
            // run.
            startNewAction();
            ILaunchConfigurationType localtype = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(
                    getLocalLaunchConfigurationTypeName());
            ILaunchConfigurationType remotetype = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(
                    getRemoteLaunchConfigurationTypeName());
            // When both types are registered, the user picks one. Answering yes keeps the local
            // type, and any other answer keeps the remote one.
            if ((localtype != null) && (remotetype != null)) {
                MessageBox m = new MessageBox(this.getPlugin().getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.YES
                        | SWT.NO | SWT.ICON_QUESTION);
                m.setMessage("local?");
                m.setText("local/remote");
                int r = m.open();
                if (r == SWT.YES) {
                    remotetype = null;
                } else localtype = null;
            }
            if (localtype != null) {
                {
                    ILaunchConfigurationWorkingCopy wc = localtype.newInstance(null, null); //create a dynamic launch configuration
                    wc.setAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY", projectLibPathOptions); //$NON-NLS-1$
                    wc.setAttribute("org.eclipse.ui.externaltools.ATTR_PARAMETERS", command); //$NON-NLS-1$
                    // The listener is published through the static ProcessListener slot, and the
                    // attribute value itself is only the marker "1". The slot is cleared again
                    // right after the launch in run(IProgressMonitor).
                    wc.setAttribute("org.eclipse.ui.externaltools.ATTR_PROCESS_LISTENER", ProcessListener.setDefault(this));
                    // config must be saved before the dialog runs, because run(IProgressMonitor)
                    // launches whatever config holds.
                    config = wc.doSave();
                    // Display.getCurrent() is only non-null on the UI thread, so this method must
                    // be called from it.
                    ProgressMonitorDialog p = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
                    // Forked and cancelable; runs run(IProgressMonitor) on this object and returns
                    // when it ends.
                    p.run(true, true, this); //the method launch is built in LocalRemoteLaunchAction
                }
            } else if (remotetype != null) { //if the feature is installed, performs dynamic modification of the launch configuration
                ProgressMonitorDialog p = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
                ILaunchConfigurationWorkingCopy wc = remotetype.newInstance(null, null);
                AbstractRemoteLaunchConfigurationDelegate.setSelection(wc, this.structuredSelection);
                AbstractRemoteLaunchConfigurationDelegate.setURL(wc, this.structuredSelection);
                AbstractRemoteLaunchConfigurationDelegate.setProcessListener(wc, this);
                // The dialog is created before the configuration so that it can be stored in it.
                AbstractRemoteLaunchConfigurationDelegate.setWindow(wc, p);
                config = wc.doSave(); //modify the launch config
                p.run(true, true, this); //the method launch is built in LocalRemoteLaunchAction
            } else {
                // Nothing is launched, so done stays false and this message is shown below.
                message = "feature not installed"; //there is no launch config type defined
            }
            // done is set only when a process was obtained and its streams were handled, so every
            // other path shows the error box.
            if (!done) { //if no message has been set, create one
                // An empty message means no listener reported a reason.
                if (message.length() == 0) {
                    message = "Cannot run program";
                }
                MessageBox m = new MessageBox(this.getPlugin().getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OK
                        | SWT.ICON_ERROR);
                m.setMessage(message);
                m.setText("run problem");
                m.open();
            }
            //at the end all the project views are refreshed
            container.refreshLocal(IResource.DEPTH_INFINITE, null);
        } catch (CoreException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * initializes the attributes of the instance to prepare the running of a new action
     */
    private void startNewAction() {
        process = null;
        message = "";
        done = false;
    }

    /**
     * Runs the action on a selection.
     */
    @Override
    public abstract void run(IAction action);

    /**
     * Launch configuration name.
     */
    @Override
    protected String getLaunchConfigurationName() {
        return "rununityqual"; //$NON-NLS-1$
    }

    /**
     * Sets the execution process global instance variable
     *
     */
    @Override
    public void setProcess(Process p) {
        process = p;
    }

    /**
     * Sets the message global instance variable
     */
    @Override
    public void setMessage(String m) {
        message = m;
    }

    /**
     * Executes the launching of the program.
     */
    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        //Runs the stored launch configuration; the process is handed back through setProcess
        try {
            config.launch("run", monitor); //$NON-NLS-1$
            // Cleared right after the launch so that a later launch does not find this action
            // through the static slot.
            ProcessListener.setDefault(null);
            // process stays null unless the launch called setProcess; then done stays false and
            // run reports an error.
            if (process != null) {
                GlipsActionManager pm = new GlipsActionManager("", process.getInputStream(),
                        process.getOutputStream(), process.getErrorStream(), null, null, monitor);
                IGlipsStreamListener[] glsarray = this.getResultBuilders();
                // A null array means the streams are handled with no listeners attached.
                if (glsarray != null) {
                    for (int i = 0; i < glsarray.length; i++) {
                        pm.addListener(glsarray[i]);
                    }
                }
                pm.run();
                // Set only after pm.run returns normally.
                done = true;
            }
        } catch (CoreException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Closes any editor showing the result file and opens it again.
     *
     */
    public void openResultFile() {
        if (getResultFile() != null) {
            // The editor work is posted to the UI thread, so this method returns before the editor
            // is reopened.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    try {
                        IWorkbenchPage workbenchPage = targetPart.getSite().getPage();
                        IEditorReference[] editorReferences = workbenchPage.getEditorReferences();
                        for (int i = 0; i < editorReferences.length; i++) {
                            //editors that are not restored or not file based are skipped
                            try {
                                IEditorPart editorPart = editorReferences[i].getEditor(false); //don't restore the editor if it is not already
                                IEditorInput editorInput = editorPart.getEditorInput();
                                IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;
                                if (fileEditorInput.getFile().equals(getResultFile())) {
                                    // Unsaved edits to the result file are discarded, so the
                                    // reopened editor shows what was just written.
                                    workbenchPage.closeEditor(editorPart, false); //close without saving
                                }
                            } catch (Exception e1) {
                            }
                        }
                        //open the new editor corresponding to the file resulting of the processing
                        IDE.openEditor(workbenchPage, LocalRemoteLaunchAction.this.getResultFile());
                    } catch (PartInitException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Editor to open.
     */
    protected abstract IFile getResultFile();

    /**
     * Local Launch configuration type name.
     */
    protected abstract String getLocalLaunchConfigurationTypeName();

    /**
     * Remote Launch configuration type name.
     */
    protected abstract String getRemoteLaunchConfigurationTypeName();

    /**
     * Returns the plugin used to get the workbench in order to find a message window.
     */
    protected abstract AbstractUIPlugin getPlugin();
}
