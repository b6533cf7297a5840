/*
 * Starts the external GLIPS checker from the attributes written by LaunchAction. It wraps the
 * process in an ActionProcess, registers it with the launch and starts a background refresh of the
 * working folder. It then hands the merged output to an ActionThread, which parses it into problem
 * markers, and waits for that thread to end. The two fields keep the process and thread of the
 * most recent launch.
 */
package fr.zallavel.glips.launcher.glips_glips.actions;

import fr.zallavel.glips.core.ActionProcess;
import fr.zallavel.glips.core.BackgroundResourceRefresher;
import fr.zallavel.glips.core.ExeKey;

import java.io.IOException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IProcess;

public class LaunchConfigurationDelegate implements ILaunchConfigurationDelegate{
	
	/**
    * Le thread qui parse la sortie du process
    */
	private ActionThread thread=null;
	
	/**
    * Le process lance
    */
	private ActionProcess actionProcess=null;
	/**
    * Lance le programme glips.
    *
    * @param configuration la launch configuration.
    * @param mode le mode de lancement
    * @param launch l'interface ILaunch
    * @param monitor la barre de progression
    */
	@Override
	public void launch(ILaunchConfiguration configuration, String mode,ILaunch launch,IProgressMonitor monitor) throws CoreException {
		
		// A launch cancelled before it starts returns without reading the configuration or
		// starting anything.
		if(monitor.isCanceled()) return;
		
		String location=configuration.getAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", "");
		String sourceFile=configuration.getAttribute("org.eclipse.ui.externaltools.ATTR_SOURCE_FILE", "");
		String workingDirectory=configuration.getAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY", "");
		String packagePath = configuration.getAttribute("org.eclipse.ui.externaltools.ATTR_PACKAGE_PATH", "");
		
      IPath selectedPath=new Path(workingDirectory);
      Process p=null;
      try{
      	
      	// The command line is the tool location, the ExeKey value, --no-output, the package path
      	// and the quoted source path. A null environment makes the child inherit this one, and it
      	// runs in the working directory.
      	p=Runtime.getRuntime().exec(location+ExeKey.getExeKey(1,ExeKey.getVersion())+" --no-output "+packagePath+" \""+sourceFile+"\"",
         	null, selectedPath.toFile());
      	actionProcess=new ActionProcess(p);
      }catch(IOException e){
      	e.printStackTrace();
      	// The failure becomes a CoreException, so no process is registered and no parsing thread
      	// is created.
      	throw new CoreException(new Status(IStatus.ERROR, DebugPlugin.getUniqueIdentifier(), 0, "Unable to start " + location, e));
      }
      IProcess process=null;
      
      if(this.actionProcess!=null){
	   	try {
	   		// Registers the process with the launch under a label naming the checked file.
	   		process = DebugPlugin.newProcess(launch, actionProcess,"Vérification syntaxique "+sourceFile);
	   		
	      
	      	IContainer selectedContainer=ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(new Path(workingDirectory));
	      	// Refreshes the working folder while the process runs. A failure here is only printed,
	      	// and output parsing still goes ahead.
	      	BackgroundResourceRefresher refresher=new BackgroundResourceRefresher(configuration,process,selectedContainer);
	      	refresher.startBackgroundRefresh();
	   	} catch(Exception e){
	   		e.printStackTrace();
	   	}
      }
		// Lines the reader's first parser rejects are marked on the source file.
		this.thread=new ActionThread(this.actionProcess,sourceFile,monitor);
		
		try {
			// Blocks until the parser thread stops at end of output, on cancel or after too many
			// errors, so the progress dialog closes only then.
			this.thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
