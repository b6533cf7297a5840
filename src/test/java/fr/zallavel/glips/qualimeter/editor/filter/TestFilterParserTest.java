/*
 * Checks TestFilterParser.test on a parsed rules document. The call returns a map from element to
 * message, with a text for each rule whose filter attribute is wrong and an empty entry for each
 * enclosing group and the root. It also writes each rule's message into that rule's editorStatus
 * attribute. The two helpers parse XML from a UTF-8 string and find an element by its id
 * attribute.
 */
package fr.zallavel.glips.qualimeter.editor.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The filter check run on load and save flags the rules whose filters are wrong.
 */
public class TestFilterParserTest {

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static Element byId(Document document, String id) {
		// Walks every element in document order, calling getElementsByTagName("*") on each pass,
		// so the first element carrying the id wins; returns null when none does.
		for (int i = 0; i < document.getElementsByTagName("*").getLength(); i++) {
			Element element = (Element) document.getElementsByTagName("*").item(i);
			if (id.equals(element.getAttribute("id"))) {
				return element;
			}
		}
		return null;
	}

	@Test
	public void wrongFiltersAreFlaggedWithTheirGroup() throws Exception {
		Document document = parse("<rules id='r'><rulesGroup id='g'>"
				+ "<symbolCheck id='a' variables='+(.*)'/>"
				+ "<symbolCheck id='b' variables='+(.*)-#a'/>"
				+ "<symbolCheck id='c' variables='+#nosuch'/>"
				+ "<commentCheck id='d' variables='+#nosuch'/>"
				+ "<memoryCheck id='e' memFilter='+@%MW(0,x)'/>"
				+ "</rulesGroup></rules>");

		Map<Element, String> errors = TestFilterParser.test(document);

		// Five keys are c, d, e, g and r, so a and b are not flagged: b's reference #a names a
		// rule that exists.
		assertEquals(5, errors.size());
		// the same wrong filter on a second rule is flagged too
		assertTrue(errors.get(byId(document, "c")).contains("nosuch"));
		assertTrue(errors.get(byId(document, "d")).contains("nosuch"));
		// The message for e is built from two message constants placed around the attribute name
		// memFilter, with nothing taken from the filter value itself.
		assertEquals(Messages.TestFilterParser_14 + "memFilter" + Messages.TestFilterParser_15, errors.get(byId(document, "e")));
		// the group and the root only carry the overlay of their rules
		assertEquals("", errors.get(byId(document, "g")));
		assertEquals("", errors.get(byId(document, "r")));
		// The same text is also stored on the rule element, in its editorStatus attribute.
		assertEquals(errors.get(byId(document, "c")), byId(document, "c").getAttribute("editorStatus"));
	}

	@Test
	public void aGroupKeepsItsOwnMessageWhenOneOfItsRulesIsWrong() throws Exception
	{
		// The group's id holds a space; the test asserts that the group's entry still mentions
		// that id even though its rule c is also wrong.
		Document document = parse("<rules id='r'><rulesGroup id='bad id'><symbolCheck id='c' variables='+#nosuch'/></rulesGroup></rules>");

		Map<Element, String> errors = TestFilterParser.test(document);

		assertTrue(errors.get(document.getElementsByTagName("rulesGroup").item(0)).contains("bad id"));
	}
}
