package fr.zallavel.glips.qualimeter.unity.core;

import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.bundle;
import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.file;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import fr.zallavel.glips.qualimeter.core.ResultBuilderFixture;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;

/**
 * The Unity result builder fed sample.xef and a checker log writes a GQRE holding the
 * Unity structure of the project (types, sections by task, variables by kind) and the messages.
 */
public class ResultBuilderTest
{
	static final String RULES = "<rulesGroup id=\"UNITY\"><rulesGroup id=\"G1\" name=\"Naming\">"
			+ "<symbolCheck id=\"C1\" name=\"Comments\" severity=\"warning\"/>"
			+ "<symbolCheck id=\"U1\" name=\"Unused instances\" severity=\"error\"/>"
			+ "</rulesGroup></rulesGroup>";

	static final String LOG = "rule=3; errno=NO_COMMENT; location=Conveyor-MAST-Main; variable=start; message=start has no comment\n"
			+ "rule=4; errno=UNUSED; variable=Pump2; message=Pump2 is never called\n"
			+ "rule=4; errno=UNUSED; location=Conveyor-DFB-Valve-3; variable=close; message=close is never written\n"
			+ "rule=4; errno=UNUSED; location=Conveyor-EVIO-Alarm; message=Alarm is never triggered";

	/**
	 * @return the result document built from the project in that file (.xef, or .zef with the
	 *         unitpro.xef taken from it)
	 */
	static Document build(IFile source, IFile xefFromZef) throws Exception
	{
		ResultBuilderFixture fixture = new ResultBuilderFixture();
		ResultBuilder builder = new ResultBuilder(file("rules.gqr", RULES), null, source, fixture.resultFile(), xefFromZef)
		{
			@Override
			protected Bundle getBundle()
			{
				return bundle("fr.zallavel.glips.qualimeter.unity");
			}
		};
		builder.start(new NullProgressMonitor());
		return fixture.build(builder, LOG);
	}

	static IFile xef(String name, String resource) throws Exception
	{
		try (InputStream sample = ResultBuilderTest.class.getResourceAsStream(resource))
		{
			IFile file = file(name, new String(sample.readAllBytes(), StandardCharsets.UTF_8));
			when(file.getFileExtension()).thenReturn(name.substring(name.lastIndexOf('.') + 1));
			return file;
		}
	}

	private static String xpath(Document gqre, String expression) throws Exception
	{
		return XPathFactory.newInstance().newXPath().evaluate(expression, gqre);
	}

	/**
	 * Types, sections under their task, variables sorted by the kind of their type, and the
	 * messages under the section, variable or event they name.
	 */
	@Test
	public void resultShowsTheUnityStructureAndTheMessages() throws Exception
	{
		Document gqre = build(xef("sample.xef", "sample.xef"), null);

		assertEquals("Conveyor", xpath(gqre, "//*[@id='application']/@name"));
		assertEquals("Recipe,Recipes", xpath(gqre, "concat(//*[@id='types_ddt_derives']/DDTSource[1]/@name,',',"
				+ "//*[@id='types_ddt_derives']/DDTSource[2]/@name)"));
		assertEquals("STSource", xpath(gqre, "name(//*[@id='types_fb_derives']/FBSource[@name='Valve']/*[@name='Body'])"));
		assertEquals("STSource", xpath(gqre, "name(//*[@id='mast']/*[@id='mast.main'])"));
		assertEquals("LDSource", xpath(gqre, "name(//*[@id='evio']/*[@id='evio.alarm'])"));
		String folder = "//*[@id='variables_et_instances_fb.%s']/%s/@name";
		assertEquals("start", xpath(gqre, String.format(folder, "variables_elementaires", "EDT")));
		assertEquals("Current", xpath(gqre, String.format(folder, "variables_derivees", "DDT")));
		assertEquals("Input1", xpath(gqre, String.format(folder, "variables_derivees_e_s", "IODDT")));
		assertEquals("Valve1", xpath(gqre, String.format(folder, "instances_fb_derive", "instanceDFB[1]")));
		assertEquals("Timer1", xpath(gqre, String.format(folder, "instances_fb_elementaire", "EFB")));

		assertEquals("start has no comment", xpath(gqre, "//*[@id='mast.main']/warning/@name"));
		assertEquals("Pump2 is never called", xpath(gqre, "//instanceDFB[@name='Pump2']/error/@name"));
		assertEquals("close is never written", xpath(gqre, "//FBSource[@name='Valve']/error/@name"));
		assertEquals("Alarm is never triggered", xpath(gqre, "//*[@id='evio.alarm']/error/@name"));
	}

	/**
	 * A truncated .xef stops the run instead of giving a result without the project's structure.
	 */
	@Test(expected = IllegalStateException.class)
	public void truncatedXefStopsTheRun() throws Exception
	{
		IFile truncated = file("plant.xef", "<FEFExchangeFile><contentHeader name=\"Conveyor\">");
		when(truncated.getFileExtension()).thenReturn("xef");
		build(truncated, null);
	}

	/**
	 * A .zef is read through the unitpro.xef generated from it.
	 */
	@Test
	public void zefIsReadThroughItsGeneratedXef() throws Exception
	{
		Document gqre = build(xef("plant.zef", "protected.xef"), xef("unitpro.xef", "sample.xef"));

		assertEquals("Pump1", xpath(gqre, "//*[@id='variables_et_instances_fb.instances_fb_derive']/instanceDFB[2]/@name"));
	}
}
