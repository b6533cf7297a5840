package fr.zallavel.glips.remote.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import fr.zallavel.glips.apis.BadProgramCodeException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.remote.EclipseGlipsAuthenticator;
import fr.zallavel.glips.remote.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * The New GLIPS remote project wizard's finish, from a program code of the stand-in server:
 * the program data, the .programdata file and the program's files in the program folder.
 */
public class NewGlipsRemoteProjectTest
{
	@Test
	public void aProgramCodeGivesTheProgramDataAndFiles() throws Exception
	{
		// After the code and type come name and content pairs: a source under src/ and a checker
		// log. The project and program asserted below are not among these arguments.
		StandInServer.seed("W1", "s7", "src/my main.awl", "FUNCTION FC 1\nEND_FUNCTION\n", "checker.log", "old run\n");
		Map<String, byte[]> written = new HashMap<String, byte[]>();
		IFolder folder = mock(IFolder.class);
		// Every getFile call gives a fresh mock writing into the same map, so the keys are exactly
		// the names the code asks for; "my main.awl" below shows the src/ folder is dropped.
		when(folder.getFile(anyString())).thenAnswer(i -> file(i.getArgument(0), written));

		try (StandInServer.Context context = StandInServer.install(StandInServer.PASSWORD))
		{
			// as NewGlipsRemoteProjectWizard.performFinish and doFinish do
			NullProgressMonitor monitor = new NullProgressMonitor();
			// The constructor already fetches the program, as the project and program read right
			// after it and the exception the second test expects at construction show.
			PLCProgram program = new PLCProgram(null, GlipsPlugin.getGlipsServer(), "W1", new EclipseGlipsAuthenticator(), monitor);
			assertEquals("Plant", program.getProject());
			assertEquals("Line 1", program.getProgram());
			program.setFolder(folder);
			program.createProgramDataFile(folder, program);
			program.copyFilesToWorkspace(program.getFiles(), monitor);
		}

		Properties programData = new Properties();
		// A missing .programdata makes written.get return null, so the test then fails with a
		// NullPointerException rather than an assertion.
		programData.loadFromXML(new ByteArrayInputStream(written.get(".programdata")));
		assertEquals("W1", programData.getProperty("key"));
		assertEquals(StandInServer.url() + "/", programData.getProperty("server"));
		assertEquals("s7", programData.getProperty("type"));
		assertEquals("FUNCTION FC 1\nEND_FUNCTION\n", new String(written.get("my main.awl")));
		// a checker's output is not a program file
		assertFalse(written.containsKey("checker.log"));
	}

	@Test
	public void anUnknownProgramCodeIsReported() throws Exception
	{
		// The catch runs after the Context is closed, since try-with-resources closes its
		// resources before any catch clause.
		try (StandInServer.Context context = StandInServer.install(StandInServer.PASSWORD))
		{
			new PLCProgram(null, GlipsPlugin.getGlipsServer(), "NOPROGRAM", new EclipseGlipsAuthenticator(), null);
			fail("no error for an unknown program code");
		}
		catch (BadProgramCodeException e)
		{
			// the message the wizard's error dialog shows
			assertFalse(e.getMessage(), e.getMessage().startsWith("!"));
		}
	}

	/**
	 * A workspace file of the program folder that keeps what is written into it.
	 */
	private static IFile file(String name, Map<String, byte[]> written) throws Exception
	{
		IFile file = mock(IFile.class);
		when(file.getName()).thenReturn(name);
		// The stream given to create is read whole and stored under the file's name; a second
		// create for the same name replaces the bytes.
		doAnswer(i -> written.put(name, ((InputStream) i.getArgument(0)).readAllBytes())).when(file).create(any(InputStream.class),
				anyBoolean(), any());
		return file;
	}
}
