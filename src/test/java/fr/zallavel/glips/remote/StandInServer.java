/*
 * Starts one GlipsServerStub per JVM in a temporary data folder and seeds programs and rights into
 * it. It also installs the plug-in context the client code needs. url() is the lazy starting
 * point: seed, data and addRight call it first, so data and server are set before use. install
 * builds a Context of static mocks and in-memory secure storage, then applies and stores
 * credentials. Closing the Context undoes the mocks and plug-in fields, so tests must close it, as
 * the try-with-resources blocks do.
 */
package fr.zallavel.glips.remote;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import fr.zallavel.glips.core.GlipsPlugin;

import glips.stub.GlipsServerStub;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;

/**
 * Test support: the analysis-server stand-in of stubs/server, started once per test JVM on
 * 127.0.0.1 (any free port), and the plug-in context a plain JVM lacks: Equinox secure storage
 * (an in-memory node), Platform.getOS, and the platform and remote plug-in instances (a mock
 * bundle, a temporary state location). Not a test.
 */
public final class StandInServer
{
	/**
	 * The credentials the server is started with; install takes the password separately so a test
	 * can pass another one.
	 */
	public static final String USER = "tester";
	public static final String PASSWORD = "secret";

	/**
	 * Shared by every test in the JVM and set together, only on the first url() call.
	 */
	private static Path data;
	private static GlipsServerStub server;

	private StandInServer()
	{
	}

	/**
	 * @return the stand-in's base URL, e.g. http://127.0.0.1:40123 (started on first call)
	 */
	public static synchronized String url() throws IOException
	{
		// synchronized with the null check makes the server start once even under concurrent
		// calls.
		if (server == null)
		{
			data = Files.createTempDirectory("glips-stand-in");
			// Port 0 picks any free port; getPort returns the bound one.
			server = GlipsServerStub.start(0, data, USER, PASSWORD);
			// The server closes at JVM exit; the temporary data folder is not removed here.
			Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		}
		return "http://127.0.0.1:" + server.getPort();
	}

	/**
	 * Seeds a program in the stand-in's data folder.
	 *
	 * @param key the program code
	 * @param type the program type, e.g. s7
	 * @param files pairs of path and contents
	 */
	public static void seed(String key, String type, String... files) throws IOException
	{
		url();
		Path dir = data.resolve(key);
		Files.createDirectories(dir.resolve("files"));
		// The program's owner is USER, the user the server was started with.
		Files.writeString(dir.resolve("program.properties"), "customer=" + USER + "\nproject=Plant\nprogram=Line 1\ntype=" + type
				+ "\ndescription=seeded\n");
		// Walks the arguments in pairs; a trailing path without contents is skipped. Five
		// arguments give pairs (0,1) and (2,3), and index 4 is ignored.
		for (int i = 0; i + 1 < files.length; i += 2)
		{
			// Paths may include folders, which are created before the write.
			Path file = dir.resolve("files").resolve(files[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, files[i + 1]);
		}
	}

	/**
	 * @return the stand-in's data folder
	 */
	public static Path data() throws IOException
	{
		url();
		return data;
	}

	/**
	 * Adds a right, as the stand-in's test-only request does.
	 */
	public static void addRight(String id, String tool) throws IOException
	{
		url();
		server.addRight(id, tool, "Test right", "Renewable");
	}

	/**
	 * The plug-in context a test runs in; closing it removes the mocks.
	 */
	public static final class Context implements AutoCloseable
	{
		/** The static mock of Platform (real methods, but getOS): tests may stub more on it. */
		public final MockedStatic<Platform> platform = mockStatic(Platform.class, CALLS_REAL_METHODS);
		/**
		 * Unstubbed static methods of this mock return null; install stubs getDefault.
		 */
		private final MockedStatic<SecurePreferencesFactory> storage = mockStatic(SecurePreferencesFactory.class);
		/** The secure storage node (in memory). */
		public final ISecurePreferences node = mock(ISecurePreferences.class);

		@Override
		public void close() throws Exception
		{
			// Access defaults are restored while the static mocks are still active, then the mocks
			// are closed.
			AutomationSquareAccess.restoreDefaults();
			storage.close();
			platform.close();
			// Clears the static plugin fields of GlipsPlugin and RemotePlugin, so the next test
			// does not see these instances.
			setField(GlipsPlugin.class, null, "plugin", null);
			setField(RemotePlugin.class, null, "plugin", null);
		}
	}

	/**
	 * Installs the plug-in context (in-memory secure storage, Linux, the platform and remote
	 * plug-ins), then applies and stores the stand-in's address and the given credentials as the
	 * preference page's OK does.
	 *
	 * @param password the password to store
	 * @return the context, to close after the test
	 */
	public static Context install(String password) throws Exception
	{
		// Calling url() first starts the server if needed, before any mock is installed.
		String base = url();
		Context context = new Context();
		// Only getOS is stubbed; other Platform methods run for real.
		context.platform.when(Platform::getOS).thenReturn(Platform.OS_LINUX);
		// One map backs the node. Values keep their type, so getBoolean returns whatever
		// putBoolean stored, and the encrypt flags are ignored.
		Map<String, Object> store = new HashMap<String, Object>();
		ISecurePreferences node = context.node;
		// Every child path returns the same node, so all paths share one flat key space.
		when(node.node(anyString())).thenReturn(node);
		doAnswer(i -> store.put(i.getArgument(0), i.getArgument(1))).when(node).put(anyString(), any(), anyBoolean());
		doAnswer(i -> store.put(i.getArgument(0), i.getArgument(1))).when(node).putBoolean(anyString(), anyBoolean(), anyBoolean());
		when(node.get(anyString(), any())).thenAnswer(i -> store.getOrDefault(i.getArgument(0), i.getArgument(1)));
		when(node.getBoolean(anyString(), anyBoolean())).thenAnswer(i -> store.getOrDefault(i.getArgument(0), i.getArgument(1)));
		// removeNode clears everything stored.
		doAnswer(i -> { store.clear(); return null; }).when(node).removeNode();
		context.storage.when(SecurePreferencesFactory::getDefault).thenReturn(node);

		// The plug-ins are constructed directly, and their Plugin superclass fields are set by
		// reflection to a mock bundle and, for GlipsPlugin, a new temporary state location.
		GlipsPlugin platform = new GlipsPlugin();
		setField(Plugin.class, platform, "bundle", mock(Bundle.class));
		setField(Plugin.class, platform, "stateLocation", org.eclipse.core.runtime.Path.fromOSString(
				Files.createTempDirectory("glips-state").toString()));
		RemotePlugin remote = new RemotePlugin();
		setField(Plugin.class, remote, "bundle", mock(Bundle.class));

		// Restoring defaults before applying keeps values left by an earlier test out of this one.
		AutomationSquareAccess.restoreDefaults();
		// as the preference page's OK does: apply, then store
		AutomationSquareAccess.setAutomationSquareAccessData(false, false, false, false, base + "/", USER, password, "", "", false,
				"Basic", "", "");
		// Same arguments as the apply call; the "/" suffix matches the server property
		// ProgramFiles writes.
		AutomationSquareAccess.storeAutomationSquareAccessData(false, false, false, false, base + "/", USER, password, "", "", false,
				"Basic", "", "");
		return context;
	}

	/**
	 * A null object sets a static field. getDeclaredField does not search superclasses, so owner
	 * must be the declaring class, such as Plugin for "bundle".
	 */
	private static void setField(Class<?> owner, Object object, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}
}
