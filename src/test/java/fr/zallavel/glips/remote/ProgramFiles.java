/*
 * Builds workspace mocks for one program folder "prog". Its .programdata is a Properties XML
 * giving the server URL from StandInServer and the program key. A file made by file() reaches that
 * .programdata through its parent folder's path and its project, which are stubbed to match.
 */
package fr.zallavel.glips.remote;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;

/**
 * Test support: workspace mocks of a program folder "prog" made by the remote project wizard,
 * with its .programdata. Not a test.
 */
public final class ProgramFiles
{
	private ProgramFiles()
	{
	}

	/**
	 * @param key the program code the .programdata holds
	 * @param folder the program folder (a mock the caller may stub further)
	 * @param name the file's name
	 * @return a file of the program folder
	 */
	public static IFile file(String key, IFolder folder, String name) throws Exception
	{
		Properties properties = new Properties();
		// StandInServer.url() starts the server on its first call; a trailing slash is appended to
		// the base URL.
		properties.setProperty("server", StandInServer.url() + "/");
		properties.setProperty("key", key);
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// Stored as Properties XML with no comment; the byte array is kept for every later read.
		properties.storeToXML(xml, null);
		IFile programData = mock(IFile.class);
		when(programData.exists()).thenReturn(true);
		// thenAnswer opens a new stream on each call, so every reader starts from the first byte.
		when(programData.getContents()).thenAnswer(i -> new ByteArrayInputStream(xml.toByteArray()));
		IProject project = mock(IProject.class);
		// Only the exact path "prog/.programdata" is stubbed; other paths return Mockito's default
		// null.
		when(project.getFile(new Path("prog/.programdata"))).thenReturn(programData);
		// Stubbed on the caller's folder mock, which is why that mock must not be reused for
		// another program.
		when(folder.getProjectRelativePath()).thenReturn(new Path("prog"));
		when(folder.getProject()).thenReturn(project);
		IFile file = mock(IFile.class);
		when(file.getName()).thenReturn(name);
		when(file.getParent()).thenReturn(folder);
		when(file.getProject()).thenReturn(project);
		return file;
	}
}
