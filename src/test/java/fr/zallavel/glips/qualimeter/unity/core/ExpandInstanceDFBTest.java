/*
 * Runs ExpandInstanceDFB's private expand method on sample.xef through reflection. It then checks
 * with XPath that each use of a DFB or DDT type now points at a type of its own. expand changes
 * the parsed document in place, so every assertion reads the same Document afterwards.
 */
package fr.zallavel.glips.qualimeter.unity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Expanding the DFB instances of sample.xef gives each use of a DFB or DDT type its own
 * copy, named &lt;type&gt;_&lt;n&gt;, while the first use keeps the original. (The action's run()
 * adds only the Save As dialog and the write of &lt;name&gt;_expanded.xef, which need a
 * workbench.)
 */
public class ExpandInstanceDFBTest
{
	/**
	 * One XPath object is reused for every evaluation in the test.
	 */
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	/**
	 * Valve (2 parameters) is used by Valve1 and by the brake of Motor; Motor by Pump1 and Pump2
	 * (so its copy holds a second brake of type Valve); Recipe by Current and the Recipes array.
	 */
	@Test
	public void eachUseGetsItsOwnTypeNestedUsesIncluded() throws Exception
	{
		Document xef = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("sample.xef"));
		// Looked up by its exact parameter types (NodeList, NodeList, Document); a signature
		// change makes getDeclaredMethod throw NoSuchMethodException.
		Method expand = ExpandInstanceDFB.class.getDeclaredMethod("expand", NodeList.class, NodeList.class, Document.class);
		expand.setAccessible(true);
		// Passes every "variables" element, every "array" element and the document that the copies
		// are added to.
		expand.invoke(new ExpandInstanceDFB(), xef.getElementsByTagName("variables"), xef.getElementsByTagName("array"), xef);

		// The first use keeps the original type name.
		assertEquals("Motor", xpath.evaluate("//variables[@name='Pump1']/@typeName", xef));
		// The second use gets a copy suffixed with a number, which is matched as \d+ rather than
		// fixed.
		assertTrue(xpath.evaluate("//variables[@name='Pump2']/@typeName", xef).matches("Motor_\\d+"));
		// An array's element type is rewritten to the copied DDT as well.
		assertTrue(xpath.evaluate("//DDTSource[@DDTName='Recipes']/array", xef).matches("ARRAY\\[0\\.\\.9\\] OF Recipe_\\d+"));
		// Collects FB type names and the names of structured DDTs; the "Recipes" array DDT has no
		// structure and is left out.
		NodeList types = (NodeList) xpath.evaluate("//FBSource/@nameOfFBType | //DDTSource[structure]/@DDTName", xef,
				XPathConstants.NODESET);
		// Seven types after expansion. Valve has three uses (Valve1, Motor's brake, the brake in
		// Motor's copy), giving Valve and two copies. Motor has two uses, giving one copy. Recipe
		// has two uses, giving one copy. 3 + 2 + 2 = 7.
		assertEquals(7, types.getLength());
		for (int i = 0; i < types.getLength(); i++)
		{
			String type = types.item(i).getNodeValue();
			// Each type must be used exactly once, either as a variable's typeName or as an
			// array's element type. The type name is the failure message.
			assertEquals(type, "1", xpath.evaluate("count(//variables[@typeName='" + type + "'] | //array[.='ARRAY[0..9] OF "
					+ type + "'])", xef));
		}
	}
}
