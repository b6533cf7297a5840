/*
 * Replays the steps of RemoveCryptedDFBAction's run() on two parsed files through reflection on
 * its private methods. The donor is stripped first. Then each FBSource of the target holding a
 * crypted element is replaced from the donor's FBSources. The order matters: replacing before
 * stripping would copy private variables and sections into the target.
 */
package fr.zallavel.glips.qualimeter.unity.core;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The crypted DFBs of protected.xef are replaced by the FBSource of the same name and version
 * in source.xef, without its private variables and sections, and marked locked. The steps are
 * those of the action's run() for these two files; run() adds only the Save As dialog and the
 * write of &lt;name&gt;_unityqual.xef, which need a workbench.
 */
public class RemoveCryptedDFBActionTest
{
	/**
	 * One action instance serves every reflective call.
	 */
	private final RemoveCryptedDFBAction action = new RemoveCryptedDFBAction();

	/**
	 * Parameter types must match the declaration exactly; exceptions thrown inside arrive wrapped
	 * in InvocationTargetException.
	 */
	private Object call(String name, Class<?>[] types, Object... arguments) throws Exception
	{
		Method method = RemoveCryptedDFBAction.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(action, arguments);
	}

	private Document parse(String resource) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getClass().getResourceAsStream(resource));
	}

	@Test
	public void cryptedDfbIsReplacedByTheUncryptedOneOfSameNameAndVersion() throws Exception
	{
		Document target = parse("protected.xef");
		Document donor = parse("source.xef");

		// The private local variables are stripped from the donor before any copy, so the copies
		// carry only what the assertions below allow.
		call("removeCryptedPrivateLocalVariables", new Class<?>[] { Document.class }, donor);
		// The FB programs (sections) are stripped from the donor as well, leaving the FBSource
		// without section elements.
		call("removeCryptedFBPrograms", new Class<?>[] { Document.class }, donor);
		NodeList crypted = target.getElementsByTagName("crypted");
		// getElementsByTagName returns a live list. Replacing a parent removes its crypted
		// element, which would shift indexes and skip entries, so the parents are collected first.
		List<Node> parents = new ArrayList<Node>();
		for (int i = 0; i < crypted.getLength(); i++)
		{
			parents.add(crypted.item(i).getParentNode());
		}
		for (Node parent : parents)
		{
			// Each parent is matched against the donor's FBSources by name and version; a parent
			// without a match stays as it is.
			call("replaceCrypted", new Class<?>[] { Element.class, NodeList.class }, parent,
					donor.getElementsByTagName("FBSource"));
		}

		XPath xpath = XPathFactory.newInstance().newXPath();
		String valve = "/FEFExchangeFile/FBSource[1]";
		// The replaced FBSource carries the donor's name, version and dateTime.
		assertEquals("Valve 0.02 dt#2024-03-01-09:00:00", xpath.evaluate("concat(" + valve + "/@nameOfFBType,' '," + valve
				+ "/@version,' '," + valve + "/@dateTime)", target));
		// After stripping, only inputParameters and the added attribute remain, in that order.
		assertEquals("inputParameters attribute", xpath.evaluate("concat(name(" + valve + "/*[1]),' ',name(" + valve + "/*[2]))", target));
		assertEquals("2", xpath.evaluate("count(" + valve + "/*)", target));
		// The added attribute marks the replaced DFB locked=yes.
		assertEquals("locked=yes", xpath.evaluate("concat(" + valve + "/attribute/@name,'='," + valve + "/attribute/@value)", target));
		// no FBSource of that name and version in the donor: left crypted
		assertEquals("Supplier eHl6", xpath.evaluate("concat(/FEFExchangeFile/FBSource[2]/@nameOfFBType,' ',"
				+ "/FEFExchangeFile/FBSource[2]/crypted)", target));
	}
}
