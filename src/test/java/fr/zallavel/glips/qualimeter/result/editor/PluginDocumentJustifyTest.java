package fr.zallavel.glips.qualimeter.result.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;

import javax.tools.ToolProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.junit.Test;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.w3c.dom.Element;

import fr.zallavel.glips.apis.IAutomationSquareServerAccess;
import fr.zallavel.glips.apis.IGlipsEntityInfo;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.core.GlipsPlugin;

/**
 * J9: Justify in the result viewer posts the chosen messages, one request per rule, to the
 * stand-in analysis server, then removes them and their twins with their counters.
 */
public class PluginDocumentJustifyTest
{
	/**
	 * Starts stubs/server/GlipsServerStub on 127.0.0.1 (any free port) over the data folder.
	 */
	private static AutoCloseable startStandIn(Path data, Path classes) throws Exception
	{
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
				"stubs/server/GlipsServerStub.java");
		Class<?> stub = new URLClassLoader(new URL[] { classes.toUri().toURL() }).loadClass("glips.stub.GlipsServerStub");
		return (AutoCloseable) stub.getMethod("start", int.class, Path.class, String.class, String.class)
				.invoke(null, 0, data, "tester", "secret");
	}

	@Test
	public void justifyPostsEachRuleToTheServer() throws Exception
	{
		Path data = Files.createTempDirectory("standin");
		Files.createDirectories(data.resolve("P1"));
		Files.writeString(data.resolve("P1/program.properties"), "customer=c\nproject=demo\nprogram=MAIN\ntype=s7\n");
		File gqre = File.createTempFile("sample", ".gqre");
		try (InputStream sample = getClass().getResourceAsStream("sample.gqre"))
		{
			Files.copy(sample, gqre.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		IFile file = mock(IFile.class);
		when(file.getContents()).thenAnswer(i -> new FileInputStream(gqre));
		when(file.getLocation()).thenReturn(new org.eclipse.core.runtime.Path(gqre.getAbsolutePath()));
		when(file.getWorkspace()).thenReturn(mock(IWorkspace.class));
		IFileEditorInput input = mock(IFileEditorInput.class);
		when(input.getFile()).thenReturn(file);
		PluginEditorPart part = mock(PluginEditorPart.class);
		when(part.getEditorInput()).thenReturn(input);
		when(part.getInput()).thenReturn(input);
		when(part.getSite()).thenReturn(mock(IEditorSite.class));
		new PluginActionBarContributor();
		PluginDocument document = new PluginDocument(part);

		try (AutoCloseable server = startStandIn(data, Files.createTempDirectory("standin-classes"));
				MockedStatic<GlipsPlugin> plugin = mockStatic(GlipsPlugin.class);
				MockedConstruction<InputDialog> dialog = mockConstruction(InputDialog.class, (d, c) ->
				{
					when(d.getValue()).thenReturn("reviewed");
				});
				MockedConstruction<PLCProgram> programs = mockConstruction(PLCProgram.class, (p, c) ->
				{
					// the Eclipse program of the .gqre, as its .programdata gives it
					String url = "http://127.0.0.1:" + server.getClass().getMethod("getPort").invoke(server);
					fr.zallavel.glips.apis.PLCProgram program = new fr.zallavel.glips.apis.PLCProgram(url, "P1", null, access(url), null);
					when(p.getKey()).thenReturn(program.getKey());
					when(p.justify(any(), any(), any(), any(), any())).thenAnswer(j -> program.justify(j.getArgument(0),
							j.getArgument(1), j.getArgument(2), j.getArgument(3), (IGlipsEntityInfo) j.getArgument(4)));
				}))
		{
			Element r1 = DocumentParserUtils.getElementById(document.getDocument(), "r1");
			Element s2 = DocumentParserUtils.getElementById(document.getDocument(), "s2");
			document.doJustify(new StructuredSelection(new Object[] { r1, s2 }));
		}

		List<String> lines = Files.readAllLines(data.resolve("P1/justifications.txt"));
		lines.sort(null);
		assertEquals(List.of(
				"rule_id=R1\tvariables=tmp1\tmessage=reviewed\tentity=tmp1|MAIN:3|Variable tmp1 is badly named",
				"rule_id=R2\tvariables=x\tmessage=reviewed\tentity=x|MAIN:1|Variable x is never read"), lines);
		assertNull(DocumentParserUtils.getElementById(document.getDocument(), "s1"));
		Element root = document.getDocument().getDocumentElement();
		assertEquals("2", root.getAttribute("errorCount"));
		assertEquals("0", root.getAttribute("warningCount"));
		assertEquals("0", DocumentParserUtils.getElementById(document.getDocument(), "5").getAttribute("warningCount"));
	}

	/**
	 * The server access of the stand-in: its address and basic authentication.
	 */
	private static IAutomationSquareServerAccess access(String url)
	{
		IAutomationSquareServerAccess access = mock(IAutomationSquareServerAccess.class);
		when(access.getAutomationSquareServerAddress()).thenReturn(url);
		doAnswer(a -> 
		{
			((HttpURLConnection) a.getArgument(0)).setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString("tester:secret".getBytes(StandardCharsets.UTF_8)));
			return null;
		}).when(access).configureAuthorization(any());
		return access;
	}
}
