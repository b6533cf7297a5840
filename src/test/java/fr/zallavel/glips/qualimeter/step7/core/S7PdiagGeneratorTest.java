/*
 * Runs S7PdiagGenerator.generateS7PdiagSimulator on one SCL and one AWL file and captures the
 * PDIAG.S7 text it creates. The AWL file's parent folder gives the output path through its
 * project-relative path and its project. The text written to IFile.create is collected as UTF-8
 * and compared with the expected organization block.
 */
package fr.zallavel.glips.qualimeter.step7.core;

import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.junit.Test;

/**
 * The PDIAG.S7 of a Step 7 run: an organization block assigning the diagnostic texts of the AWL
 * sources, written next to the first AWL file
 */
public class S7PdiagGeneratorTest
{
	@Test
	public void diagnosticTextsOfTheAwlFilesMakeTheEmulationBlock() throws Exception
	{
		// Only "Motor fault" and "Valve stuck" reach the output. The "#hidden" text and the
		// indented line are left out. Both remaining ids are 61103, so the indented one is dropped
		// for its leading spaces, not for its id.
		IFile awl = file("MAIN.AWL", "FUNCTION_BLOCK FB 10\n<At id=\"6100B\">Motor fault</At>\n<At id=\"6100C\">#hidden</At>\n"
				+ "  <At id=\"61103\">indented</At>\n<At id=\"61103\">Valve stuck</At>\nEND_FUNCTION_BLOCK\n");
		// The generator selects sources by extension, so each file mock gets its extension
		// stubbed.
		when(awl.getFileExtension()).thenReturn("AWL");
		IFolder folder = mock(IFolder.class);
		when(awl.getParent()).thenReturn(folder);
		when(folder.getProjectRelativePath()).thenReturn(new Path("Step7App"));
		IProject project = mock(IProject.class);
		when(awl.getProject()).thenReturn(project);
		IFile pdiag = mock(IFile.class);
		// The output path is the AWL file's parent folder path plus PDIAG.S7. Only
		// "Step7App/PDIAG.S7" returns the pdiag mock.
		when(project.getFile(new Path("Step7App/PDIAG.S7"))).thenReturn(pdiag);
		StringBuilder written = new StringBuilder();
		// Records the stream given to create, which must be called with force true, or the builder
		// stays empty and the text assertion fails.
		doAnswer(call -> written.append(new String(((InputStream) call.getArgument(0)).readAllBytes(), StandardCharsets.UTF_8)))
				.when(pdiag).create(any(InputStream.class), eq(true), any());
		// The SCL file comes first and holds an At line. Its text must not be emitted, and it must
		// not stop the generator from reaching the AWL file after it.
		IFile scl = file("CALC.SCL", "<At id=\"6100B\">not an AWL file</At>\n");
		when(scl.getFileExtension()).thenReturn("SCL");

		// The generator returns the created file itself.
		assertSame(pdiag, S7PdiagGenerator.generateS7PdiagSimulator(new IFile[] {scl, awl}));
		// A fixed header declares glips_emulation_s7pdiag as ANY in VAR_TEMP, followed by one
		// assignment per kept text in file order, then the closing line.
		assertEquals("ORGANIZATION_BLOCK glips_emulation_OBS7PDIAG\nVAR_TEMP\nglips_emulation_s7pdiag : ANY;\nEND_VAR\nBEGIN\n"
				+ "glips_emulation_s7pdiag:=Motor fault;\nglips_emulation_s7pdiag:=Valve stuck;\nEND_ORGANIZATION_BLOCK\n", written.toString());
	}
}
