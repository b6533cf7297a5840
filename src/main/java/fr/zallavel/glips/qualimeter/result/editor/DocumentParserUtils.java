package fr.zallavel.glips.qualimeter.result.editor;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The is the utility class for the document parsing operations, in the plugin
 * 
 */
public final class DocumentParserUtils {

	/**
	 * the logger
	 */
	private static final Logger logger = Logger.getLogger(DocumentParserUtils.class.getName());

	/**
	 * Returns the element corresponding to the identifier given as parameter,
	 * in the document given as parameter
	 * 
	 * @param document			the file document
	 * @param id				the element identifier
	 * 
	 * @return the document element
	 */
	public static Element getElementById(final Document document, final String id) {
		
		// A null document returns null before any XPath objects are built.
		if(document == null) {
			return null;
		}
		else {
			//creates a XPath factory and a XPath object
			final XPathFactory xFactory = XPathFactory.newInstance();
			final XPath xpath = xFactory.newXPath();

			//the identifier is bound as a variable so that it is never parsed as XPath
			xpath.setXPathVariableResolver(new XPathVariableResolver() {
				public Object resolveVariable(QName variableName) {
					// Every variable name resolves to the id, which is safe because the expression
					// only uses $id. A null id becomes the string "null" and is matched literally.
					return String.valueOf(id);
				}
			});
	
			XPathExpression expr;
			try {
				expr = xpath.compile("//*[@id=$id]");
				final Object result = expr.evaluate(document, XPathConstants.NODE);
				
				// NODE evaluation yields the first matching node in document order, or null when
				// nothing matches, which this check turns into a null return.
				if (!(result instanceof Node)) {
					return null;
				} else {
					return (Element) result;
				}
			} 
			catch (XPathExpressionException e) {
				// A compile or evaluation failure is logged and ends in the same null as "not
				// found".
				logger.log(Level.SEVERE, "Wrong XPath expression.", e);
			}
	
			return null;
		}
	}
}
