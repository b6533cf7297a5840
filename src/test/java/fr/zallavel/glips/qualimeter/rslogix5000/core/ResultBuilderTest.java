/*
 * Feeds a log through this package's ResultBuilder and checks the tree of the GQRE. The log first
 * declares the controller organizer one object per line, then gives two messages and a counter
 * line. Declaration lines give type and name, with the owner in program, addon or task. Ids are
 * upper-cased and dotted, such as PROGRAM.MAINPROGRAM.CALC, and attachprogram2task moves the
 * program under its task. Message lines carry type, name and program, so s0 lands under Calc and
 * s1 under the controller tag Speed.
 */
package fr.zallavel.glips.qualimeter.rslogix5000.core;

import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.byId;
import static fr.zallavel.glips.qualimeter.core.ResultBuilderFixture.file;
import static org.junit.Assert.assertEquals;

import fr.zallavel.glips.qualimeter.core.ResultBuilderFixture;
import fr.zallavel.glips.qualimeter.rslogix5000.RSLogix5000QualPlugin;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An RSLogix 5000 check log through its ResultBuilder: the controller organizer (tasks,
 * programs, routines, add-ons, tags, data types) and the messages on their elements
 */
public class ResultBuilderTest
{
	static final String RULES = "<rules id=\"QUAL\"><patternMatchingCheck id=\"OTE\" name=\"No OTE\" expression=\"OTE\" severity=\"error\"/></rules>";

	@Test
	public void organizerIsBuiltAndHoldsTheMessages() throws Exception
	{
		ResultBuilderFixture.start(new RSLogix5000QualPlugin(), "fr.zallavel.glips.qualimeter.rslogix5000");
		ResultBuilderFixture fixture = new ResultBuilderFixture();
		// The task is declared after the program it receives, and the Init line puts program=
		// last, followed by a semicolon.
		Document gqre = fixture.build(new ResultBuilder(file("rules.gqr", RULES), null, file("line.l5k", ""), fixture.resultFile()),
				"type=controller; name=Line1\n"
				+ "type=userdefined; name=Recipe\n"
				+ "type=add_on; name=Valve\n"
				+ "type=routine; name=Logic; addon=Valve; language=ld; kind=first\n"
				+ "type=controllertag; name=Speed\n"
				+ "type=program; name=MainProgram\n"
				+ "type=routine; name=Calc; program=MainProgram; language=st; kind=others\n"
				+ "type=programtag; program=MainProgram; name=count\n"
				+ "type=routine; name=Init; language=st; kind=others; program=MainProgram;\n"
				+ "type=task; name=MainTask\n"
				+ "type=attachprogram2task; task=MainTask; program=MainProgram\n"
				+ "rule=2; errno=EXPRESSION_MATCHED; type=routine; name=Calc; program=MainProgram; location=MainProgram.Calc line 4; variable=OTE\n"
				+ "rule=2; errno=EXPRESSION_MATCHED; type=controllertag; name=Speed; varlocation=VARIABLE-Speed; location=line.l5k:3; variable=Speed\n"
				+ "rule=2; matchCount=9; failCount=2");

		assertEquals("Controller Line1", byId(gqre, "CONTROLLER").getAttribute("name"));
		Element task = byId(gqre, "TASK.MAINTASK");
		// The task's next sibling is the UNSCHEDULED_PROGRAMS_PHASES node.
		assertEquals(byId(gqre, "UNSCHEDULED_PROGRAMS_PHASES"), task.getNextSibling());
		assertEquals(task, byId(gqre, "PROGRAM.MAINPROGRAM").getParentNode());
		Element calc = byId(gqre, "PROGRAM.MAINPROGRAM.CALC");
		// Routine element names join rslogix5000routine, the language and sometimes the kind: st
		// with others gives _st here, and ld with first gives _ld_first.
		assertEquals("rslogix5000routine_st", calc.getNodeName());
		// the line's trailing semicolon is not part of the program's name
		assertEquals(calc.getParentNode(), byId(gqre, "PROGRAM.MAINPROGRAM.INIT").getParentNode());
		assertEquals("rslogix5000routine_ld_first", byId(gqre, "ADD_ON.VALVE.LOGIC").getNodeName());
		assertEquals(byId(gqre, "USER_DEFINED"), byId(gqre, "DATATYPE.RECIPE").getParentNode());
		// The program-tags node's id joins PROGRAM, the program name and PROGRAM_TAGS with no
		// separator; the tag then adds .COUNT.
		assertEquals(byId(gqre, "PROGRAMMAINPROGRAMPROGRAM_TAGS"), byId(gqre, "PROGRAMMAINPROGRAMPROGRAM_TAGS.COUNT").getParentNode());
		assertEquals(calc, byId(gqre, "s0").getParentNode());
		assertEquals(byId(gqre, "CONTROLLER_TAGS.SPEED"), byId(gqre, "s1").getParentNode());
		// The task's errorCount of 1 comes from the Calc message under its program; the Speed
		// message is not under the task.
		assertEquals("1", task.getAttribute("errorCount"));
	}
}
