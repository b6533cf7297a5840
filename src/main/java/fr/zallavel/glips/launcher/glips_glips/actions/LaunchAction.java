/*
 * Runs the GLIPS syntax check on one selected .glips file. The workbench first calls
 * selectionChanged and setActivePart, which store the selection and the part in fields.
 * run(IAction) then picks the file, saves the open editors and calls launch. launch builds and
 * saves a launch configuration of type runglips_glips into the config field. It then runs this
 * object in a progress dialog, whose run(IProgressMonitor) launches that saved configuration in
 * run mode. launch must therefore set config before the dialog calls back.
 */
package fr.zallavel.glips.launcher.glips_glips.actions;

import fr.zallavel.glips.core.PackagePath;
import fr.zallavel.glips.launcher.glips_glips.LauncherPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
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
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class LaunchAction implements IObjectActionDelegate,IRunnableWithProgress {

	
	
	/**
    * To Launch the program
    */
   private ILaunchConfiguration config;
   
   /**
    * la barre de progression
    */
   public static ProgressMonitorPart monitor;

	/**
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Kept so that launch can take the dialog's parent shell from this part's site.
		this.targetPart=targetPart;
	}
	
	/**
    * Retourne le premier fichier de la selection ayant l'extension
    * donnee, sinon null.
    * 
    * @param ext l'extension qu'il faut pour etre pris en compte
    * @return le fichier selectionne ou null
    */
   private IFile getSelectedFileByExtension(String ext){
   	// A selection that is not structured throws ClassCastException here, which reaches the catch
   	// in run(IAction) and shows an error box.
   	Iterator it=((IStructuredSelection)selection).iterator();
   	
   	while(it.hasNext()){
   		Object obj=it.next();
   		
   		try{
	   		// An element that is not an IFile fails the cast, and a file with no extension fails
	   		// the comparison. Either exception skips that element. Example: for a selection
	   		// holding a folder and a.GLIPS, the folder is skipped and a.GLIPS is returned, since
	   		// the comparison ignores case.
	   		IFile file=(IFile)obj;
	   		if(file.getFileExtension().equalsIgnoreCase(ext)){
	   			return file;
	   		}
   		}catch(Exception exception){
   			continue;
   		}
   	}
   	
      return null;
   }
   
   /**
    * La partie du workbench associée à l'action
    */
   private IWorkbenchPart targetPart;
   
   /**
    * La selection associee a cette action.
    */
   private ISelection selection;

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		try{
			// Only a selection of exactly one element is handled, so the lookup below can return
			// at most that element.
			if(!selection.isEmpty() && ((IStructuredSelection)selection).size()==1){

		      // Autoriser les fichiers seulement
		      final IFile sourceFile=getSelectedFileByExtension("glips");
		      if (sourceFile!=null) {
		         // With true the user is asked before editors are saved. A false result, when the
		         // user cancels, skips the launch so the checker never reads stale file contents.
		         if (PlatformUI.getWorkbench().saveAllEditors(true)) {
		            
		            
		         	// The file's parent folder is passed as the working directory of the external
		         	// tool.
		         	launch(sourceFile,sourceFile.getParent());
		            
		         }
		      }
		   }
		}
		catch(Exception e){
         // Any runtime failure from the steps above, such as a cast error on the selection, is
         // shown to the user. Failures inside launch are only printed there.
         MessageBox messageBox=new MessageBox(
         		LauncherPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
         		SWT.ICON_ERROR | SWT.OK);
         messageBox.setMessage(e.getLocalizedMessage());
         messageBox.setText("Problème lancement vérification syntaxique GLIPS");
         messageBox.open();
      }
	}
	
	/**
    * Lance la verification du fichier
    * @param sourceFile le fichier a verifier
    * @param destinationFile le repertoire de travail
    */
   private void launch(IFile sourceFile,IContainer destinationFile) {
   	
   	try {
   		
   		
   		PackagePath packagePath=new PackagePath(sourceFile);
			//Creation de la configuration de lancement
   		ILaunchManager manager=DebugPlugin.getDefault().getLaunchManager();
   		
   		
   		
	   	String id="runglips_glips";
			
	   	ILaunchConfigurationType type = manager.getLaunchConfigurationType(id);
	   	// A null container makes a local configuration, and the type id is also used as its name.
	   	ILaunchConfigurationWorkingCopy wc = type.newInstance(null, id);
	   	
	   	// These four attributes are read back by LaunchConfigurationDelegate.launch, which falls
	   	// back to an empty string for any that are missing.
	   	wc.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION",LauncherPlugin.getToolExecPath());
	   	wc.setAttribute("org.eclipse.ui.externaltools.ATTR_SOURCE_FILE",sourceFile.getLocation().toOSString());
			wc.setAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY",destinationFile.getLocation().toOSString());
			wc.setAttribute("org.eclipse.ui.externaltools.ATTR_PACKAGE_PATH",packagePath.getLibPath());
			
			config = wc.doSave();
			
			ProgressMonitorDialog p = new ProgressMonitorDialog(this.targetPart.getSite().getShell());
			// fork=true runs run(IProgressMonitor) off the UI thread and cancelable=true enables
			// the Cancel button. The dialog stays open until the launch returns.
			p.run(true, true, this);
		
		} catch (CoreException e){
			e.printStackTrace();
		} catch (InvocationTargetException e){
			e.printStackTrace();
		} catch (InterruptedException e){
			e.printStackTrace();
		}	
   }

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection=selection;
	}
	
	/**
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try{
		// The delegate blocks until its output parser ends, so this call lasts as long as the
		// check does.
		config.launch("run", monitor);
		
		} catch (CoreException e){
			e.printStackTrace();
		}
		
	}
	
	public LaunchAction(){
		System.out.println("Glips_Glips action created");
	}
}
