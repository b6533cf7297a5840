/*
 * Runs the launch delegate on a real external process, with the Eclipse workspace replaced by
 * mocks, then checks the problem markers made from the process output. setUp plants a mocked
 * Workspace into ResourcesPlugin's private fields by reflection, because the delegate's output
 * thread is beyond a Mockito static mock. tearDown clears those fields and the GlipsString message
 * table. launch supplies the configuration attributes and drains the process streams under a
 * static DebugPlugin mock. markers then reads back every attribute map set on the single marker
 * mock.
 */
package fr.zallavel.glips.launcher.glips_glips.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import fr.zallavel.glips.core.GlipsString;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

/**
 * The GLIPS check: the delegate runs the checker (the stand-in of stubs/glips-checker) and its
 * output thread turns the reported lines into problem markers.
 */
public class LaunchConfigurationDelegateTest
{
	/**
	 * This is the shared prefix of the configuration keys; launch appends LOCATION, SOURCE_FILE,
	 * WORKING_DIRECTORY and PACKAGE_PATH to it.
	 */
	private static final String ATTR = "org.eclipse.ui.externaltools.ATTR_";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IWorkspaceRoot root;
	private IFile glipsFile;
	/**
	 * One marker mock is returned for every createMarker call, so all findings arrive as
	 * successive setAttributes calls on it, in order.
	 */
	private IMarker created;
	private File source;

	/** The workspace: ActionThread reads it from its own thread, where static mocks do not reach. */
	@Before
	public void setUp() throws Exception
	{
		Workspace workspace = mock(Workspace.class);
		root = mock(IWorkspaceRoot.class);
		when(workspace.getRoot()).thenReturn(root);
		// Runs the workspace runnable at once on the calling thread, so marker work passed to
		// workspace.run happens immediately instead of being scheduled.
		doAnswer(run -> { ((IWorkspaceRunnable) run.getArgument(0)).run(null); return null; })
				.when(workspace).run(any(IWorkspaceRunnable.class), any(), anyInt(), any());
		ResourcesPlugin plugin = mock(ResourcesPlugin.class);
		// The nested customizer class is loaded by name. The fields set next link the plugin to
		// the customizer and the customizer to the workspace mock, so a workspace read through
		// ResourcesPlugin on any thread gets the mock.
		Object customizer = mock(Class.forName(ResourcesPlugin.class.getName() + "$WorkspaceInitCustomizer"));
		set(customizer, "workspace", workspace);
		set(plugin, "workspaceInitCustomizer", customizer);
		set(null, "plugin", plugin);

		source = folder.newFile("check.glips");
		glipsFile = mock(IFile.class);
		when(glipsFile.getWorkspace()).thenReturn(workspace);
		created = mock(IMarker.class);
		when(glipsFile.createMarker(IMarker.PROBLEM)).thenReturn(created);
		// Only the source path resolves to the mocked IFile; any other path gets null from the
		// unstubbed mock.
		when(root.getFileForLocation(new Path(source.getPath()))).thenReturn(glipsFile);
		// There are no markers by default, so the removal of earlier markers has nothing to delete
		// unless a test replaces this stub.
		when(root.findMarkers(null, true, IResource.DEPTH_INFINITE)).thenReturn(new IMarker[0]);

		Properties messages = new Properties();
		// This template has a {location} placeholder, which the first test expects filled as
		// "Missing ';' at 4:14". Keys without a template, such as trailing_blank, come out as the
		// raw key.
		messages.setProperty("missing_semicolon", "Missing ';' at {location}");
		setGlipsMessages(messages);
	}

	@After
	public void tearDown() throws Exception
	{
		set(null, "plugin", null);
		setGlipsMessages(null);
	}

	@Test
	public void checkerOutputBecomesMarkersOnTheReportedLines() throws Exception
	{
		Files.writeString(source.toPath(), "procedure Check is\n   Count : Integer;\nbegin\n   Count := 1\n"
				+ "   Count := Count + 1;   \n   Count := Count" + " + 1".repeat(30) + ";\n");
		// Only the problem marker on a glips resource counts as old output; the marker whose
		// resource has no extension must survive.
		IMarker old = marker("glips", IMarker.PROBLEM);
		IMarker other = marker(null, IMarker.PROBLEM);
		when(root.findMarkers(null, true, IResource.DEPTH_INFINITE)).thenReturn(new IMarker[] { other, old });

		// The checker script path is resolved against the test's working directory.
		launch(new File("stubs/glips-checker/g2g").getAbsolutePath());

		verify(old).delete();
		verify(other, never()).delete();
		List<Map<String, Object>> markers = markers(4);
		assertMarker(markers.get(0), 4, IMarker.SEVERITY_ERROR, "Missing ';' at 4:14");
		assertMarker(markers.get(1), 5, IMarker.SEVERITY_INFO, "trailing_blank");
		assertMarker(markers.get(2), 6, IMarker.SEVERITY_WARNING, "line_too_long");
		assertMarker(markers.get(3), 1, IMarker.SEVERITY_ERROR, "missing_end");
	}

	@Test
	public void linesTheFirstParseRejectsAreMarkedOnTheSource() throws Exception
	{
		// a tool that prints lines of both layouts, and lines neither parse takes
		File tool = folder.newFile("tool");
		// The script prints a finding with no file at fatal level, and a finding on the source
		// whose line number is "x". It also prints a finding on a path outside the workspace, plus
		// task, progress and count lines that are not findings.
		Files.writeString(tool.toPath(), "#!/bin/sh\ncat <<'EOF'\nTask=GLIPS check\n"
				+ "error=missing_or_malformed_key level=fatal\n"
				+ "error=bad_line level=warning file=" + source + " line x column 1 location=x : 1\n"
				+ "error=elsewhere level=error file=/outside/other.glips line 2 column 1 location=2 : 1\n"
				+ "Progress : 100 %\n1 finding(s)\nEOF\n");
		// The script must be executable so the process can start it directly through its /bin/sh
		// line.
		tool.setExecutable(true);
		launch(tool.getPath());

		// Only two markers are expected: the fatal line is raised at error severity, and the line
		// with an unreadable number becomes a warning with no line attribute. The finding on
		// /outside/other.glips gives none, since the mocked root resolves only the source path.
		List<Map<String, Object>> markers = markers(2);
		assertEquals(IMarker.SEVERITY_ERROR, markers.get(0).get(IMarker.SEVERITY));
		assertEquals("missing_or_malformed_key", markers.get(0).get(IMarker.MESSAGE));
		assertEquals(IMarker.SEVERITY_WARNING, markers.get(1).get(IMarker.SEVERITY));
		assertFalse(markers.get(1).containsKey(IMarker.LINE_NUMBER));
	}

	private void launch(String location) throws Exception
	{
		ILaunchConfiguration configuration = mock(ILaunchConfiguration.class);
		when(configuration.getAttribute(ATTR + "LOCATION", "")).thenReturn(location);
		when(configuration.getAttribute(ATTR + "SOURCE_FILE", "")).thenReturn(source.getPath());
		when(configuration.getAttribute(ATTR + "WORKING_DIRECTORY", "")).thenReturn(folder.getRoot().getPath());
		// This is the package path as the configuration stores it: a -L option and a quoted
		// directory, padded with spaces.
		when(configuration.getAttribute(ATTR + "PACKAGE_PATH", "")).thenReturn(" -L \"" + folder.getRoot() + "\" ");
		// DebugPlugin's static methods are mocked only on this thread and only inside this block.
		try (MockedStatic<DebugPlugin> debug = mockStatic(DebugPlugin.class))
		{
			debug.when(DebugPlugin::getDefault).thenReturn(mock(DebugPlugin.class));
			// the console reads the process streams, which feeds the merged stream
			debug.when(() -> DebugPlugin.newProcess(any(ILaunch.class), any(Process.class), anyString()))
					.thenAnswer(newProcess -> { drain(newProcess.getArgument(1)); return mock(IProcess.class); });
			new LaunchConfigurationDelegate().launch(configuration, "run", mock(ILaunch.class), new NullProgressMonitor());
		}
	}

	private static void assertMarker(Map<String, Object> marker, int line, int severity, String message)
	{
		assertEquals(line, marker.get(IMarker.LINE_NUMBER));
		assertEquals(severity, marker.get(IMarker.SEVERITY));
		assertEquals(message, marker.get(IMarker.MESSAGE));
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> markers(int count) throws Exception
	{
		// Captures each attribute map set on the shared marker; getAllValues keeps call order,
		// which the tests index by finding.
		ArgumentCaptor<Map<String, Object>> attributes = ArgumentCaptor.forClass(Map.class);
		// times(count) fails when more or fewer markers were created than expected.
		verify(glipsFile, times(count)).createMarker(IMarker.PROBLEM);
		verify(created, times(count)).setAttributes(attributes.capture());
		return attributes.getAllValues();
	}

	/**
	 * Builds a marker whose resource has the given extension; null gives a resource without one.
	 */
	private static IMarker marker(String extension, String type) throws Exception
	{
		IResource resource = mock(IResource.class);
		when(resource.getFileExtension()).thenReturn(extension);
		IMarker marker = mock(IMarker.class);
		when(marker.getResource()).thenReturn(resource);
		when(marker.getType()).thenReturn(type);
		return marker;
	}

	/** Reads both process streams to their end on other threads, as the console does. */
	private static void drain(Process process)
	{
		for (InputStream stream : new InputStream[] { process.getInputStream(), process.getErrorStream() })
		{
			// Each stream is read to its end and discarded, and a read error just ends that
			// thread.
			new Thread(() -> { try { stream.transferTo(OutputStream.nullOutputStream()); } catch (Exception e) { } }).start();
		}
	}

	private static void setGlipsMessages(Properties messages) throws Exception
	{
		// GlipsString keeps its messages in a private static field. Replacing the field gives the
		// delegate a known table, and passing null clears it.
		Field values = GlipsString.class.getDeclaredField("values");
		values.setAccessible(true);
		values.set(null, messages);
	}

	private static void set(Object target, String name, Object value) throws Exception
	{
		// A null target means a static field of ResourcesPlugin. Otherwise the search starts at
		// the runtime class, which for a Mockito mock is a generated subclass, so it climbs until
		// a class declares the name.
		Class<?> type = target == null ? ResourcesPlugin.class : target.getClass();
		while (type.getSuperclass() != null && !hasField(type, name)) type = type.getSuperclass();
		// If no class declares the name, the climb stops at Object and getDeclaredField throws
		// NoSuchFieldException.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static boolean hasField(Class<?> type, String name)
	{
		for (Field field : type.getDeclaredFields()) if (field.getName().equals(name)) return true;
		return false;
	}
}
