/*
 * Checks which children PluginContentProvider.getChildren returns for elements of a result
 * document, compared by their name attributes. The provider is built with null, so getChildren
 * must work on these elements without that argument. Rules with visible='false' are shown only
 * when count is not '0', and rules with enabled='false' are never shown. Elements the provider
 * does not display are skipped, and their displayable descendants are returned in their place.
 */
package fr.zallavel.glips.qualimeter.result.editor;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Which nodes of a .gqre the result tree shows.
 */
public class PluginContentProviderTest
{
	private static List<String> names(Object[] nodes)
	{
		List<String> names = new ArrayList<String>();
		for (Object node : nodes)
		{
			// Every returned child is cast to Element, so any other kind of child would fail here.
			names.add(((Element) node).getAttribute("name"));
		}
		return names;
	}

	private static Element parse(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	/**
	 * An invisible rule that never fired (count="0", as the result document writes it) is hidden,
	 * an invisible one that fired is shown, a disabled one never.
	 */
	@Test
	public void invisibleRulesHideOnlyWithoutOccurrences() throws Exception
	{
		Element group = parse("<rulesGroup name='g'>"
				+ "<readCheck name='hidden' visible='false' count='0'/>"
				+ "<readCheck name='fired' visible='false' count='2'/>"
				+ "<readCheck name='disabled' enabled='false' count='1'/>"
				+ "<writeCheck name='plain'/></rulesGroup>");

		// plain has neither visible nor count and is shown; disabled is dropped despite count='1'.
		assertEquals(List.of("fired", "plain"), names(new PluginContentProvider(null).getChildren(group)));
	}

	/**
	 * Unknown elements are transparent and an unnamed rulesGroup is flattened, while each
	 * displayable name (symbolLength, tiaFolderLocalModul) stands alone.
	 */
	@Test
	public void transparentNodesLiftDisplayableOnes() throws Exception
	{
		// d's element name joins two displayable names and is not shown itself, while b, inside
		// the unnamed rulesGroup, is lifted to the root's level.
		Element root = parse("<plugin><unknown><symbolLength name='a'/></unknown>"
				+ "<rulesGroup><tiaFolderLocalModul name='b'><error name='c'/></tiaFolderLocalModul></rulesGroup>"
				+ "<tiaFolderLocalModulsymbolLength name='d'/></plugin>");

		PluginContentProvider provider = new PluginContentProvider(null);
		Object[] children = provider.getChildren(root);
		assertEquals(List.of("a", "b"), names(children));
		// c is found by asking for b's own children, not the root's.
		assertEquals(List.of("c"), names(provider.getChildren(children[1])));
	}
}
