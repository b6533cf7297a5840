/*
 * Drives PluginDocument.doJustify on a temp copy of sample.gqre and checks what reaches
 * StandInServer and what is left in the document. StandInServer.seed registers program JUSTIFY1
 * first, and ProgramFiles.file gives the IFile of that program. The editor part and its input only
 * hand out that file. Mockito's mockConstruction makes every InputDialog return "reviewed" as the
 * justification text. Afterwards the server's justifications.txt holds one line per rule, and the
 * justified messages, their twins and their counts are gone from the document.
 */
package fr.zallavel.glips.qualimeter.result.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.junit.Test;
import org.mockito.MockedConstruction;
import org.w3c.dom.Element;

import fr.zallavel.glips.remote.ProgramFiles;
import fr.zallavel.glips.remote.StandInServer;

/**
 * Justify in the result viewer posts the chosen messages, one request per rule, to the
 * stand-in server of the .gqre's program (its .programdata), then removes them and their twins
 * with their counters.
 */
public class PluginDocumentJustifyTest
{
	@Test
	public void justifyPostsEachRuleToTheServer() throws Exception
	{
		StandInServer.seed("JUSTIFY1", "s7");
		// The test works on a temp copy, deleted when the JVM exits, so the resource itself stays
		// unchanged.
		File gqre = File.createTempFile("sample", ".gqre");
		gqre.deleteOnExit();
		try (InputStream sample = getClass().getResourceAsStream("sample.gqre"))
		{
			Files.copy(sample, gqre.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// the .gqre in the program folder made by the remote project wizard
		IFile file = ProgramFiles.file("JUSTIFY1", mock(IFolder.class), gqre.getName());
		// thenAnswer opens a new stream on each call, so the file can be read more than once.
		when(file.getContents()).thenAnswer(i -> new FileInputStream(gqre));
		when(file.getLocation()).thenReturn(new Path(gqre.getAbsolutePath()));
		when(file.getWorkspace()).thenReturn(mock(IWorkspace.class));
		IFileEditorInput input = mock(IFileEditorInput.class);
		when(input.getFile()).thenReturn(file);
		PluginEditorPart part = mock(PluginEditorPart.class);
		when(part.getEditorInput()).thenReturn(input);
		when(part.getInput()).thenReturn(input);
		when(part.getSite()).thenReturn(mock(IEditorSite.class));
		new PluginActionBarContributor();
		PluginDocument document = new PluginDocument(part);

		// The server install and the dialog interception last only for the try block, which is
		// where doJustify runs.
		try (StandInServer.Context context = StandInServer.install(StandInServer.PASSWORD);
				MockedConstruction<InputDialog> dialog = mockConstruction(InputDialog.class, (d, c) ->
				{
					when(d.getValue()).thenReturn("reviewed");
				}))
		{
			Element r1 = DocumentParserUtils.getElementById(document.getDocument(), "r1");
			Element s2 = DocumentParserUtils.getElementById(document.getDocument(), "s2");
			// r1 and s2 belong to two different rules, R1 and R2 in the written lines, so two
			// requests go out.
			document.doJustify(new StructuredSelection(new Object[] { r1, s2 }));
		}

		List<String> lines = Files.readAllLines(StandInServer.data().resolve("JUSTIFY1/justifications.txt"));
		// Sorted so the assertion does not depend on the order of the two requests.
		lines.sort(null);
		// Each line is tab-separated: rule_id, variables, the dialog's text as message, and an
		// entity made of variable, location and message text joined by |.
		assertEquals(List.of(
				"rule_id=R1\tvariables=tmp1\tmessage=reviewed\tentity=tmp1|MAIN:3|Variable tmp1 is badly named",
				"rule_id=R2\tvariables=x\tmessage=reviewed\tentity=x|MAIN:1|Variable x is never read"), lines);
		// The twins go too: s1 of r1 and r2 of s2.
		assertNull(DocumentParserUtils.getElementById(document.getDocument(), "s1"));
		assertNull(DocumentParserUtils.getElementById(document.getDocument(), "r2"));
		Element root = document.getDocument().getDocumentElement();
		// The root's counters after the removal: two errors left and no warnings, and node 5 has
		// no warnings either.
		assertEquals("2", root.getAttribute("errorCount"));
		assertEquals("0", root.getAttribute("warningCount"));
		assertEquals("0", DocumentParserUtils.getElementById(document.getDocument(), "5").getAttribute("warningCount"));
	}
}
