/*
 * Lets a platform ResultBuilder run in a plain JVM. start gives a plugin activator a mocked bundle
 * backed by the bundles directory, and file and resultFile supply mocked workspace files. build
 * feeds the log, terminates the builder and parses what it wrote. An instance holds the bytes
 * captured from the .gqre and .csv creations, so resultFile must come from the instance that calls
 * build, and csv has content only after build.
 */
package fr.zallavel.glips.qualimeter.core;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs a platform ResultBuilder in a plain JVM on a log and reads back the .gqre it writes: its
 * activator is started on a mocked bundle serving bundles/&lt;id&gt;/ (its /result.gqre).
 */
public final class ResultBuilderFixture
{
	/**
	 * Holds the bytes passed to create on the result file; it stays null until the builder writes,
	 * and then the parse in build fails.
	 */
	private byte[] written;

	/**
	 * Holds the bytes the builder creates as prog.csv, decoded by csv.
	 */
	private byte[] csv;

	/**
	 * @return a mocked bundle whose entries are the files of bundles/&lt;id&gt;/ (its /result.gqre)
	 */
	public static Bundle bundle(String id)
	{
		Bundle bundle = mock(Bundle.class);
		// Entry paths are appended to bundles/id as given, so they must start with a slash. A path
		// that is not a regular file returns null, as an absent bundle entry does.
		when(bundle.getEntry(anyString())).thenAnswer(call -> {
			File entry = new File("bundles/" + id + call.getArgument(0));
			return entry.isFile() ? entry.toURI().toURL() : null;
		});
		return bundle;
	}

	/**
	 * Starts the activator on a mocked context whose bundle is {@link #bundle(String)}
	 */
	public static void start(Plugin activator, String id) throws Exception
	{
		BundleContext context = mock(BundleContext.class);
		Bundle bundle = bundle(id);
		when(context.getBundle()).thenReturn(bundle);
		activator.start(context);
	}

	/**
	 * @return a workspace file holding the text
	 */
	public static IFile file(String name, String contents) throws Exception
	{
		IFile file = mock(IFile.class);
		when(file.getName()).thenReturn(name);
		// A fresh stream is made per call, so the builder can read the contents more than once.
		when(file.getContents()).thenAnswer(call -> new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)));
		return file;
	}

	/**
	 * @return the result file prog.gqre, whose written contents {@link #build} reads back
	 */
	public IFile resultFile() throws Exception
	{
		IFile file = file("prog.gqre", "");
		// The folder /ws/prog of this location is where build expects the CSV, at
		// /ws/prog/prog.csv.
		when(file.getLocation()).thenReturn(new Path("/ws/prog/prog.gqre"));
		// Only create with force true is captured; any other create call does nothing on the mock.
		doAnswer(call -> written = ((InputStream) call.getArgument(0)).readAllBytes()).when(file).create(any(InputStream.class), eq(true), any());
		return file;
	}

	/**
	 * Feeds the log lines to the builder, terminates it (the .gqre and, in the workspace's
	 * prog.csv, the .csv) and parses the .gqre it wrote
	 */
	public Document build(AbstractResultBuilder builder, String log) throws Exception
	{
		// The log is split on \n only, so a \r from Windows line ends would stay at the end of
		// each line.
		for (String line : log.split("\n"))
		{
			builder.takeIntoAccount(line);
		}
		// Deep stubs let getRoot().getFileForLocation be stubbed in one chain.
		IWorkspace workspace = mock(IWorkspace.class, RETURNS_DEEP_STUBS);
		IFile csvFile = file("prog.csv", "");
		when(workspace.getRoot().getFileForLocation(new Path("/ws/prog/prog.csv"))).thenReturn(csvFile);
		doAnswer(call -> csv = ((InputStream) call.getArgument(0)).readAllBytes()).when(csvFile).create(any(InputStream.class), eq(true), any());
		// ResourcesPlugin.getWorkspace is mocked only while terminate runs, on this thread.
		try (MockedStatic<ResourcesPlugin> resources = mockStatic(ResourcesPlugin.class))
		{
			resources.when(ResourcesPlugin::getWorkspace).thenReturn(workspace);
			builder.terminate(new NullProgressMonitor());
		}
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(written));
	}

	/**
	 * @return the .csv written by {@link #build}
	 */
	public String csv()
	{
		// The CSV is decoded as windows-1252; calling this before build, when csv is still null,
		// throws NullPointerException.
		return new String(csv, Charset.forName("windows-1252"));
	}

	/**
	 * @return the element of the document with that id, or null
	 */
	public static Element byId(Document document, String id)
	{
		// Scans every element in document order and returns the first whose id matches, so later
		// duplicates are never returned.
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
