/*
 * Checks two readers of .glips text on in-memory JFace documents, so no editor is needed. The
 * code-complete scanner builds an outline tree, which tree flattens into one string for
 * comparison. The partition scanner splits text into glipsdoc and comment partitions, which are
 * reported by their offsets.
 */
package fr.zallavel.glips.glipseditor.editor;

import static org.junit.Assert.assertEquals;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.rules.IToken;
import org.junit.Test;

/**
 * The outline tree of a .glips file, and the partitions its colouring rests on.
 */
public class GlipsCodeCompleteScannerTest
{
	/**
	 * The sample mixes several constructs: a with clause, a glipsdoc comment, a -- comment holding
	 * "(*", parameter modes in mixed case (in, out, IN OUT), a nested unit and a <<label>>. Its
	 * first "Again" is inside the label, which the offset check relies on.
	 */
	private static final String GLIPS = "with Motors;\n"
			+ "(** The conveyor *)\n"
			+ "package Conveyor is\n"
			+ "   Speed : integer; -- (* not a comment\n"
			+ "   Procedure Start (Line : in integer := abs ((2)); Done : out integer;\n"
			+ "                    Count : IN OUT integer);\n"
			+ "   procedure main is\n"
			+ "      Ticks : long := 0;\n"
			+ "   begin\n"
			+ "      <<Again>>\n"
			+ "      Ticks := Ticks + 1;\n"
			+ "      if Ticks < 10 then goto Again; end if;\n"
			+ "   end main;\n"
			+ "end Conveyor;\n";

	/**
	 * Renders a token as type:name, followed by its children in brackets separated by spaces. The
	 * space after the last child is overwritten by the closing bracket, so a leaf gives
	 * "variable:Speed" and a parent gives "procedure:Start[inParameter:Line ...]".
	 */
	private static String tree(GlipsToken token)
	{
		StringBuilder text = new StringBuilder(token.getStringType() + ":" + token.getName());
		if (!token.getChildren().isEmpty())
		{
			text.append('[');
			for (GlipsToken child : token.getChildren())
				text.append(tree(child)).append(' ');
			text.setCharAt(text.length() - 1, ']');
		}
		return text.toString();
	}

	/**
	 * Units, parameters with their modes, variables, with clauses and labels, each at its text.
	 */
	@Test
	public void outlineTreeHoldsTheDeclarations()
	{
		GlipsToken root = new GlipsCodeCompleteScanner().getOutlinePageTree(new Document(GLIPS));

		assertEquals("compilationUnit:null[with:Motors package:Conveyor[variable:Speed "
				+ "procedure:Start[inParameter:Line outParameter:Done inOutParameter:Count] "
				+ "main:main[variable:Ticks identifier:Again]]]", tree(root));
		// The index path is: second root child (package Conveyor), its third child (main), then
		// its second child (the label).
		GlipsToken label = root.getChildren().get(1).getChildren().get(2).getChildren().get(1);
		assertEquals(GLIPS.indexOf("Again"), label.getOffset());
		assertEquals(5, label.getLength());
	}

	/**
	 * "(**" opens glipsdoc, "(*" a comment; "(*" inside a -- comment or a string opens nothing.
	 */
	@Test
	public void partitionsSplitCommentsFromCode()
	{
		String text = "x := \"(*\"; -- (* no\n(** doc *) (* comment *)";
		GlipsPartitionScanner scanner = new GlipsPartitionScanner();
		scanner.setRange(new Document(text), 0, text.length());
		StringBuilder partitions = new StringBuilder();
		// Tokens with null data are plain code, so only comment partitions are recorded, as
		// type@offset followed by a space.
		for (IToken token = scanner.nextToken(); !token.isEOF(); token = scanner.nextToken())
			if (token.getData() != null)
				partitions.append(token.getData()).append('@').append(scanner.getTokenOffset())
						.append(' ');

		assertEquals(GlipsPartitionScanner.GLIPS_DOC + "@" + text.indexOf("(**") + " "
				+ GlipsPartitionScanner.GLIPS_MULTILINE_COMMENT + "@" + text.indexOf("(* c") + " ",
				partitions.toString());
	}
}
