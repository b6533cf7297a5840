/*
 * Checks that the Step 7 ResultBuilder orders s7Object blocks and hangs messages on the block
 * their location names. Messages on an unknown place go under "variables". The fixture is started
 * with the Step 7 plug-in, then the builder is fed a log of three blocks, two messages and a count
 * line.
 */
package fr.zallavel.glips.qualimeter.step7.core;

import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.byId;
import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.file;
import static org.junit.Assert.assertEquals;

import fr.zallavel.glips.qualimeter.core.ResultBuilderFixture;
import fr.zallavel.glips.qualimeter.step7.Step7QualPlugin;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Step 7 check log through the Step 7 ResultBuilder: s7Object blocks sorted by type and
 * address, messages on the block named by their location
 */
public class ResultBuilderTest
{
	/**
	 * The check's severity is error, so the Scale message raises errorCount rather than
	 * warningCount.
	 */
	static final String RULES = "<rules id=\"QUAL\"><patternMatchingCheck id=\"BIT\" name=\"Bit access\" expression=\"M\\d\" severity=\"error\"/></rules>";

	@Test
	public void blocksAreSortedAndHoldTheirMessages() throws Exception
	{
		ResultBuilderFixture.start(new Step7QualPlugin(), "fr.zallavel.glips.qualimeter.step7");
		ResultBuilderFixture fixture = new ResultBuilderFixture();
		// The blocks are logged OB1, FC10, FC9, so the order asserted below comes from the
		// builder's sort, not from the input.
		Document gqre = fixture.build(new ResultBuilder(file("rules.gqr", RULES), null, file("SYMBOLS.ASC", ""), fixture.resultFile()),
				"type=OB; name=OB1\n"
				+ "type=FC; name=Scale; address=10\n"
				+ "type=FC; name=Limit; address=9\n"
				+ "rule=2; errno=EXPRESSION_MATCHED; location=Scale (FC10); network=3; variable=M4; message=M4 in Scale\n"
				+ "rule=2; errno=EXPRESSION_MATCHED; location=PDIAG.S7:6; network=0; variable=glips_emulation_s7pdiag; message=M5\n"
				+ "rule=2; matchCount=12; failCount=2");

		Element code = byId(gqre, "code");
		// FC9 precedes FC10 although FC10 is logged first, so FC blocks are ordered by address.
		// OB1, which has no address, ends up last.
		assertEquals("FC9 Limit", ((Element) code.getFirstChild()).getAttribute("name"));
		assertEquals("FC10 Scale", ((Element) code.getFirstChild().getNextSibling()).getAttribute("name"));
		assertEquals("OB OB1", ((Element) code.getLastChild()).getAttribute("name"));
		// The block id is the upper-case block name: "Scale" becomes SCALE, while the displayed
		// name keeps the case ("FC10 Scale").
		Element scale = byId(gqre, "SCALE");
		assertEquals(scale, byId(gqre, "s0").getParentNode());
		// Exactly one error message located at "Scale (FC10)" gives errorCount 1.
		assertEquals("1", scale.getAttribute("errorCount"));
		// "PDIAG.S7:6" names no block, so message s1 lands under an element that is itself a child
		// of "variables", two levels up.
		assertEquals(byId(gqre, "variables"), byId(gqre, "s1").getParentNode().getParentNode());
	}
}
