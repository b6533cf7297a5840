/*
 * Feeds a two-line check log through this package's ResultBuilder via ResultBuilderFixture and
 * checks the GQRE it writes. Both lines have an empty message=, so their text comes from the
 * errno. EXPRESSION_MATCHED gives a text naming the variable and the rule number. An unknown errno
 * gives a generic text naming the rule. A line whose rule number matches no rule is filed under
 * the node with id "0".
 */
package fr.zallavel.glips.qualimeter.isagraf.core;

import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.byId;
import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.file;
import static org.junit.Assert.assertEquals;

import fr.zallavel.glips.qualimeter.core.ResultBuilderFixture;
import fr.zallavel.glips.qualimeter.isagraf.IsagrafQualPlugin;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An ISaGRAF check log through the ISaGRAF ResultBuilder: messages without a text take the
 * GlipsQualimeterError.&lt;ERRNO&gt; text, else the default one
 */
public class ResultBuilderTest
{
	static final String RULES = "<rules id=\"QUAL\"><rulesGroup id=\"CODE\" name=\"Code\">"
			+ "<patternMatchingCheck id=\"JUMP\" name=\"No JMP\" expression=\"JMP\" severity=\"error\"/>"
			+ "</rulesGroup></rules>";

	@Test
	public void emptyMessagesTakeTheErrnoOrDefaultText() throws Exception
	{
		// The plugin is started under its bundle id before any builder is made.
		ResultBuilderFixture.start(new IsagrafQualPlugin(), "fr.zallavel.glips.qualimeter.isagraf");
		ResultBuilderFixture fixture = new ResultBuilderFixture();
		Document gqre = fixture.build(new ResultBuilder(file("rules.gqr", RULES), null, file("prj.zip", ""), fixture.resultFile()),
				"rule=3; errno=EXPRESSION_MATCHED; location=Main (prj.zip/main.st:4); variable=JMP; message=\n"
				+ "rule=9; errno=NO_SUCH_ERRNO; location=Main (prj.zip/main.st:5); variable=v; message=");

		// Messages get ids r0, r1 in log order, and the element name is the severity: error for
		// rule 3, info for rule 9, which has none.
		Element matched = byId(gqre, "r0");
		assertEquals("error", matched.getNodeName());
		assertEquals("JMP matches the expression of rule 3", matched.getAttribute("name"));
		// rule 9 does not exist: the message goes to rule "0", the copy of the application node
		Element unknown = byId(gqre, "r1");
		assertEquals("info", unknown.getNodeName());
		assertEquals("Rule 9 is not respected", unknown.getAttribute("name"));
		assertEquals(byId(gqre, "0"), unknown.getParentNode());
		// The second message's s1 element hangs directly under the application node.
		assertEquals(byId(gqre, "application"), byId(gqre, "s1").getParentNode());
	}
}
