package fr.zallavel.glips.core;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.ProgressMonitorPart;

/**
 * This action saves a launch configuration and then runs it inside a progress dialog, using this
 * object as the runnable.
 */
public abstract class AbstractLaunchAction extends AbstractObjectActionDelegate implements IRunnableWithProgress
{
   /** The process launch configuration for external program execution */
   protected ILaunchConfiguration config;

   /** User feedback of the process progression on the progress monitor */
   public static ProgressMonitorPart monitor;

    protected ISelection selection;

    protected abstract String getLaunchConfigurationName();

    /**
    * Action to be run.
    * 
    * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
    */
    public abstract void run(final IAction action);

   public void selectionChanged(IAction action, ISelection selection)
   {
    super.selectionChanged(action, selection);
    // The stored value is the superclass's structuredSelection, not the raw selection argument.
    this.selection = structuredSelection;
   }

   protected void launch(String parameters,
                         String command,
                         String fileToOpen,
                         IContainer destinationFile)
   {
      try
      {
         // Creation of the launch configuration for the process to run- A launch
         // configuration describes how to launch a program: its location, arguments,
         // any of which may be specified as Strings containing variables.
         ILaunchManager manager = DebugPlugin.getDefault()
                                             .getLaunchManager();
         // The subclass name is used as a launch configuration type identifier.
         ILaunchConfigurationType type = manager.getLaunchConfigurationType(getLaunchConfigurationName());

         String configName = null; // Default naming used
         ILaunchConfigurationWorkingCopy wc = type.newInstance(null,
                 configName);
         wc.setAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY",
                         destinationFile.getLocation().toOSString());
         // The log is GLIPS.log at the project root, stored as a workspace path such as
         // "/proj/GLIPS.log".
         wc.setAttribute("org.eclipse.ui.externaltools.ATTR_LOG_FILE",
        		 	destinationFile.getProject().getFile("GLIPS.log").getFullPath().toString());
         wc.setAttribute("org.eclipse.ui.externaltools.ATTR_PARAMETERS", parameters);
         wc.setAttribute("org.eclipse.ui.externaltools.ATTR_COMMAND", command);
         wc.setAttribute("org.eclipse.ui.externaltools.ATTR_FILE_TO_OPEN", fileToOpen);
         // Every call saves a new configuration, and run(IProgressMonitor) launches that one.
         config = wc.doSave();

         ProgressMonitorDialog p = new ProgressMonitorDialog(targetPart.getSite()
                                                                       .getShell());
         // With fork set to true, run(IProgressMonitor) executes off the UI thread; with
         // cancelable set to true, the dialog offers Cancel to that monitor.
         p.run(true,
               true,
               this);
      }
      catch (CoreException e)
      {
         // Failures are only printed, so launch always returns normally to the caller.
         e.printStackTrace();
      }
      catch (InvocationTargetException e)
      {
         e.printStackTrace();
      }
      catch (InterruptedException e)
      {
         e.printStackTrace();
      }
   }//protected void launch()

   /**
    * Launch the configuration
    * 
    * @param monitor
    *           the progress monitor
    * @exception InvocationTargetException
    *               thrown if an internal error occurs during execution of this
    *               operation
    * @exception InterruptedException
    *               thrown if the operation is canceled
    */
   public void run(IProgressMonitor monitor) throws InvocationTargetException,
                                                    InterruptedException
   {
      try
      {
         // The configuration is launched in "run" mode with the dialog's monitor; a CoreException
         // is printed so that the dialog still closes normally.
         config.launch("run",
                       monitor);
      }
      catch (CoreException e)
      {
         e.printStackTrace();
      }
   }//public void run()
   
   @Override
   public boolean isLocal()
   {
       return true;
   }
}
