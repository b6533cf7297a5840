package fr.zallavel.glips.qualimeter.result.editor;

import fr.zallavel.glips.qualimeter.result.editor.utils.PluginConstants;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class providing the labels of the different elements who can be
 * displayed in the plugin viewer
 * 
 * 
 */
public class PluginLabelProvider implements ILabelProvider {

	public PluginLabelProvider() {
	}

	/**
	 * Elements are cast to Node without a check. Fatal, error and variable prefixes, as well as
	 * warning and info names, return no image. The decorator then returns null too, so those rows
	 * show no icon.
	 */
	public Image getImage(Object element) {

		//generating the image key
		String imageKey = ((Node) element).getNodeName();

		//id the element is a critical element (or a section in a critical element)
		if (imageKey.startsWith("fatal")) {

			return null;
		}

		if (imageKey.startsWith("error")) {

			return null;
		}

		if (imageKey.startsWith("variable")) {

			return null;
		}
		if (imageKey.equals(PluginConstants.WARNING)) {

			return null;
		}

		if (imageKey.equals(PluginConstants.INFO)) {

			return null;
		}

		//getting the image corresponding to the key
		Image image = PluginImageRegistry.getImage(((Node) element).getNodeName());

		if (imageKey.startsWith("error") && element instanceof Element) {

			Element errorElem = (Element) element;

			if (errorElem.getAttribute("corrected").equals("true")) {

				image = PluginImageRegistry.getImage(((Node) element).getNodeName() + "corrected");
			}
		}

		return image;
	}

	public String getText(Object element) {

		StringBuilder returnValue = new StringBuilder();
		String nodeName = ((Element)element).getNodeName();

		boolean corrected = false;
		// The rule id defaults to the parent's ruleId. The parent must be an Element, so a root
		// element would fail this cast.
		String rId = ((org.w3c.dom.Element) ((org.w3c.dom.Element) element).getParentNode()).getAttribute("ruleId");
		if (((org.w3c.dom.Element) element).getAttribute("corrected").equals("true")) {
			corrected = true;
		}
		// An id starting with "s" marks a watched variable. Its rule id is taken from the element
		// its idref points to.
		if (((org.w3c.dom.Element) element).hasAttribute("id") && (((org.w3c.dom.Element) element).getAttribute("id").startsWith("s"))) {
			rId = getElementRuleId((org.w3c.dom.Element) element);
		}
		// The rule id prefix is skipped for elements that carry their own ruleId and for counter
		// nodes. For example, a corrected error "foo" under ruleId "R1" reads "R1 - X E foo".
		if (rId != null && !"".equals(rId) && !((Element)element).hasAttribute("ruleId") 
				&& !"counter".equals(((Element)element).getNodeName()) ) {
			returnValue.append(rId).append(" - ");
		}
		if (corrected) {
			returnValue.append("X");
		}
		if ("fatal".equals(nodeName)) {
			returnValue.append(" F ");
		}
		if ("error".equals(nodeName)) {
			returnValue = returnValue.append(" E ");
		}
		if (PluginConstants.WARNING.equals(nodeName)) {
			returnValue = returnValue.append(" W ");
		}
		if (PluginConstants.INFO.equals(nodeName)) {
			returnValue = returnValue.append(" I ");
		}
		returnValue.append(((Element) element).getAttribute("name"));

		return returnValue.toString();
	}

	/**
	 * Returns the rule id of the parent of the element referenced by the
	 * idref attribute, or null if it does not exist
	 * 
	 * @param e the element holding the idref attribute
	 * @return the rule id, or null
	 */
	private String getElementRuleId(org.w3c.dom.Element e) {
		// This returns null for a null element, an empty idref, no matching id, a parent without
		// ruleId, or an XPath error.
		String result = null;
		if (e == null) {
			return result;
		}

		final String idref = e.getAttribute("idref");
		if (idref == null) {
			return result;
		}
		if (idref.length() == 0) {
			return result;
		}

		Document doc = e.getOwnerDocument();

		// Create XPath object
		XPathFactory xFactory = XPathFactory.newInstance();
		XPath xpath = xFactory.newXPath();
		// the id is passed as a variable so it is never parsed as XPath
		xpath.setXPathVariableResolver(new XPathVariableResolver() {
			public Object resolveVariable(QName variableName) {
				return "idref".equals(variableName.getLocalPart()) ? idref : null;
			}
		});
		try {
			XPathExpression expr = xpath.compile("//*[@id=$idref]");
			// XPathConstants.NODE yields the first match in document order, or null when none
			// matches.
			Object parentElement = expr.evaluate(doc, XPathConstants.NODE);

			if (!(parentElement instanceof Node)) {
				return result;
			}

			org.w3c.dom.Element watchedEl = (org.w3c.dom.Element) (parentElement);
			org.w3c.dom.Element parentEl = (org.w3c.dom.Element) (watchedEl.getParentNode());
			if (!parentEl.hasAttribute("ruleId")) {
				return result;
			}

			Node watchedNode = (Node) parentElement;
			Node parentNode = watchedNode.getParentNode();
			result = parentNode.getAttributes().getNamedItem("ruleId").getTextContent();

		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
		}

		return result;
	}

	public void addListener(ILabelProviderListener listener) {

	}

	public void dispose() {

	}

	public boolean isLabelProperty(Object element, String property) {

		return false;
	}

	public void removeListener(ILabelProviderListener listener) {

	}
}
