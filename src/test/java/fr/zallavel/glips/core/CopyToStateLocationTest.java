/*
 * Checks that CopyToStateLocation copies a bundle's /linux entries into the plug-in state location
 * and makes them executable. The bundle, the plug-in and Platform are mocked. The bundle lists one
 * entry whose URL serves a shell script from memory, the state location is a JUnit temporary
 * folder, and Platform.getOS reports linux only while doCopy runs.
 */
package fr.zallavel.glips.core;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;

/**
 * The external tools of a bundle's /linux folder, copied into the plugin state location, can be
 * run from there.
 */
public class CopyToStateLocationTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copiedToolsAreExecutable() throws Exception
	{
		// URL rejects a protocol that has no handler, so one is passed in; its connection returns
		// the script bytes directly.
		URL entry = new URL("bundleentry", "1.fwk", -1, "/linux/g2g", new URLStreamHandler()
		{
			@Override
			protected URLConnection openConnection(URL url)
			{
				return new URLConnection(url)
				{
					@Override public void connect() { }
					@Override public InputStream getInputStream() { return new ByteArrayInputStream("#!/bin/sh\n".getBytes()); }
				};
			}
		});
		Bundle bundle = mock(Bundle.class);
		when(bundle.findEntries("/linux", "*", true)).thenReturn(Collections.enumeration(Collections.singleton(entry)));
		Plugin plugin = mock(Plugin.class);
		when(plugin.getBundle()).thenReturn(bundle);
		File state = folder.getRoot();
		when(plugin.getStateLocation()).thenReturn(new Path(state.getPath()));

		try (MockedStatic<Platform> platform = mockStatic(Platform.class))
		{
			platform.when(Platform::getOS).thenReturn("linux");
			new CopyToStateLocation(plugin).doCopy();
		}

		// The entry's path is expected to be kept under the state folder, so /linux/g2g must
		// appear at linux/g2g.
		assertTrue(new File(state, "linux/g2g").canExecute());
	}
}
