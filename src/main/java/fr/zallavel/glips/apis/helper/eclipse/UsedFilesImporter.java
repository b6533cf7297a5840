package fr.zallavel.glips.apis.helper.eclipse;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.apis.eclipse.ProgramdataNotfoundException;
import fr.zallavel.glips.apis.helper.LogReader;
import fr.zallavel.glips.apis.helper.PatternStreamListener;
import fr.zallavel.glips.remote.EclipseGlipsAuthenticator;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

/**
 * This class fits to the following situation: A log file has been copied to the
 * workspace FROM a PLC program. We want to copy all the files which are used in
 * this PLC program to the workspace too.
 * 
 */

public class UsedFilesImporter {

	/**
	 * Instances are created only through getUsedFiles.
	 */
	private UsedFilesImporter() {
	}

	/**
	 * Reads the log file and copies the files it lists as used to the
	 * workspace
	 * 
	 * @param logFile
	 * @param shell
	 * @param monitor
	 * @throws CoreException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws ProgramdataNotfoundException
	 * @throws HTTPStatusException
	 * @throws BadProgramCodeException
	 */
	private IStructuredSelection importUsedFiles(IFile logFile, Shell shell,
			IProgressMonitor monitor) throws CoreException,
			KeyManagementException, NoSuchAlgorithmException, IOException,
			ParserConfigurationException, ProgramdataNotfoundException,
			HTTPStatusException, BadProgramCodeException {

		InputStream logFileContents = logFile.getContents();

		// here we search for log types "53"
		LogReader reader = new LogReader(logFileContents);
		// Keeps only lines that start with "error=53" followed by a tab. LogReader splits lines at
		// tabs, so each kept line carries the attribute error with value "53".
		PatternStreamListener usedFileListener = new PatternStreamListener(
				"^error=53\t.*");
		reader.addListeners(usedFileListener);
		reader.readStream();
		// The whole log is read before the PLC program is contacted.
		logFileContents.close();

		// now get the msg= values for all lines selected
		Vector<String> usedFiles = usedFileListener.getByTokenName("msg");

		// Each import uses a new EclipseGlipsAuthenticator.
		PLCProgram program = new PLCProgram(logFile,
				new EclipseGlipsAuthenticator(), monitor);

		IStructuredSelection result = program.copyFilesToWorkspace(usedFiles,
				monitor);
		return result;
	}

	/**
	 * Copies the files used by the PLC program of the log file to the
	 * workspace
	 * 
	 * @param logFile
	 * @param shell
	 * @param monitor
	 * @throws CoreException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws ProgramdataNotfoundException
	 * @throws HTTPStatusException
	 * @throws BadProgramCodeException
	 */
	public static IStructuredSelection getUsedFiles(IFile logFile, Shell shell,
			IProgressMonitor monitor) throws CoreException,
			KeyManagementException, NoSuchAlgorithmException, IOException,
			ParserConfigurationException, ProgramdataNotfoundException,
			HTTPStatusException, BadProgramCodeException {
		// Every call starts an own copy operation
		UsedFilesImporter importer = new UsedFilesImporter();
		return importer.importUsedFiles(logFile, shell, monitor);
	}

}
