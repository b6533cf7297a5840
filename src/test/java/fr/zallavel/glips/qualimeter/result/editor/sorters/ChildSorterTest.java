/*
 * Checks ChildSorter.sort on a small GQRE where each message in folder MAIN has a twin under a
 * rule, the two linked both ways by idref. sort reorders a node's children in place by the
 * attribute that a SorterType gives, and the third argument is null here. The attributes helper
 * casts every child to Element. That holds only because the XML string has no whitespace between
 * tags.
 */
package fr.zallavel.glips.qualimeter.result.editor.sorters;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Sort by menu of the result viewer reorders the children of the selected node.
 */
public class ChildSorterTest
{
	/**
	 * s1 points to r1 under rule R2 and s2 points to r2 under rule R1, so sorting the folder by
	 * rule puts m2 before m1.
	 */
	private static final String GQRE = "<plugin><folder id='MAIN'>"
			+ "<error id='s1' idref='r1' name='m1'/><error id='s2' idref='r2' name='m2'/></folder>"
			+ "<rulesGroup id='1' ruleId='rules'>"
			+ "<symbolCheck id='3' ruleId='R2' name='two'><error id='r1' idref='s1' variable='tmp1'/>"
			+ "<warning id='r3' idref='s3' variable='b'/><error id='r4' idref='s4' variable='a1'/></symbolCheck>"
			+ "<readCheck id='2' ruleId='R1' name='one'><error id='r2' idref='s2' variable='x'/></readCheck>"
			+ "</rulesGroup></plugin>";

	private static Document parse() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(GQRE.getBytes("UTF-8")));
	}

	private static List<String> attributes(Node parent, String attribute)
	{
		List<String> values = new ArrayList<String>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			values.add(((Element) child).getAttribute(attribute));
		}
		return values;
	}

	/**
	 * Sorting rules by rule keeps each rule's own ruleId; sorting messages by rule orders them by
	 * their twin's rule and leaves no ruleId on them.
	 */
	@Test
	public void sortByRuleKeepsTheRulesIds() throws Exception
	{
		Document document = parse();
		Node rules = document.getElementsByTagName("rulesGroup").item(0);
		ChildSorter.sort(rules, SorterType.RULE.getAttribute(), null);
		// The rules compare by their own ruleId, so R1 comes before R2 and both keep their value.
		assertEquals(List.of("R1", "R2"), attributes(rules, "ruleId"));

		Node main = document.getElementsByTagName("folder").item(0);
		ChildSorter.sort(main, SorterType.RULE.getAttribute(), null);
		assertEquals(List.of("m2", "m1"), attributes(main, "name"));
		// The rule used to order the messages is read through their idref twins and is not written
		// onto them.
		assertEquals(List.of("", ""), attributes(main, "ruleId"));
	}

	/**
	 * Sort by variable orders the messages of a rule by their variable, whatever their severity;
	 * sort by severity groups them by element name.
	 */
	@Test
	public void sortByVariableAndBySeverity() throws Exception
	{
		Node rule = parse().getElementsByTagName("symbolCheck").item(0);
		ChildSorter.sort(rule, SorterType.VARIABLE.getAttribute(), null);
		// Variable order ignores severity: the warning b sits between the errors a1 and tmp1.
		assertEquals(List.of("a1", "b", "tmp1"), attributes(rule, "variable"));

		ChildSorter.sort(rule, SorterType.SEVERITY.getAttribute(), null);
		// The errors come before the warning, and the two errors keep the order the variable sort
		// gave them.
		assertEquals(List.of("a1", "tmp1", "b"), attributes(rule, "variable"));
	}
}
