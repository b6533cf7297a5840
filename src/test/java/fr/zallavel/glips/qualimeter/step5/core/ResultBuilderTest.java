/*
 * Checks where the Step 5 ResultBuilder puts blocks and messages in the result document built from
 * a three-block check log. ResultBuilderFixture.start registers the plug-in and its package before
 * a fixture exists. fixture.build then feeds the log to the builder and returns the result
 * document. In the log, "type=" lines declare blocks, "errno=" lines are messages, and the last
 * "rule=" line carries the counts.
 */
package fr.zallavel.glips.qualimeter.step5.core;

import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.byId;
import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.file;
import static org.junit.Assert.assertEquals;

import fr.zallavel.glips.qualimeter.core.ResultBuilderFixture;
import fr.zallavel.glips.qualimeter.step5.Step5QualPlugin;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Step 5 check log through the Step 5 ResultBuilder: blocks sorted under "code", messages on
 * their block, unknown places on a variable created under "variables"
 */
public class ResultBuilderTest
{
	/**
	 * One pattern-matching check of severity warning, so every logged message is counted as a
	 * warning in the warningCount assertions at the end.
	 */
	static final String RULES = "<rules id=\"QUAL\"><patternMatchingCheck id=\"BIT\" name=\"Bit access\" expression=\"M\\d\" severity=\"warning\"/></rules>";

	@Test
	public void blocksAndVariablesHoldTheirMessages() throws Exception
	{
		// Must run before the fixture is created and the builder is built; each platform's test
		// passes its own plug-in and package name.
		ResultBuilderFixture.start(new Step5QualPlugin(), "fr.zallavel.glips.qualimeter.step5");
		ResultBuilderFixture fixture = new ResultBuilderFixture();
		// The builder takes the rules file, null, the program file and the fixture's result file.
		// The log lines are given in declaration order, not sorted, so the ordering assertions
		// below test the builder's own sort.
		Document gqre = fixture.build(new ResultBuilder(file("rules.gqr", RULES), null, file("main.s5d", ""), fixture.resultFile()),
				"type=FB;address=12;name=MOTOR\n"
				+ "type=PB;address=3\n"
				+ "type=FB;address=9;name=PUMP\n"
				+ "rule=2; errno=EXPRESSION_MATCHED; location=MOTOR (FB12); network=2; variable=M1; message=M1 in MOTOR\n"
				+ "rule=2; errno=EXPRESSION_MATCHED; location=PB3; network=1; variable=M2; message=M2 in PB3\n"
				+ "rule=2; errno=EXPRESSION_MATCHED; location=main.s5d:40; network=0; variable=Tank_Level; message=M3\n"
				+ "rule=2; matchCount=40; failCount=3");

		Element code = byId(gqre, "code");
		// Three children for three declared blocks. FB9 comes before FB12 even though FB12 is
		// logged first, so FB blocks are ordered by address (9 < 12). PB3 follows as an s7Object.
		assertEquals(3, code.getChildNodes().getLength());
		assertEquals("FB9 PUMP", ((Element) code.getChildNodes().item(0)).getAttribute("name"));
		assertEquals("FB12 MOTOR", ((Element) code.getChildNodes().item(1)).getAttribute("name"));
		assertEquals("s7Object", code.getChildNodes().item(2).getNodeName());
		// Message ids s0, s1, s2 follow log order. The location "MOTOR (FB12)" sends s0 under the
		// element with id MOTOR, and "PB3" sends s1 under PB3.
		assertEquals(byId(gqre, "MOTOR"), byId(gqre, "s0").getParentNode());
		assertEquals(byId(gqre, "PB3"), byId(gqre, "s1").getParentNode());
		// The location "main.s5d:40" names no block, so s2 hangs under a variable named after the
		// log's variable field, and that variable sits under "variables".
		Element variable = (Element) byId(gqre, "s2").getParentNode();
		assertEquals("Tank_Level", variable.getAttribute("name"));
		assertEquals(byId(gqre, "variables"), variable.getParentNode());
		// The code element counts only the two block messages (M1, M2). The application counts all
		// three, including the one under the variable.
		assertEquals("2", code.getAttribute("warningCount"));
		assertEquals("3", byId(gqre, "application").getAttribute("warningCount"));
	}
}
