/*
 * Runs one log line through this package's ResultBuilder with a rules root that sets displayRules
 * false and displayLog true. The line has no message=, so the text comes from the rule's
 * errorMessage. {VARIABLE} is filled from the line's variable and {maxLength} from the rule's
 * attribute, giving "VeryLongName is longer than 8". With rules hidden, the message hangs under
 * the application node and no element has id 1. An internalLog element is present.
 */
package fr.zallavel.glips.qualimeter.smc.core;

import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.byId;
import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import fr.zallavel.glips.qualimeter.core.ResultBuilderFixture;
import fr.zallavel.glips.qualimeter.smc.SmcQualPlugin;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An SMC check log through the SMC ResultBuilder: the rule's errorMessage is filled from the line
 * and from the rule, and displayRules / displayLog shape the result
 */
public class ResultBuilderTest
{
	static final String RULES = "<rules id=\"QUAL\" displayRules=\"false\" displayLog=\"true\">"
			+ "<symbolLength id=\"LONG\" name=\"Long names\" maxLength=\"8\" severity=\"warning\""
			+ " errorMessage=\"{VARIABLE} is longer than {maxLength}\"/></rules>";

	@Test
	public void ruleMessageIsFilledAndRulesHidden() throws Exception
	{
		ResultBuilderFixture.start(new SmcQualPlugin(), "fr.zallavel.glips.qualimeter.smc");
		ResultBuilderFixture fixture = new ResultBuilderFixture();
		Document gqre = fixture.build(new ResultBuilder(file("rules.gqr", RULES), null, file("MAIN_BOOL.txt", ""), fixture.resultFile()),
				"rule=2; errno=NAME_TOO_LONG; location=MAIN (MAIN_BOOL.txt:3); variable=VeryLongName; severity=warning");

		Element warning = byId(gqre, "s0");
		assertEquals("VeryLongName is longer than 8", warning.getAttribute("name"));
		assertEquals(byId(gqre, "application"), warning.getParentNode());
		// No rule element with id 1 appears in the result, since displayRules is false.
		assertNull(byId(gqre, "1"));
		assertNotNull(byId(gqre, "internalLog"));
	}
}
