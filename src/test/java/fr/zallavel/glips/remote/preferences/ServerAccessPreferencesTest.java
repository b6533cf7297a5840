package fr.zallavel.glips.remote.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.verify;

import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.PLCProgram;
import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.remote.AutomationSquareAccess;
import fr.zallavel.glips.remote.StandInServer;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The server address, user and password the preference page applies and stores are kept in
 * secure storage and used by the requests to the stand-in server.
 */
public class ServerAccessPreferencesTest
{
	@Test
	public void storedAddressAndCredentialsAreReadBackAndAccepted() throws Exception
	{
		try (StandInServer.Context context = StandInServer.install(StandInServer.PASSWORD))
		{
		// the password is stored encrypted
		verify(context.node).put("3", StandInServer.PASSWORD, true);

		// forget the values in memory, as a restart does: they come back from the storage
		Field initialized = AutomationSquareAccess.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		// The set is given a null target, which works only because the field is static.
		initialized.set(null, false);
		AutomationSquareAccess access = new AutomationSquareAccess();
		assertEquals(StandInServer.url(), GlipsPlugin.getGlipsServer());
		assertEquals(StandInServer.USER, access.getAutomationSquareUserName());
		assertEquals(StandInServer.PASSWORD, access.getAutomationSquarePassword());

		String features = new PLCProgram(GlipsPlugin.getGlipsServer(), null, access, null).getSupportedFeatures();
		assertTrue(features, features.contains("<exec>s7qual</exec>"));
		}
	}

	@Test
	public void restoreDefaultsGivesTheDefaultsAndOkStoresThem() throws Exception
	{
		try (StandInServer.Context context = StandInServer.install(StandInServer.PASSWORD))
		{
		AutomationSquareAccess.restoreDefaults();
		AutomationSquareAccess access = new AutomationSquareAccess();
		assertNotEquals(StandInServer.url() + "/", access.getAutomationSquareServerAddress());
		assertEquals("", access.getAutomationSquareUserName());
		assertEquals("", access.getAutomationSquarePassword());
		assertTrue(AutomationSquareAccess.useWebBrowserProxy());

		AutomationSquareAccess.store();
		verify(context.node).put("3", "", true);
		}
	}

	@Test
	public void aPasswordChangedOnThePageIsSentAtTheNextRequest() throws Exception
	{
		try (StandInServer.Context context = StandInServer.install("wrong"))
		{
		// The program is built before the right password is applied and reused afterwards, so the
		// second request passing shows the access data is read at request time.
		PLCProgram program = new PLCProgram(GlipsPlugin.getGlipsServer(), null, new AutomationSquareAccess(), null);
		try
		{
			program.getSupportedFeatures();
			fail("the stand-in accepted a wrong password");
		}
		catch (HTTPStatusException e)
		{
			assertEquals(401, e.getCode());
		}

		// Apply on the page with the right password
		AutomationSquareAccess.setAutomationSquareAccessData(false, false, false, false, StandInServer.url(),
				StandInServer.USER, StandInServer.PASSWORD, "", "", false, "Basic", "", "");
		assertTrue(program.getSupportedFeatures().contains("<exec>s7qual</exec>"));
		}
	}
}
