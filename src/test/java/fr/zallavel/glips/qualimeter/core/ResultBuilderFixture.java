package fr.zallavel.glips.qualimeter.core;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs a platform ResultBuilder in a plain JVM on a log and reads back the .gqre it writes.
 * The builders' getBundle() is overridden with {@link #bundle(String)}: the activators cannot be
 * loaded here, because org.eclipse.core.runtime.Plugin and IStatus come from jars signed with
 * different certificates.
 */
public final class ResultBuilderFixture
{
	private final IProgressMonitor monitor = new NullProgressMonitor();

	private byte[] written;

	/**
	 * @return a mocked bundle whose entries are the files of bundles/&lt;id&gt;/ (its /result.gqre)
	 */
	public static Bundle bundle(String id)
	{
		Bundle bundle = mock(Bundle.class);
		when(bundle.getEntry(anyString())).thenAnswer(call -> {
			File entry = new File("bundles/" + id + call.getArgument(0));
			return entry.isFile() ? entry.toURI().toURL() : null;
		});
		return bundle;
	}

	/**
	 * @return a workspace file holding the text
	 */
	public static IFile file(String name, String contents) throws Exception
	{
		IFile file = mock(IFile.class);
		when(file.getName()).thenReturn(name);
		when(file.getContents()).thenAnswer(call -> new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)));
		return file;
	}

	/**
	 * @return the result file: writing it keeps its contents and cancels the monitor, so that the
	 *         .csv (which needs the workspace) is not written
	 */
	public IFile resultFile() throws Exception
	{
		IFile file = file("prog.gqre", "");
		doAnswer(call -> {
			written = ((InputStream) call.getArgument(0)).readAllBytes();
			monitor.setCanceled(true);
			return null;
		}).when(file).create(any(InputStream.class), eq(true), any());
		return file;
	}

	/**
	 * Feeds the log lines to the builder, terminates it and parses the .gqre it wrote
	 */
	public Document build(AbstractResultBuilder builder, String log) throws Exception
	{
		for (String line : log.split("\n"))
		{
			builder.takeIntoAccount(line);
		}
		builder.terminate(monitor);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(written));
	}

	/**
	 * @return the element of the document with that id, or null
	 */
	public static Element byId(Document document, String id)
	{
		NodeList all = document.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
		{
			if (id.equals(((Element) all.item(i)).getAttribute("id")))
			{
				return (Element) all.item(i);
			}
		}
		return null;
	}
}
