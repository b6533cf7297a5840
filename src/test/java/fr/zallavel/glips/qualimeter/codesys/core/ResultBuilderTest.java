/*
 * Feeds a CoDeSys check log through the CoDeSys ResultBuilder with ResultBuilderFixture, then
 * inspects the resulting GQRE document and CSV summary. The plugin activator is started first so
 * the builder can read its bundle resources. The log's rule= lines name rules by number, and the
 * assertions tie rule 3 to the LEN entry of RULES.
 */
package fr.zallavel.glips.qualimeter.codesys.core;

import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.byId;
import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.file;
import static org.junit.Assert.assertEquals;

import fr.zallavel.glips.qualimeter.codesys.CodesysQualPlugin;
import fr.zallavel.glips.qualimeter.core.ResultBuilderFixture;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A CoDeSys check log through the CoDeSys ResultBuilder into a GQRE and its CSV
 */
public class ResultBuilderTest
{
	/**
	 * These are two rules in one group; only LEN, the one with a csvId, appears as a row in the
	 * expected CSV.
	 */
	static final String RULES = "<rules id=\"QUAL\"><rulesGroup id=\"NAMING\" name=\"Naming\">"
			+ "<symbolLength id=\"LEN\" csvId=\"LEN\" name=\"Short names\" minLength=\"3\" severity=\"warning\"/>"
			+ "<patternMatchingCheck id=\"JUMP\" name=\"No JMP\" expression=\"JMP\" severity=\"error\"/>"
			+ "</rulesGroup></rules>";

	@Test
	public void logGivesMessagesTwinsAndCounters() throws Exception
	{
		ResultBuilderFixture.start(new CodesysQualPlugin(), "fr.zallavel.glips.qualimeter.codesys");
		ResultBuilderFixture fixture = new ResultBuilderFixture();
		// The builder gets no second file, an empty main.exp and the fixture's result file. The
		// log then gives one finding line and one counter line per rule.
		Document gqre = fixture.build(new ResultBuilder(file("rules.gqr", RULES), null, file("main.exp", ""), fixture.resultFile()),
				"INFO:Command line = --rules\trules.gqr\tmain.exp\n"
				+ "rule=3; errno=NAME_TOO_SHORT; location=PLC_PRG (main.exp:3); variable=x; message=Short names: name 'x' is short; severity=warning\n"
				+ "rule=3; matchCount=2; failCount=1\n"
				+ "rule=4; errno=EXPRESSION_MATCHED; location=PLC_PRG (main.exp:7); variable=JMP; str=JMP lbl; message=No JMP; severity=error\n"
				+ "rule=4; matchCount=8; failCount=0\n"
				+ "filegenerated=glips-report.txt");

		Element rule = byId(gqre, "3");
		assertEquals("LEN", rule.getAttribute("ruleId"));
		Element counter = (Element) rule.getElementsByTagName("counter").item(0);
		assertEquals(rule.getFirstChild(), counter);
		// matchCount=2 and failCount=1 give this text: one failure out of two checks shows as 50%.
		assertEquals("2 checked, 1 failed (50%)", counter.getAttribute("name"));
		// Findings get ids r0 and r1 in log order. Their summary entries s0 and s1 sit under the
		// application element and point back by idref.
		Element warning = byId(gqre, "r0");
		assertEquals("warning", warning.getNodeName());
		assertEquals("x", warning.getAttribute("variable"));
		assertEquals("PLC_PRG (main.exp:3)", warning.getAttribute("location"));
		assertEquals("JMP lbl", byId(gqre, "r1").getAttribute("str"));

		Element application = byId(gqre, "application");
		assertEquals(application, byId(gqre, "s0").getParentNode());
		assertEquals("r1", byId(gqre, "s1").getAttribute("idref"));
		assertEquals("1", application.getAttribute("warningCount"));
		assertEquals("1", application.getAttribute("errorCount"));
		assertEquals("1", rule.getAttribute("count"));
		assertEquals(null, byId(gqre, "internalLog"));
		// In the LEN row, the fatal, error, warning and info columns hold 0, 0, 1, 0 from its one
		// warning; match 2 and fail 1 come from its counter line.
		assertEquals("\"prog.csv\";\"fatal\";\"error\";\"warning\";\"info\";\"match\";\"fail\";\n"
				+ "\"LEN\";\"0\";\"0\";\"1\";\"0\";\"2\";\"1\";\n", fixture.csv());
	}
}
