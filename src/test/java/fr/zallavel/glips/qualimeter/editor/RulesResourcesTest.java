/*
 * Checks the editor bundle's resources against each other. EditorPlugin is started once on a
 * mocked bundle serving files from the bundle directory, then the DTD parser, the add.gqr child
 * lists, the new.gqr template and GLIPSNodeFactory are compared. add.gqr is walked over its
 * top-level elements. A name ending in childs lists a parent's offered children, and every other
 * element is a template whose nodes must all be declared.
 */
package fr.zallavel.glips.qualimeter.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The bundle's DTD and node templates agree: every node the editor can show or add is declared
 * (the tree, the tabs and the context menu read its attributes from the DTD) and every child name
 * offered in New has its template.
 */
public class RulesResourcesTest {

	/**
	 * The path is relative to the working directory, so the test runs from the project root.
	 */
	private static final File BUNDLE = new File("bundles/fr.zallavel.glips.qualimeter.editor");

	@BeforeClass
	public static void startPlugin() throws Exception {
		Bundle bundle = mock(Bundle.class);
		when(bundle.getEntry(anyString())).thenAnswer(call -> {
			File file = new File(BUNDLE, call.getArgument(0, String.class));
			// exists accepts directories as well as files, and a missing entry returns null.
			return file.exists() ? file.toURI().toURL() : null;
		});
		BundleContext context = mock(BundleContext.class);
		when(context.getBundle()).thenReturn(bundle);
		new EditorPlugin().start(context);
	}

	private static void assertDeclared(GLIPSDTDParser dtd, NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			// A null attribute list means the DTD does not declare that node name, which then
			// becomes the failure message.
			assertNotNull(nodes.item(i).getNodeName(), dtd.getAttributes(nodes.item(i)));
		}
	}

	@Test
	public void templatesAndChildListsMatchTheDtd() throws Exception {
		GLIPSDTDParser dtd = new GLIPSDTDParser("resources/dtd/rules.dtd");
		Document add = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new URL(EditorPlugin.getDefault().getBundle().getEntry("resources/add.gqr").toString()).openStream());
		Document template = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(BUNDLE, "new.gqr"));
		assertDeclared(dtd, template.getElementsByTagName("*"));

		for (Element root = add.getDocumentElement(), node = firstElement(root); node != null; node = nextElement(node)) {
			if (!node.getNodeName().endsWith("childs")) {
				assertDeclared(dtd, node.getElementsByTagName("*"));
				assertNotNull(node.getNodeName(), dtd.getAttributes(node));
				continue;
			}
			// Strips the suffix from the name, so a name such as rulesGroupchilds gives the parent
			// rulesGroup.
			String parent = node.getNodeName().substring(0, node.getNodeName().length() - "childs".length());
			for (String child : GLIPSNodeFactory.getChildrenNames(parent)) {
				// A name starting with # is a DOM node name such as #text or #comment, not an
				// element.
				assertFalse(parent, child.startsWith("#"));
				assertNotNull(parent + " > " + child, GLIPSNodeFactory.createNode(child));
			}
		}
		// enumerations become the combo editors
		assertArrayEquals(new String[] { "fatal", "error", "warning", "info" },
				dtd.getEnumeratedList(template.getElementsByTagName("symbolCheck").item(0), "severity"));
	}

	private static Element firstElement(Element parent) {
		// Skips the whitespace text before the first element; the parent must have at least one
		// child node, or nextElement is given null.
		return parent.getFirstChild() instanceof Element ? (Element) parent.getFirstChild() : nextElement(parent.getFirstChild());
	}

	private static Element nextElement(org.w3c.dom.Node node) {
		// Moves to the following sibling that is an element, or to null when none is left.
		for (node = node.getNextSibling(); node != null && !(node instanceof Element); node = node.getNextSibling()) {
		}
		return (Element) node;
	}
}
