/*
 * Walks the server calls of the New PLC Checker project wizard for a new program, against
 * StandInServer. The right and the rule set are seeded in the server's data directory before
 * install. The page's lookups then pick the STEP 7 type, its right and its std rule set, and the
 * finish steps create, associate and fetch. Files written into the mocked program folder are kept
 * in a shared map, so what createProgramDataFile and copyFile write can be read back.
 */
package fr.zallavel.glips.qualimeter.core.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.core.IasSupportedFeatures;
import fr.zallavel.glips.core.IasSupportedFeatures.Type;
import fr.zallavel.glips.remote.AssociateRights;
import fr.zallavel.glips.remote.AssociateRules;
import fr.zallavel.glips.remote.EclipseGlipsAuthenticator;
import fr.zallavel.glips.remote.RuleSetFile;
import fr.zallavel.glips.remote.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * The New PLC Checker project wizard's server side for a new program, as its page (PLC
 * types, rights, rule sets) and doFinish do: the program is created on the stand-in server with
 * the right a test's request added and the chosen rule set, which is fetched into the folder.
 */
public class NewPlcCheckerProjectTest
{
	@Test
	public void aNewProgramGetsItsRightAndRuleSet() throws Exception
	{
		// Seeds the server before install so that the rights offered for the qual tool include
		// RW1.
		StandInServer.addRight("RW1", "qual");
		// Rule sets sit under rulesets/tool/set; here s7qual/std holds one file, which comes first
		// in the std entry of getRulesSetMap.
		Path sets = Files.createDirectories(StandInServer.data().resolve("rulesets/s7qual/std"));
		Files.writeString(sets.resolve("base.gqr"), "<rules id=\"BASE\"/>");
		Map<String, byte[]> written = new HashMap<String, byte[]>();
		IFolder folder = folder(written);

		try (StandInServer.Context context = StandInServer.install(StandInServer.PASSWORD))
		{
			// the page: the PLC type chosen in the list, its right and rule set lists
			IasSupportedFeatures structure = IasSupportedFeatures.getInstance();
			// Picks the PLC type by its description, as the page lists types; get() fails the test
			// if STEP 7 is not offered for qual.
			Type s7 = structure.getSupportedPLC("qual").stream().filter(t -> t.getDescription().equals("STEP 7")).findFirst().get();
			String toolName = structure.getToolName("qual", s7.getName());
			AssociateRights rights = new AssociateRights(toolName);
			// This call's result is discarded: it is made for its effect on the map read next,
			// which is keyed by the label shown on the page.
			rights.getAvailableKeys(toolName);
			String right = rights.getAvailableKeysMap().get("Test right - qual - RW1 - Renewable");
			RuleSetFile rules = new AssociateRules(s7.getName()).getRulesSetMap().get("std").get(0);
			assertEquals("base.gqr", rules.getFilename());

			// doFinish
			PLCProgram.createProgramDataFile(folder, GlipsPlugin.getGlipsServer(), "Plant", "Line", s7.getId(), s7.getName(),
					s7.getDescription(), "new line");
			// The program is built from the folder, whose .programdata the previous call wrote
			// into the map.
			PLCProgram program = new PLCProgram(folder, new EclipseGlipsAuthenticator(), null);
			program.associate(program.getKey(), toolName, right);
			assertTrue(program.associateRuleSet(rules.getPath(), program.getKey()));
			program.copyFile(rules.getFilename(), folder.getFile(rules.getFilename()), new NullProgressMonitor());

			assertEquals("<rules id=\"BASE\"/>", new String(written.get("base.gqr")));
			// The server keeps each program under its key in program.properties; the right, rule
			// set path and type recorded there are checked.
			String stored = Files.readString(StandInServer.data().resolve(program.getKey()).resolve("program.properties"));
			assertTrue(stored, stored.contains("right.s7qual=RW1") && stored.contains("rules=s7qual/std/base.gqr")
					&& stored.contains("type=s7"));
		}
	}

	/**
	 * A program folder "Line" whose files keep what is written into them.
	 */
	private static IFolder folder(Map<String, byte[]> written)
	{
		// The folder's files and the project's Line/.programdata are mocks over the same map, so a
		// file created through one is seen through the other.
		IFolder folder = mock(IFolder.class);
		IProject project = mock(IProject.class);
		when(folder.getProject()).thenReturn(project);
		when(folder.getProjectRelativePath()).thenReturn(new org.eclipse.core.runtime.Path("Line"));
		when(folder.getFile(anyString())).thenAnswer(i -> file(i.getArgument(0), written));
		when(project.getFile(new org.eclipse.core.runtime.Path("Line/.programdata"))).thenAnswer(i -> file(".programdata", written));
		return folder;
	}

	private static IFile file(String name, Map<String, byte[]> written) throws Exception
	{
		IFile file = mock(IFile.class);
		when(file.getName()).thenReturn(name);
		// exists, getContents and create all go through the map by name, so a file exists only
		// once created. getContents on an unwritten name builds a stream over null and throws.
		when(file.exists()).thenAnswer(i -> written.containsKey(name));
		when(file.getContents()).thenAnswer(i -> new ByteArrayInputStream(written.get(name)));
		doAnswer(i -> written.put(name, ((InputStream) i.getArgument(0)).readAllBytes())).when(file).create(any(InputStream.class),
				anyBoolean(), any());
		return file;
	}
}
