/*
 * Checks that the TIA Portal ResultBuilder adds a block element once even when its type line
 * repeats, and hangs the logged message on it. The fixture is started with the TIA Portal plug-in,
 * then the builder is fed a log that declares Valve twice, plus Data, one message and a count
 * line.
 */
package fr.zallavel.glips.qualimeter.tiaportal.core;

import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.byId;
import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.file;
import static org.junit.Assert.assertEquals;

import fr.zallavel.glips.qualimeter.core.ResultBuilderFixture;
import fr.zallavel.glips.qualimeter.tiaportal.TIAPortalQualPlugin;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A TIA Portal check log through the TIA Portal ResultBuilder: a block is added once, whatever
 * the number of its element lines, and holds the messages of its location
 */
public class ResultBuilderTest
{
	/**
	 * A symbol-length check of severity info; the log line also carries severity=info, and the
	 * infoCount assertion at the end counts it.
	 */
	static final String RULES = "<rules id=\"QUAL\"><symbolLength id=\"SHORT\" name=\"Short names\" minLength=\"3\" severity=\"info\"/></rules>";

	@Test
	public void blocksAreAddedOnceAndHoldTheirMessages() throws Exception
	{
		ResultBuilderFixture.start(new TIAPortalQualPlugin(), "fr.zallavel.glips.qualimeter.tiaportal");
		ResultBuilderFixture fixture = new ResultBuilderFixture();
		// The two identical "type=FB; name=Valve; address=2" lines test the duplicate case.
		Document gqre = fixture.build(new ResultBuilder(file("rules.gqr", RULES), null, file("plc.zip", ""), fixture.resultFile()),
				"type=FB; name=Valve; address=2\n"
				+ "type=FB; name=Valve; address=2\n"
				+ "type=DB; name=Data\n"
				+ "rule=2; errno=NAME_TOO_SHORT; location=Valve (FB2); network=1; variable=Op; message=Op is short; severity=info\n"
				+ "rule=2; matchCount=5; failCount=1");

		Element code = byId(gqre, "code");
		// Two children, not three: the repeated Valve line adds nothing, and Data is the second.
		assertEquals(2, code.getChildNodes().getLength());
		// The id is the upper-case name (VALVE), the element is a tiaObject, and its name is type
		// plus address plus name: "FB2 Valve".
		Element valve = byId(gqre, "VALVE");
		assertEquals("tiaObject", valve.getNodeName());
		assertEquals("FB2 Valve", valve.getAttribute("name"));
		// "Valve (FB2)" routes message s0 to the Valve element.
		assertEquals(valve, byId(gqre, "s0").getParentNode());
		// The single info message gives the code element infoCount 1.
		assertEquals("1", code.getAttribute("infoCount"));
	}
}
