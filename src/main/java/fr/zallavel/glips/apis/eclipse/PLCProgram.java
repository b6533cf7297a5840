package fr.zallavel.glips.apis.eclipse;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.core.GlipsStructuredSelection;
import fr.zallavel.glips.pac.Helper;
import fr.zallavel.glips.remote.AutomationSquareAccess;
import fr.zallavel.glips.remote.EclipseGlipsAuthenticator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * A Glips program running in eclipse.
 *
 */
public class PLCProgram extends fr.zallavel.glips.apis.PLCProgram {

	/**
	 * Marker in the second column of a Helper line, recording a program whose code was generated
	 * locally because the server call failed.
	 */
	private static final String CREATELOCALPROGRAM = "CREATELOCALPROGRAM";
	protected static final String EMPTY = "";
	/**
	 * An eclipse folder.
	 */
	IFolder folder;

	/**
	 * The default constructor.
	 *
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws ParserConfigurationException
	 * @throws HTTPStatusException
	 */
	public PLCProgram() throws KeyManagementException, NoSuchAlgorithmException, IOException,
	ParserConfigurationException, HTTPStatusException {
		// Uses the plugin's configured server and passes no progress monitor.
		super(GlipsPlugin.getGlipsServer(), new EclipseGlipsAuthenticator(), new AutomationSquareAccess(), null);
	}

	/**
	 * Another constructor.
	 *
	 * @param resource
	 * 		A resource (folder or file), corresponding to a glips program.
	 * @param monitor
	 * 		A progress monitor to reflect progression.
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws InvalidPropertiesFormatException
	 * @throws BadProgramCodeException
	 * @throws ParserConfigurationException
	 * @throws CoreException
	 * @throws ProgramdataNotfoundException
	 * @throws HTTPStatusException
	 */
	public PLCProgram(IResource resource, IProgressMonitor monitor) throws KeyManagementException,
	NoSuchAlgorithmException, IOException, BadProgramCodeException, ParserConfigurationException, CoreException,
	ProgramdataNotfoundException, HTTPStatusException {
		// getProperties runs before the super call and throws ProgramdataNotfoundException when no
		// .programdata exists up the tree.
		super(getProperties(resource), new EclipseAuthenticator(), new AutomationSquareAccess(),
				new ProgressMonitor(monitor));
		// Get folder for glips program; at a project root no folder is set, so setFolder must be called
		if (resource instanceof IFile) {
			if (resource.getParent() instanceof IFolder) {
				this.folder = (IFolder) resource.getParent();
			}
		} else if (resource instanceof IFolder) {
			this.folder = (IFolder) resource;
		}
	}

	/**
	 * Another constructor.
	 *
	 * @param resource
	 * 		A resource (folder or file), corresponding to a glips program.
	 * @param authenticator
	 * 		An eclipse authenticator.
	 * @param monitor
	 * 		A progress monitor to reflect progression.
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws InvalidPropertiesFormatException
	 * @throws BadProgramCodeException
	 * @throws ParserConfigurationException
	 * @throws CoreException
	 * @throws ProgramdataNotfoundException
	 * @throws HTTPStatusException
	 */
	public PLCProgram(IResource resource, EclipseAuthenticator authenticator, IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException, IOException, BadProgramCodeException,
			ParserConfigurationException, CoreException, ProgramdataNotfoundException, HTTPStatusException {
		super(getProperties(resource), authenticator, new AutomationSquareAccess(), new ProgressMonitor(monitor));
		// Get folder for glips program; at a project root no folder is set, so setFolder must be called
		if (resource instanceof IFile) {
			if (resource.getParent() instanceof IFolder) {
				this.folder = (IFolder) resource.getParent();
			}
		} else if (resource instanceof IFolder) {
			this.folder = (IFolder) resource;
		}
	}

	/**
	 * No folder is set here. setFolder must be called before copyFilesToWorkspace, which resolves
	 * local files in the folder.
	 */
	public PLCProgram(Properties properties, EclipseAuthenticator authenticator, IProgressMonitor monitor)
			throws KeyManagementException, NoSuchAlgorithmException, IOException, BadProgramCodeException,
			ParserConfigurationException, CoreException, ProgramdataNotfoundException, HTTPStatusException {
		super(properties, authenticator, new AutomationSquareAccess(), new ProgressMonitor(monitor));
	}

	/**
	 * Another constructor with a different signature.
	 *
	 * @param folder
	 * 		A folder, corresponding to a glips program.
	 * @param server
	 * 		the Glips server
	 * @param projectCode
	 * 		the project to which thie program is related
	 * @param authenticator
	 * 		An eclipse authenticator.
	 * @param monitor
	 * 		A progress monitor to reflect progression.
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws BadProgramCodeException
	 * @throws ParserConfigurationException
	 * @throws HTTPStatusException
	 */
	public PLCProgram(IFolder folder, String server, String projectCode, EclipseAuthenticator authenticator,
			IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException, IOException,
			BadProgramCodeException, ParserConfigurationException, HTTPStatusException {
		super(server, projectCode, authenticator, new AutomationSquareAccess(), new ProgressMonitor(monitor));
		this.folder = folder;
	}

	/**
	 * @return
	 * 		the program code corresponding to the selected server, project, type and program
	 * @param server
	 * @param projectName
	 * @param programName
	 * @param type
	 * @param authenticator
	 * @param monitor
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws BadProgramCodeException
	 * @throws ParserConfigurationException
	 * @throws HTTPStatusException
	 */
	public static String getProgramCode(final String server, final String projectName, final String programName,
			final String type, EclipseAuthenticator authenticator, IProgressMonitor monitor)
					throws KeyManagementException, NoSuchAlgorithmException, IOException, BadProgramCodeException,
					ParserConfigurationException, HTTPStatusException {
		return getProgramCode(server, projectName, programName, type, authenticator, new AutomationSquareAccess(),
				new ProgressMonitor(monitor));
	}

	/**
	 * returns the program key from the local key
	 * @param server
	 * 		The server
	 * @param localProgramKey
	 * 		The local program key
	 * @param authenticator
	 * @param monitor
	 * 		A progress monitor to report server progression
	 * @return
	 * 		The program key
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws ParserConfigurationException
	 * @throws BadProgramCodeException
	 * @throws HTTPStatusException
	 */
	public static String getProgramKey(final String server, final String localProgramKey,
			EclipseAuthenticator authenticator, IProgressMonitor monitor) throws KeyManagementException,
			NoSuchAlgorithmException, IOException, BadProgramCodeException, ParserConfigurationException,
			HTTPStatusException {
		return getProgramKey(server, localProgramKey, authenticator, new AutomationSquareAccess(),
				new ProgressMonitor(monitor));
	}

	/**
	 * Gets the possible .programdata file for a resource: the one in the resource's folder
	 * (or in the parent folder of a file).
	 *
	 * @param resource
	 * 		A resource.
	 * @return
	 * 		the ".programdata" file associated with this resource, which may not exist
	 */
	private static IFile getPossibleProgranData(IResource resource) {
		// Handles only files, folders and projects; any other resource leaves the path null.
		// Example: file src/a/p.st gives src/a/.programdata. For a project the relative path is
		// empty, so the file is the root .programdata.
		IFile programDataFile = null;
		IPath programDataFilePath = null;
		if (resource instanceof IFile) {
			programDataFilePath = resource.getParent().getProjectRelativePath();
		} else if (resource instanceof IFolder) {
			programDataFilePath = resource.getProjectRelativePath();
		} else if (resource instanceof IProject) {
			programDataFilePath = resource.getProjectRelativePath();
		}
		programDataFilePath = programDataFilePath.append(".programdata");
		programDataFile = resource.getProject().getFile(programDataFilePath);
		return programDataFile;
	}

	/**
	 * Gets the .programdata file from a resource, by walking up the parent resources
	 * until one is found.
	 *
	 * @param resource
	 * 		A resource.
	 * @return
	 * 		A .programdata file
	 * 		<p>
	 * 		This method should test the existence of the programdata file, going from the bottom to the top
	 * 		of the directory hierarchy.
	 */
	public static IFile getProgramData(IResource resource) {
		// When nothing is found, the last candidate is returned: the project root .programdata,
		// which does not exist. Callers must check exists() or expect getContents to fail.
		boolean notFinished = true;
		IFile programDataFile = getPossibleProgranData(resource);
		while (notFinished) {
			if (programDataFile.exists()) {
				// We successfully found the programdata file
				notFinished = false;
			} else {
				// So the file don't exists at this location, shall we go up ?
				resource = resource.getParent();
				// The walk stops at the workspace root, which is none of these types.
				if (resource instanceof IFile | resource instanceof IFolder | resource instanceof IProject) {
					programDataFile = getPossibleProgranData(resource);
				} else {
					// We have reached the root
					notFinished = false;
				}
			}
		}
		return programDataFile;
	}

	/**
	 * @return
	 * 		the properties contained in the .programdata file
	 * @param resource
	 * 		A resource.
	 * @throws IOException
	 * @throws InvalidPropertiesFormatException
	 * @throws CoreException
	 */
	public static Properties getPropertiesFromProgramData(IResource resource)
			throws InvalidPropertiesFormatException, IOException, CoreException {
		Properties properties = null;
		properties = new Properties();
		IFile file = getProgramData(resource);
		// Fails with CoreException when no .programdata exists anywhere up the tree.
		properties.loadFromXML(file.getContents());
		return properties;
	}

	/**
	 * @return
	 * 		the server contained in the .programdata file
	 * @param resource
	 * 		A resource.
	 * @throws IOException
	 * @throws InvalidPropertiesFormatException
	 * @throws CoreException
	 */
	public static String getServerFromProgramData(IResource resource)
			throws InvalidPropertiesFormatException, IOException, CoreException {
		Properties properties = getPropertiesFromProgramData(resource);
		return properties.getProperty("server");
	}

	/**
	 * returns a program data field without errors
	 * @param resource
	 * @param field
	 * @param defaultValue
	 * @return
	 * 		the program data field. This method never fails.
	 */
	public static String getSafeProgramDataField(final IResource resource, final String field, String defaultValue) {
		// Any failure, such as a missing file or bad XML, yields defaultValue, as does a file
		// without the field.
		String value = defaultValue;
		try {
			final IFile programDataFile = getProgramData(resource);
			final Properties programData = new Properties();
			programData.loadFromXML(programDataFile.getContents());
			value = programData.getProperty(field, defaultValue);
		} catch (final Exception ignored) {
			// No programdata, no value
		}
		return value;
	}

	/**
	 * Returns the programCode corresponding to the resource, or a default value if there is no .programdata or if an error occurs.
	 * This method never fails.
	 * @param resource
	 * 		A resource.
	 * @return
	 * 		the program code associated with the resource.
	 */
	public static String getSafeProgramCode(final IResource resource, final String defaultValue) {
		// The program code is stored under the "key" property.
		return getSafeProgramDataField(resource, "key", defaultValue);
	}

	/**
	 * Get properties from a IResource. This resource can be a folder or a
	 * file. Getting the properties consists in searching the .programdata file
	 * from the resource up through its parents. If no such file is found,
	 * a ProgramdataNotfoundException is thrown.
	 *
	 * @param resource
	 * 		A resource, folder or file
	 * @throws IOException
	 * @throws InvalidPropertiesFormatException
	 * @throws CoreException
	 * @throws ProgramdataNotfoundException
	 */
	private static Properties getProperties(IResource resource)
			throws InvalidPropertiesFormatException, IOException, CoreException, ProgramdataNotfoundException {
		Properties properties = null;
		properties = new Properties();
		IFile programDataFile = getProgramData(resource);
		// This is the only lookup that turns a missing .programdata into
		// ProgramdataNotfoundException.
		if (programDataFile.exists()) {
			properties.loadFromXML(programDataFile.getContents());
		} else {
			throw new ProgramdataNotfoundException();
		}
		return properties;
	}

	/**
	 * Copy the remote files to the local workspace, within the current folder.
	 *
	 * @param remoteFiles
	 * 		the list of remote files to copy
	 * @param monitor
	 * 		A progress monitor to reflect progression.
	 * @return
	 * 		A selection corresponding to the copied files.
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws CoreException
	 * @throws HTTPStatusException
	 */
	public IStructuredSelection copyFilesToWorkspace(final Vector<String> remoteFiles,
			final IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException, CoreException,
			IOException, HTTPStatusException {
		// Only entries that pass the skip test are added, and they are added before copying, so
		// the selection also lists files whose copy failed.
		GlipsStructuredSelection copiedFiles = new GlipsStructuredSelection(new Vector());
		monitor.beginTask(Messages.PLCProgram_2, remoteFiles.size());
		for (int i = 0; i < remoteFiles.size(); i++) {
			String remoteFile = remoteFiles.get(i);
			// The local name is the last path segment, e.g. "dir/sub/a.st" gives "a.st". Prefix
			// tests below use the full remote path.
			final String local = remoteFile.split("/")[remoteFile.split("/").length - 1];
			final IFile newLocalFile = folder.getFile(local);

			// Some special files are not copied.
			if (local.equals(".") || remoteFile.contains("checker.") || remoteFile.startsWith("SQuORE") || remoteFile.startsWith(".libusage-") || remoteFile.startsWith(".synthesis.csv")) {
				// Do nothing
			} else {
				// Entries whose last segment is "." and those matching the listed name patterns
				// are never copied or selected.
				copiedFiles.add(newLocalFile);
				try {
					copyFile(remoteFile, newLocalFile, monitor);
				} catch (final Exception e) {
					// syncExec runs the dialogs on the UI thread and blocks this loop until the
					// user answers, so files are handled one at a time.
					Display.getDefault().syncExec(new Runnable() {

						@Override
						public void run() {
							final boolean response = MessageDialog.openQuestion(null, Messages.PLCProgram_8,
									Messages.PLCProgram_9 + remoteFile + Messages.PLCProgram_10);
							if (response) {
								final InputDialog inputDialog = new InputDialog(null, Messages.PLCProgram_11,
										Messages.PLCProgram_12, null, new IInputValidator() {

									@Override
									public String isValid(String newText) {
										// A name equal to any full remote path in the list is
										// rejected; null means the name is accepted.
										String message = null;
										for (String file: remoteFiles) {
											if (file != null && file.equals(newText)) {
												message = Messages.PLCProgram_13;
												break;
											}
										}
										return message;
									}
								});
								if (inputDialog.open() == Window.OK) {
									final String newName = inputDialog.getValue();
									try {
										// The copy under the new name is not added to copiedFiles;
										// the selection keeps the original file.
										copyFile(remoteFile, folder.getFile(newName), monitor);
									} catch (Exception e2) {
										// A failed retry is reported and logged, not rethrown, so
										// the loop goes on with the next file.
										MessageDialog.openWarning(null, Messages.PLCProgram_14, Messages.PLCProgram_15);
										GlipsPlugin.getDefault().getLog()
										.log(new Status(Status.ERROR, "fr.zallavel.glips.platform", 0, "", e2));
									}
								}
							}
						}
					});
				}
			}
			// One unit per remote entry, skipped ones included, matching the total given to
			// beginTask.
			monitor.worked(1);
			if (monitor.isCanceled()) {
				monitor.setCanceled(true);
			}
		}
		return copiedFiles;
	}

	/**
	 * Copy files from the glips server to the workspace
	 *
	 * @param remoteFile
	 * 		the remote file to copy
	 * @param newLocalFile
	 * @param monitor
	 * @throws HTTPStatusException
	 */
	public void copyFile(String remoteFile, IFile newLocalFile, IProgressMonitor monitor)
			throws CoreException, IOException, KeyManagementException, NoSuchAlgorithmException, HTTPStatusException {
		// IFile.create fails on an existing file, so an existing copy is force-deleted first. The
		// file is replaced, not merged.
		if (newLocalFile.exists()) {
			newLocalFile.delete(true, monitor);
		}
		newLocalFile.create(getFile(remoteFile), true, monitor);
		// DEPTH_ZERO refreshes only this file.
		newLocalFile.refreshLocal(IResource.DEPTH_ZERO, monitor);
	}

	/**
	 * Sets the folder corresponding to this glips program.
	 *
	 * @param newFolder
	 * 		The folder to set
	 */
	public void setFolder(IFolder newFolder) {
		this.folder = newFolder;
	}

	/**
	 * Uses the given program's properties, not this instance's.
	 */
	public void createProgramDataFile(IFolder folder, PLCProgram program)
			throws IOException, CoreException {
		createProgramDataFile(folder, program.getProperties());
	}

	/**
	 * Creates a .programdata file for a folder.
	 */
	private static void createProgramDataFile(IFolder folder, Properties properties)
			throws CoreException, IOException {
		createProgramDataFile(folder.getFile(".programdata"), properties); //$NON-NLS-1$
	}

	/**
	 * Creates a .programdata file for a folder.
	 */
	private static void createProgramDataFile(IFile programDataFile, Properties properties)
			throws CoreException, IOException {
		// Any existing .programdata is replaced as a whole.
		if (programDataFile.exists()) {
			programDataFile.delete(true, null);
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// storeToXML writes the XML form that loadFromXML reads back elsewhere in this class.
		properties.storeToXML(os, null);
		ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
		programDataFile.create(is, true, null);
		programDataFile.refreshLocal(IResource.DEPTH_ZERO, null);
	}

	/**
	 * Get the new name of the source if the PLC is run by GLIPS.
	 *
	 * @param source
	 *            A source
	 */
	private static String getSource(String source) {

		// Case-insensitive mapping, e.g. "Step7" gives "s7". Other values pass through unchanged;
		// source must be non-null.
		if (source.equalsIgnoreCase("step7")){ //$NON-NLS-1$
			source = "s7";
		} else if (source.equalsIgnoreCase("rslogix500")){ //$NON-NLS-1$
			source = "ab";
		} else if (source.equalsIgnoreCase("rslogix5000")){ //$NON-NLS-1$
			source = "rockwell";
		}
		return source;
	}

	/**
	 * Creates a .programdata file for a program in a folder.
	 *
	 * @param server
	 * 		the server url
	 * @param project
	 * 		the project
	 * @param program
	 * 		the selected program
	 * @param source
	 * 		the PLC type
	 */
	public static void createProgramDataFile(IFolder folder, final String server, final String project,
			final String program, String source) throws CoreException, IOException {
		String programCode;
		try {
			source = getSource(source);
			programCode = getProgramCode(server, project, program, source, new EclipseGlipsAuthenticator(), null);
		} catch (Exception e) {
			programCode = new Helper().getLocalCode();
			String line[] = new String[5];
			line[0] = programCode;
			line[1] = CREATELOCALPROGRAM;
			line[2] = project;
			line[3] = program;
			line[4] = source;
			new Helper().add(line);
		}
		Properties p = new Properties();
		p.setProperty("server", server);
		p.setProperty("project", project);
		p.setProperty("program", program);
		// Stores the mapped type, e.g. "s7" rather than "step7".
		p.setProperty("type", source); //$NON-NLS-1$
		p.setProperty("key", programCode);

		createProgramDataFile(folder, p);
	}

	/**
	 * Creates a .programdata file for a program in a folder, creating the program on the server.
	 *
	 * @param server
	 * 		the server url
	 * @param projectName
	 * 		the project
	 * @param programName
	 * 		the selected program
	 * @param typeId
	 * 		the PLC type id
	 * @param type
	 * 		the PLC type
	 * @param typeDescription
	 * 		the PLC type description, stored in the .programdata file
	 * @param description
	 * 		the program description sent to the server
	 */
	public static void createProgramDataFile(IFolder folder, final String server, final String projectName,
			final String programName,
			final String typeId, String type, final String typeDescription, final String description) throws CoreException, IOException {
		String programCode;
		try {
			type = getSource(type);
			programCode = createProgram(server, projectName, programName, typeId, type, description,
					new EclipseGlipsAuthenticator(), new AutomationSquareAccess(), null);
		} catch (Exception e) {
			programCode = new Helper().getLocalCode();
			String line[] = new String[5];
			line[0] = programCode;
			line[1] = CREATELOCALPROGRAM;
			line[2] = projectName;
			line[3] = programName;
			line[4] = type;
			new Helper().add(line);
		}
		Properties p = new Properties();
		p.setProperty("server", server);
		p.setProperty("project", projectName);
		p.setProperty("program", programName);
		p.setProperty("type", type); //$NON-NLS-1$
		p.setProperty("key", programCode);
		// Stores typeDescription; description goes only to the server call.
		p.setProperty("description", typeDescription);

		createProgramDataFile(folder, p);
	}

	/**
	 * Creates remote program from local programs data
	 * @param file
	 * 		the programdata file
	 * @param authenticator
	 * @param monitor
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws BadProgramCodeException
	 * @throws ParserConfigurationException
	 * @throws CoreException
	 * @throws InvalidPropertiesFormatException
	 * @throws HTTPStatusException
	 */
	public static void createRemoteProgramIfNeeded(IFile file, EclipseAuthenticator authenticator,
			IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException, IOException,
			BadProgramCodeException, ParserConfigurationException, InvalidPropertiesFormatException, CoreException,
			HTTPStatusException {
		// Reads the given file directly, with no walk up the folders.
		Properties p = new Properties();
		p.loadFromXML(file.getContents());
		String programCode = p.getProperty("key");
		// Only locally generated codes are replaced. The file is rewritten with the server key,
		// and the other properties are kept.
		if (new Helper().isLocalCode(programCode)) {
			String newProgramCode = getProgramKey(p.getProperty("server"), programCode, authenticator, monitor);
			p.setProperty("key", newProgramCode);
			createProgramDataFile(file, p);
		}
	}

}
