/*
 * Runs a command remotely on the PLC program found in an Eclipse selection, sending the selection
 * as zipped bytes. create loops as a small state machine: RUN calls the program, and an HTTP 402
 * switches to ASSOCIATERIGHT, which picks a right key, associates it and returns to RUN. Any other
 * status code is rethrown. getPLCProgram resolves the selection's first file to its program data,
 * with EclipseGlipsAuthenticator handling credential prompts.
 */
package fr.zallavel.glips.remote;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.EclipseAuthenticator;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class EclipseRemoteProcess {
		final static int RUN=1;
		final static int ASSOCIATERIGHT=2;
		final static int EXIT=0;

		private static final String SEPARATOR=" - ";
		private static final Object RIGHTTYPE="Renewable";

		/**
		 * Uses the configuration's command name and command line, with no progress monitor.
		 */
		public static Process create(AbstractRemoteLaunchConfigurationDelegate configuration, IStructuredSelection selection) 
				throws CoreException, IOException, KeyManagementException, 
				NoSuchAlgorithmException, ParserConfigurationException, ProgramdataNotfoundException, HTTPStatusException, BadProgramCodeException
		{
						return create(configuration.getCommandName(),configuration.getCommandLine(),selection,null);
		}
			
		public static Process create(String command, String commandLine, 
				IStructuredSelection selection, IProgressMonitor monitor) throws CoreException, IOException, KeyManagementException, 
				NoSuchAlgorithmException, ParserConfigurationException, ProgramdataNotfoundException, HTTPStatusException, BadProgramCodeException
		{
			Process process=null;
			// State of the loop; it starts with a run and ends when set to EXIT.
			int what=RUN;
			
			HTTPStatusException lastException=null;

			PLCProgram program=getPLCProgram(selection,monitor);
			if (program == null)
				throw new IllegalArgumentException("The selection contains no file");
					
			// The selection is zipped once, so every retry sends the same bytes.
			SelectionZipper selectionZipped = new SelectionZipper();
			selectionZipped.setSelection(selection);
			selectionZipped.zip();

			while(what!=EXIT) {
				switch(what) {
				case RUN:
					try {
						// EXIT is set before the call so that a successful run ends the loop; only
						// a 402 changes it to ASSOCIATERIGHT.
						what=EXIT;
						process=program.run(command, commandLine, selectionZipped.getByteArrayOutputStream().toByteArray());
					}
					catch(HTTPStatusException e) {
						switch(e.getCode())
						{	
							case 402:
								// The 402 is kept so it can be rethrown if no key is chosen.
								lastException = e;
								what=ASSOCIATERIGHT;
								break;
							default:
								throw new HTTPStatusException(e.getCode(), e.getMessage());
						}
					}
					break;
				case ASSOCIATERIGHT:
					what=EXIT;
					
					// The tool name is the command without a leading run/, so run/compile becomes
					// compile.
					String tool=command.replaceAll("^run/","");
					AssociateRights action = new AssociateRights(tool);
					action.getAvailableKeys(program,".*");
					
					if (action != null) {
						String key=null;
						Map <String,String> mapKeys=action.getAvailableKeysMap();
						boolean keyFound=false;
						// a single renewable key is selected without asking the user
						if (mapKeys.size()==1) {
							for(Map.Entry<String, String> s : mapKeys.entrySet()) {
						        String[] keysTab=s.getKey().split(SEPARATOR);
						        if (keysTab[3].trim().equals(RIGHTTYPE)) {
						        	key=s.getValue();
						        	keyFound=true;
						        }
						    }
						}
						
						// In every other case, such as several keys or a single non-renewable one,
						// the user chooses.
						if (!keyFound){
							key = action.selectRightKey();
						}
						
						if (key != null) {
							action.associate(program, key);
							// After association the run is retried; another 402 starts key
							// selection again.
							what=RUN;
						}
						else {
							// With no key, the saved 402 is rethrown.
							throw new HTTPStatusException(lastException.getCode(), lastException.getMessage());
						}
					}
					break;
				}
			}
				
			return process;
		}
		
		public static PLCProgram getPLCProgram(IStructuredSelection selection, IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException, IOException, BadProgramCodeException, ParserConfigurationException, CoreException, ProgramdataNotfoundException, HTTPStatusException {
			Properties properties = new Properties();
			IFile file=null;

			EclipseAuthenticator authenticator = new EclipseGlipsAuthenticator();

			// Only the first IFile in the selection is used; other elements are ignored, and null
			// is returned when no element is a file.
			for (Iterator it = selection.iterator(); it.hasNext();) {
				Object object = it.next();
				if (object instanceof IFile) {
					file = (IFile)object;
					break;
				}
			}
			
			if (file == null)
				return null;
			
			// The file is replaced by its program data file, whose XML properties are loaded to
			// build the PLCProgram.
			file = PLCProgram.getProgramData(file);
			PLCProgram.createRemoteProgramIfNeeded(file, authenticator, monitor);
			properties.loadFromXML(file.getContents());
			return new PLCProgram(properties,authenticator,monitor);
			
		}
}
