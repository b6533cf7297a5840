package fr.zallavel.glips.launcher.glips_glips.actions;

import fr.zallavel.glips.core.AbortThread;
import fr.zallavel.glips.core.ActionProcess;
import fr.zallavel.glips.core.CumulativeProgressMonitor;
import fr.zallavel.glips.core.GlipsString;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * Reads the merged output of the checker process line by line and turns each recognised line into
 * a problem marker. The constructor starts the thread.
 */
public class ActionThread extends Thread{
	
   /**
    * Nombre d'erreurs maximum.
    */
   private static final int MAXERROR=100;

   /**
    * chemin du fichier associe au thread
    */
   private String sourceFile;
   
   /**
	 * selected file
	 */
	private IFile selectedFile;
   
   /**
    * Le process associe.
    */
   private ActionProcess actionProcess;
   /**
    * nombre d'erreurs
    */
   private int errorCount=0;
   
   /**
    * la partie du workbench associée à l'action
    */
   private IWorkbenchPart workbenchPart;
   
   /**
    * le moniteur associé au sous process
    */
   private CumulativeProgressMonitor monitor;

   /**
    * Positionne la partie du workbench associee.
    */
   public void setActivePart(IAction action, IWorkbenchPart targetPart) {
   	workbenchPart=targetPart;
   }

   /**
    * Sert a transformer les char de cloture en caracteres
    * ordinaires.
    */
   private static final String EOT=" ";

   /**
    * Constructeur pour creer et demarrer ce thread.
    *
    * @param actionProcess le process associe
    * @param sourceFile la source
    * @param monitor le moniteur de progression associé
    */
   ActionThread(ActionProcess actionProcess,String sourceFile,IProgressMonitor monitor) {
   	super("Glips -> Glips Thread");
   	this.sourceFile = sourceFile;
   	
   	// Maps the absolute OS path to a workspace file. The result is null when the path is outside
   	// the workspace. Lines the first parser rejects are marked on this file.
   	this.selectedFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(sourceFile.trim()));
   	
   	this.actionProcess=actionProcess;
   	this.monitor = new CumulativeProgressMonitor(monitor);
   	// Every field must be set before start(), because run() reads them on the new thread.
   	start();
   }

   /**
    * Lit une ligne du stream, et la retourne.
    *
    * Tous les caracteres de controle sont changes en
    * espace. La methodes saute les lignes vides et retourne
    * null en fin de stream.
    *
    * @param stream le stream en entree
    * @return la chaine ou null
    */
   private String readLine(InputStream stream) {
      // Control characters other than CR and LF become a space. Empty lines are skipped, so CRLF
      // never yields an empty line. At end of stream any pending text is returned, otherwise null.
      // A read error also returns null, which ends the caller's loop.
      try {
         StringBuffer result = new StringBuffer(256);
         String ret=null;
         boolean finished=false;
         while (!finished) {
            int ch=stream.read();
            if (ch>=' ') {
               result.append ((char)ch);
            } else {
               switch(ch) {
                  case '\r':
                  case '\n':
                     if (result.length()!=0) {
                        finished=true;
                        ret=result.toString();
                     }
                     break;
                  case -1:
                     finished=true;
                     if (result.length()!=0) {
                        ret=result.toString();
                     }
                     break;
                  default:
                     result.append (EOT);
                     break;
               }
            }
         }
         return ret;
      } catch (Exception e) {
         return null;
      }
   }
   
   /**
    * Prends le stream du processus,
    * parse la sortie, et genere les marqueurs.
    *
    * Se termine a la fin du stream, quand le moniteur
    * est annule ou quand il y a trop d'erreurs.
    *
    * @param stream le stream du processus (stderr+stdout)
    * @param abortThread le Thread chien de garde
    */
   private void waitEnd(InputStream stream,AbortThread abortThread) {
      String line=readLine(stream);
      // The progress task covers 100 units. The monitor advances it from lines it recognises.
      this.monitor.beginTask(null,100);
      // Markers from earlier runs on .glips files are cleared first, so only this run's problems
      // are shown.
      removeAllGlipsProblemMarkers();

      int errors=0;
      while (line!=null) {
         line=line.trim();
         // Lines the monitor consumes as progress are not parsed as messages.
         if (!this.monitor.takeIntoAccount(line)) {
            if (addProblemMarker(line)) {
               errors++;
            }
         }

         if (this.monitor.isCanceled()) line=null;
         else line=readLine(stream);

         // Once more than MAXERROR (100) markers exist, i.e. at the 101st, the process is aborted
         // and reading stops.
         if (errors>MAXERROR) {
            abortThread.askAbort();
            line=null;
         }
      }
   }
   /**
    * Method run.
    * @see java.lang.Runnable#run()
    */
   public void run() {

      AbortThread abortThread=new AbortThread(this.actionProcess,this.monitor);

      this.monitor.setTaskName("TaskName");
      this.monitor.subTask("subTask");

      InputStream stream=this.actionProcess.getMergedStream();

      if (!this.monitor.isCanceled()) {
         waitEnd(stream,abortThread);
      }

      abortThread.askTerminate();

      // Polls every 100 ms until the watchdog reports it has terminated, so run() does not end
      // while the process is still being stopped.
      while (!abortThread.isTerminated()) {
         try {
            Thread.sleep(100);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      this.monitor.isCanceled();
   }

   /**
    * Methode qui permet de positionner le message dans la status Bar de la partie du workbench
    * @param message
    */
   private void setStatusBarMessage(final String message) {

      try {
         System.out.println(message);

         if (this.workbenchPart!=null) {
            IWorkbenchPartSite site=workbenchPart.getSite();
            IActionBars actionBars=null;
            if (site instanceof IViewSite) {
               actionBars=((IViewSite)site).getActionBars();
            } else if (site instanceof IEditorSite) {
               actionBars=((IEditorSite)site).getActionBars();
            }

            actionBars.getStatusLineManager().setMessage(message);
         }

      } catch (Exception e) {
         return;
      }

   }

   /**
    * Enleve tous les marqueurs de l'arbre de ressources
    * pour ce type.
    */
   private void removeAllGlipsProblemMarkers(){
   	IResource root=ResourcesPlugin.getWorkspace().getRoot();

      try {
         // A null type with subtypes gives markers of every type on the whole workspace tree. Only
         // PROBLEM markers on files with the "glips" extension are deleted.
         IMarker[] markers=root.findMarkers(null,true,IResource.DEPTH_INFINITE);
         for (int i=0;i < markers.length;i++) {
            if("glips".equals(markers[i].getResource().getFileExtension()) && markers[i].getType().equals((IMarker.PROBLEM))){
               markers[i].delete();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Prends une ligne de texte et ajoute un marqueur.
    *
    * Le marqueur est ajoute si la ligne contient un match.
    *
    * @param line la ligne de texte qui en principe contient des matches ... et aussi d'autre choses.
    * @return boolean true si le marqueur a ete ajoute sur le fichier indique par la ligne.
    */
   private boolean addProblemMarker(String line) {
   	
   	boolean returnValue=false;
   	System.out.println(line);
   	
   	int errorType=IMarker.SEVERITY_ERROR;
   	String resourceName="";
   	String errorLevel="";
   	String column="";
   	String error="";
   	
   	try{
   		// Expected space-separated layout: "k=v x=level y=path _ line _ column z=a b c". Tokens 4
   		// and 6 are skipped. The location joins the value after '=' in token 8 with tokens 9 and
   		// 10.
   		StringTokenizer tokenizer=new StringTokenizer(line," ");
   		
   		String[] messagePrimary=tokenizer.nextToken().trim().split("=");
   		errorLevel=tokenizer.nextToken().trim().split("=")[1].trim();
   		
   		resourceName=(tokenizer.nextToken().trim().split("="))[1];
   	
	   	tokenizer.nextToken();
	   	String lineNumber=tokenizer.nextToken().trim();
	   	tokenizer.nextToken();
	   	
	   	//Récupération de la colonne 
	   	column=tokenizer.nextToken().trim();
   		String location=tokenizer.nextToken().split("=")[1]+tokenizer.nextToken().trim()+tokenizer.nextToken().trim();
   		
   		// When the first key is "error", its value is a message id resolved through GlipsString.
   		// Otherwise the text stays empty.
   		error="error".equals(messagePrimary[0].trim())?GlipsString.getGlipsString(messagePrimary[1].trim()):error.replaceAll("\\{location\\}", location);
	   	
	   	error=error.replaceAll("\\{location\\}", location);
	   	
	   	// Levels are matched by lowercase prefix. "fatal" and "error" both give an error. An
	   	// unknown level keeps the initial SEVERITY_ERROR.
	   	if(errorLevel.startsWith("Fatal".toLowerCase())){
   			errorType=IMarker.SEVERITY_ERROR;
   		}
   		else if(errorLevel.startsWith("Error".toLowerCase())){
   			errorType=IMarker.SEVERITY_ERROR;
   		}
   		else if(errorLevel.startsWith("Warning".toLowerCase())){
   			errorType=IMarker.SEVERITY_WARNING;
   		}
   		else if(errorLevel.startsWith("Information".toLowerCase())){
   			errorType=IMarker.SEVERITY_INFO;
   		}
   		
   		if(errorType!=-1){
		   	final IResource resource=ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(resourceName.trim()));
		   	
		   	Map<String,Object> map;

		   	map = new HashMap<String,Object>();
		   	map.put(IMarker.SEVERITY,new Integer(errorType));
		   	map.put(IMarker.MESSAGE,error);
		   	
		   	// A marker is created, and counted, only when the path resolves to a workspace file.
		   	// Otherwise the line returns false.
		   	if(resource!=null){
		   		map.put(IMarker.LINE_NUMBER, new Integer(lineNumber));
		   		// The line number and column must parse as integers, or the catch branch handles
		   		// the line.
		   		map.put(IMarker.LOCATION, "column "+Integer.parseInt(column));
		      	
		   		MarkerUtilities.createMarker(resource,map,IMarker.PROBLEM);
		   		returnValue=true;
		   	}
   		}
	   	}catch(Exception e){
	   		// Second parse for lines the first one rejects. It reads only the first two tokens and
	   		// marks selectedFile. It always returns false, so these markers never count toward
	   		// MAXERROR. Lines this parse also rejects are dropped.
	   		try{
		   		// The empty delimiter yields the whole line. Each nextToken(" ") call then
		   		// switches the delimiter to space.
		   		StringTokenizer tokenizer=new StringTokenizer(line,"");
		   		
		   		final String[] s=tokenizer.nextToken(" ").trim().split("=");
		   		
		   		// When the first key is not "error", a {key} placeholder in the text left by the
		   		// first parse is replaced by its value.
		   		error="error".equals(s[0])?GlipsString.getGlipsString(s[1]).trim():error.replaceAll("\\{"+s[0]+"\\}", s[1]).trim();
		   	
		   		errorLevel=tokenizer.nextToken(" ").trim().split("=")[1].trim();
		   		
		   		if(errorLevel.startsWith("Fatal".toLowerCase())){
		   			errorType=IMarker.SEVERITY_ERROR;
		   		}
		   		else if(errorLevel.startsWith("Error".toLowerCase())){
		   			errorType=IMarker.SEVERITY_ERROR;
		   		}
		   		else if(errorLevel.startsWith("Warning".toLowerCase())){
		   			errorType=IMarker.SEVERITY_WARNING;
		   		}
		   		else if(errorLevel.startsWith("Information".toLowerCase())){
		   			errorType=IMarker.SEVERITY_INFO;
		   		}
		   		
		   		if(errorType!=-1){
		   	   	Map<String,Object> map;
		
		   	   	map = new HashMap<String,Object>();
		   	   	map.put(IMarker.SEVERITY,new Integer(errorType));
		   	   	map.put(IMarker.MESSAGE,error);
		      	
		   	   	MarkerUtilities.createMarker(selectedFile,map,IMarker.PROBLEM);
		   		}
		   		
	   	}catch(Exception e2){
	   	}
	   	}
   	
   	

      return returnValue;
   }

}
