package fr.zallavel.glips.qualimeter.pl7pro.core;

import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.bundle;
import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.file;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import fr.zallavel.glips.qualimeter.core.ResultBuilderFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;

/**
 * The PL7 Pro result builder fed sample.FEF and a checker log writes a GQRE holding
 * the PLC structure of the FEF, the messages of the log and those of the FEF attribute checks.
 */
public class ResultBuilderTest
{
	static final String RULES = "<rulesGroup id=\"PL7\" title=\"PL7 Pro rules\">"
			+ "<rulesGroup id=\"G1\" name=\"Naming\">"
			+ "<symbolCheck id=\"N1\" name=\"Variable names\" severity=\"error\" defaultResultId=\"variables\"/>"
			+ "<symbolCheck id=\"N2\" name=\"Section length\" severity=\"warning\" defaultResultId=\"programme\"/>"
			+ "</rulesGroup>"
			+ "<fefAttributeCheck id=\"F1\" name=\"Phrases\" severity=\"warning\" fefObjectName=\"source_unit_prog_.*\""
			+ " checkedAttributeName=\"nb_phrase\" checkedAttributeValue=\"[0-2]\" errorMessage=\"Section {NAME} has {NB_PHRASE} phrases\"/>"
			+ "<fefStructureCheck id=\"S1\" name=\"Modules\"><module name=\"Appli\">"
			+ "<childModule name=\"Handling\"/><childModule name=\"Sorting\"/><childModule name=\"Dosing\"/></module>"
			+ "<module name=\"Handling\"><childModule name=\"Belt\"/></module></fefStructureCheck>"
			+ "</rulesGroup>";

	static final String LOG = "rule=3; errno=BAD_NAME; location=MAST - MAIN - 2; variable=pl7_variables.tmp1; message=tmp1 is badly named\n"
			+ "rule=4; errno=TOO_LONG; location=MAST - SR0 - 1; message=SR0 is too long\n"
			+ "rule=3; matchCount=8; failCount=1";

	private static Document gqre;

	/**
	 * Runs the builder as the job does: start, the log lines, terminate.
	 */
	@BeforeClass
	public static void build() throws Exception
	{
		File fefFile = new File(ResultBuilderTest.class.getResource("sample.FEF").toURI());
		IFile fef = file("sample.FEF", Files.readString(fefFile.toPath(), StandardCharsets.ISO_8859_1));
		when(fef.getLocation()).thenReturn(new Path(fefFile.getPath()));
		ResultBuilderFixture fixture = new ResultBuilderFixture();
		ResultBuilder builder = new ResultBuilder(file("rules.gqr", RULES), null, fef, fixture.resultFile())
		{
			@Override
			public Bundle getBundle()
			{
				return bundle("fr.zallavel.glips.qualimeter.pl7pro");
			}
		};
		builder.start(new NullProgressMonitor());
		gqre = fixture.build(builder, LOG);
	}

	private static String xpath(String expression) throws Exception
	{
		return XPathFactory.newInstance().newXPath().evaluate(expression, gqre);
	}

	/**
	 * The station, the sections under their task, the DFB type: the structure of the FEF.
	 */
	@Test
	public void resultShowsTheFefStructure() throws Exception
	{
		assertEquals("Conveyor", xpath("//*[@id='station']/@name"));
		assertEquals("structuredText", xpath("name(//*[@id='taskMastSections']/*[@id='MAST.MAIN'])"));
		assertEquals("ladder", xpath("name(//*[@id='taskMastSr']/*[@id='MAST.SR0'])"));
		assertEquals("instructionList", xpath("name(//*[@id='taskFastSections']/*[@id='FAST.FAST1'])"));
		assertEquals("Valve", xpath("//*[@id='typeDFB']/typeDFB[@id='DFB.VALVE']/@name"));
	}

	/**
	 * Each log message goes under its rule and under the element its location or variable names;
	 * the counter line goes on the rule.
	 */
	@Test
	public void logMessagesAreFiledUnderTheirElements() throws Exception
	{
		assertEquals("tmp1 is badly named", xpath("//*[@id='variables.error']/variable[@name='tmp1']/error/@name"));
		assertEquals("SR0 is too long", xpath("//*[@id='MAST.SR0']/warning/@name"));
		assertEquals("8", xpath("//*[@ruleId='N1']/@matchCount"));
	}

	/**
	 * The rule names the FEF attribute in lower case, the FEF elements carry it in upper case with
	 * the GQREID of their section: only Main (3 phrases) fails, and its message is under MAST.MAIN
	 * (its NAME is written [Main], the others 'SR0').
	 */
	@Test
	public void fefAttributeCheckReportsOnlyTheFailingSection() throws Exception
	{
		assertEquals("1", xpath("count(//*[@ruleId='F1']/warning)"));
		assertEquals("Section [Main] has 3 phrases", xpath("//*[@id='MAST.MAIN']/warning/@name"));
		assertEquals("1", xpath("//*[@id='MAST.MAIN']/@warningCount"));
	}

	/**
	 * The functional modules of the configuration (PROG blocks) are compared with those the rule
	 * expects: Handling, with Belt inside it, and Sorting after it are inside Appli, Dosing is
	 * missing.
	 */
	@Test
	public void structureCheckReportsTheMissingModuleOnly() throws Exception
	{
		assertEquals("1", xpath("count(//*[@ruleId='S1']/error)"));
		assertEquals("Le module Dosing n'est pas dans le module Appli.", xpath("//*[@ruleId='S1']/error/@name"));
	}
}
