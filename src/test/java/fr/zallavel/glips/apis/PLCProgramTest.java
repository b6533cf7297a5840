/*
 * Exercises PLCProgram against StandInServer in two tests. Each test first seeds the server's
 * data, then installs it in a try-with-resources context, and only then builds a PLCProgram for
 * the seeded id. The first test expects a run with no right to fail with HTTPStatusException code
 * 402. The second associates a right, uploads a zipped file whose name has a space and an accent,
 * and checks that the content and the tab-split command line reach the server.
 */
package fr.zallavel.glips.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.remote.AutomationSquareAccess;
import fr.zallavel.glips.remote.SelectionZipper;
import fr.zallavel.glips.remote.StandInServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

/**
 * The HTTP client of the server requests, against the stand-in: the rights refusal of a run and
 * its multipart body.
 */
public class PLCProgramTest
{
	@Test
	public void aRunWithoutARightIsRefusedWithItsCode() throws Exception
	{
		StandInServer.seed("E1", "s7", "main.awl", "FUNCTION FC 1\nEND_FUNCTION\n");
		try (StandInServer.Context context = StandInServer.install(StandInServer.PASSWORD))
		{
			PLCProgram program = new PLCProgram(GlipsPlugin.getGlipsServer(), "E1", null, new AutomationSquareAccess(), null);
			try
			{
				// no right is associated to the program: 402 drives the rights dialog
				program.run("run/s7qual", "main.awl", new byte[0]);
				fail("run without a right");
			}
			catch (HTTPStatusException e)
			{
				assertEquals(402, e.getCode());
			}
		}
	}

	@Test
	public void theZippedFilesAndCommandLineOfARunReachTheServer() throws Exception
	{
		StandInServer.seed("M1", "s7");
		StandInServer.addRight("RKM", "s7qual");
		IFile source = mock(IFile.class);
		when(source.getName()).thenReturn("bloc é.awl");
		// thenAnswer builds a fresh stream on each call, so the contents can be read more than
		// once.
		when(source.getContents()).thenAnswer(i -> new ByteArrayInputStream("FUNCTION FC 2\nEND_FUNCTION\n".getBytes()));
		SelectionZipper zipper = new SelectionZipper();
		zipper.setSelection(new StructuredSelection(source));
		// The zip is built before the server is installed; its bytes become the upload of the run.
		zipper.zip();

		String log;
		try (StandInServer.Context context = StandInServer.install(StandInServer.PASSWORD))
		{
			PLCProgram program = new PLCProgram(GlipsPlugin.getGlipsServer(), "M1", null, new AutomationSquareAccess(), null);
			// The association must succeed before the run, since the first test shows that a run
			// without a right is refused.
			assertTrue(program.associate("M1", "s7qual", "RKM"));
			// The file name is quoted because it contains a space; the log check below expects the
			// quoted argument kept whole and the arguments joined by tabs.
			Process process = program.run("run/s7qual", "--verbose \"bloc é.awl\"", zipper.getByteArrayOutputStream().toByteArray());
			// The whole output is read as UTF-8 inside the context, before the server is removed.
			log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}

		// The upload is expected under the program id's files folder, with its accented name
		// intact.
		Path files = StandInServer.data().resolve("M1/files");
		assertEquals("FUNCTION FC 2\nEND_FUNCTION\n", Files.readString(files.resolve("bloc é.awl")));
		assertTrue(log, log.startsWith("INFO:Command line = s7qual\t--verbose\tbloc é.awl"));
	}
}
