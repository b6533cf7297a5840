package fr.zallavel.glips.qualimeter.plcopen.core;

import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.byId;
import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fr.zallavel.glips.qualimeter.core.ResultBuilderFixture;
import fr.zallavel.glips.qualimeter.plcopen.PLCOpenQualPlugin;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A PLCopen check log through the PLCopen ResultBuilder: duplicates, severities and counts
 */
public class ResultBuilderTest
{
	static final String RULES = "<rules id=\"QUAL\"><rulesGroup id=\"STYLE\" name=\"Style\">"
			+ "<patternMatchingCheck id=\"TODO\" name=\"No TODO\" expression=\"TODO\" severity=\"warning\" logDuplicate=\"false\"/>"
			+ "</rulesGroup></rules>";

	@Test
	public void duplicatesAreDroppedAndSeveritiesCounted() throws Exception
	{
		ResultBuilderFixture.start(new PLCOpenQualPlugin(), "fr.zallavel.glips.qualimeter.plcopen");
		ResultBuilderFixture fixture = new ResultBuilderFixture();
		Document gqre = fixture.build(new ResultBuilder(file("rules.gqr", RULES), null, file("a.xml", ""), fixture.resultFile()),
				"rule=3; errno=EXPRESSION_MATCHED; location=P (a.xml:1); variable=TODO; message=TODO in P\n"
				+ "rule=3; errno=EXPRESSION_MATCHED; location=P (a.xml:2); variable=TODO; message=TODO in P\n"
				+ "rule=3; errno=EXPRESSION_MATCHED; location=Q (a.xml:9); variable=TODO; message=TODO in Q; severity=error\n"
				+ "rule=3; errno=EXPRESSION_MATCHED; location=Q (a.xml:10); variable=TODO; message=hidden; severity=nolog\n"
				+ "rule=3; matchCount=10; failCount=4");

		// The rule element has id 3, the same number the log lines use in rule=3.
		Element rule = byId(gqre, "3");
		// r0 is the single P message at the rule's warning severity; r1 is the Q message at its
		// own severity, error.
		assertEquals("warning", byId(gqre, "r0").getNodeName());
		assertEquals("error", byId(gqre, "r1").getNodeName());
		// the nolog message is counted but not written
		assertNull(byId(gqre, "r2"));
		// count 3 = the P message once + the Q error + the unwritten nolog message; the duplicate
		// adds nothing.
		assertEquals("3", rule.getAttribute("count"));
		assertEquals("1", rule.getAttribute("warningCount"));
		assertEquals("1", rule.getAttribute("errorCount"));
		// the group adds up the counts of its rules
		assertEquals("3", byId(gqre, "2").getAttribute("count"));
		// The application node's errorCount of 1 is the single Q error carried up the tree.
		assertEquals("1", byId(gqre, "application").getAttribute("errorCount"));
	}
}
