/*
 * Seeds program A1 and a right on the server, then, inside the installed context, lists the
 * available keys for the program's first supported action and associates one. Seeding happens
 * before install because ProgramFiles and seed need only the server. The check on
 * program.properties runs after the context is closed, reading the server's data folder directly.
 */
package fr.zallavel.glips.remote.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.core.IasSupportedFeatures;
import fr.zallavel.glips.remote.AssociateRights;
import fr.zallavel.glips.remote.EclipseGlipsAuthenticator;
import fr.zallavel.glips.remote.ProgramFiles;
import fr.zallavel.glips.remote.StandInServer;

import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.junit.Test;

/**
 * Associating a right key to the program of a resource, as AssociateRightsAction does once
 * the user has chosen the action: the stand-in's rights (one a test's request added) are listed
 * and the chosen one is associated.
 */
public class AssociateRightsTest
{
	@Test
	public void theServersRightIsListedAndAssociated() throws Exception
	{
		StandInServer.seed("A1", "s7", "main.awl", "FUNCTION FC 1\nEND_FUNCTION\n");
		// The right is offered for tool "qual", the name stored on association.
		StandInServer.addRight("RK5", "qual");
		IFile file = ProgramFiles.file("A1", mock(IFolder.class), "main.awl");

		try (StandInServer.Context context = StandInServer.install(StandInServer.PASSWORD))
		{
			IasSupportedFeatures structure = IasSupportedFeatures.getInstance();
			PLCProgram program = new PLCProgram(file, new EclipseGlipsAuthenticator(), null);
			// The program type comes from the seeded "type=s7"; the test takes the first supported
			// action for that type.
			IasSupportedFeatures.Action s7 = structure.getSupportedActionsByType(program.getType()).get(0);
			assertEquals("s7qual", s7.getExec());
			String toolName = structure.getToolFromAction(s7).getName();

			AssociateRights associate = new AssociateRights(s7.getExec());
			// Fills the keys map as a side effect; it is read through getAvailableKeysMap.
			associate.getAvailableKeys(program, toolName);
			// Keys are shown as "label - tool - id - kind", built from addRight's "Test right" and
			// "Renewable".
			assertEquals("RK5", associate.getAvailableKeysMap().get("Test right - qual - RK5 - Renewable"));
			assertTrue(program.associate(program.getKey(), toolName, "RK5"));
		}

		// The server persisted the association in the program's properties as right.qual=RK5.
		String stored = Files.readString(StandInServer.data().resolve("A1/program.properties"));
		assertTrue(stored, stored.contains("right.qual=RK5"));
	}
}
