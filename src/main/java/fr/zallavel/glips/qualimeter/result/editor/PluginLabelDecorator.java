package fr.zallavel.glips.qualimeter.result.editor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class decorating the rule and section elements of the plugin viewer 
 * 
 */
public class PluginLabelDecorator implements ILabelDecorator {

	//the decorated images already built, keyed by base image and decoration
	private Map decoratedImages = new HashMap();

	/**
	 * The composite image descriptor displaying an image for a rule or section element
	 * 
	 */
	private class MyCompositeImageDescriptor extends CompositeImageDescriptor {

		//the element for which there should be drawn an image
		private Element element = null;

		//the image to draw in the composite
		private Image image = null;

		/**
		 * constructor of the class
		 */
		MyCompositeImageDescriptor(Image image, Object object) {

			this.image = image;

			// For a non-Element object the element stays null, so only the base image is drawn.
			// The disabled walk also starts from null and adds nothing.
			if ((object != null) && (object instanceof Element)) {

				element = (Element) object;
			}
		}

		/**
		 * @see CompositeImageDescriptor
		 */
		protected void drawCompositeImage(int width, int height) {

			// The base image goes first and each overlay is painted over it. Info sits top-right,
			// warning bottom-right and error bottom-left. Fatal and disabled both sit top-left,
			// and disabled is drawn last so it covers fatal.
			drawImage(image.getImageData(), 0, 0);
			addInfoDecoration(width, height);
			addWarningDecoration(width, height);
			addErrorDecoration(width, height);
			addFatalDecoration(width, height);
			addDisabledFeedback(width, height);
		}

		/**
		 * adds the decoration for the number of infos
		 * 
		 * @param width the width of the canvas
		 * @param height the height of the canvas
		 */
		private void addInfoDecoration(int width, int height) {

			if (element != null) {

				String infoCountStr = element.getAttribute("infoCount");

				// DOM getAttribute returns "" for a missing attribute, so both a missing count and
				// "0" mean no overlay. Any other text, even non-numeric, shows the overlay.
				if (infoCountStr.equals("0")) {

					infoCountStr = "";
				}

				if (infoCountStr.length() != 0) {

					Image topLeftImageData = PluginImageRegistry.getImage("info_co");
					Rectangle topLeftImageDataBounds = topLeftImageData.getBounds();

					// The overlay is right-aligned. For example, a 16 pixel wide canvas with a 7
					// pixel wide overlay gives x = 9.
					drawImage(topLeftImageData.getImageData(), (width - topLeftImageDataBounds.width), 0);
				}
			}

		}

		/**
		 * adds the decoration for the number of warnings
		 * 
		 * @param width the width of the canvas
		 * @param height the height of the canvas
		 */
		private void addWarningDecoration(int width, int height) {

			if (element != null) {

				String warningCountStr = element.getAttribute("warningCount");

				if (warningCountStr.equals("0")) {

					warningCountStr = "";
				}

				if (warningCountStr.length() != 0) {

					Image warningData = PluginImageRegistry.getImage("warning_co");
					Rectangle warningDataBounds = warningData.getBounds();

					// The overlay sits in the bottom-right corner, offset by its own width and
					// height from the canvas size.
					drawImage(warningData.getImageData(), width - warningDataBounds.width, height - warningDataBounds.height);
				}
			}
		}

		/**
		 * adds the decoration for the number of errors
		 * 
		 * @param width the width of the canvas
		 * @param height the height of the canvas
		 */
		private void addErrorDecoration(int width, int height) {

			if (element != null) {

				String errorCountStr = element.getAttribute("errorCount");

				if (errorCountStr.equals("0")) {

					errorCountStr = "";
				}

				if (errorCountStr.length() != 0) {

					Image warningData = PluginImageRegistry.getImage("error_co");
					Rectangle warningDataBounds = warningData.getBounds();

					// The overlay sits in the bottom-left corner: x is 0 and y is the canvas
					// height minus the overlay height.
					drawImage(warningData.getImageData(), 0, height - warningDataBounds.height);
				}
			}
		}

		/**
		 * adds the decoration for the number of fatal errors
		 * 
		 * @param width the width of the canvas
		 * @param height the height of the canvas
		 */
		private void addFatalDecoration(int width, int height) {

			if (element != null) {

				String errorCountStr = element.getAttribute("fatalCount");

				if ((errorCountStr.length() != 0) && (!errorCountStr.equals("0"))) {

					Image errorData = PluginImageRegistry.getImage("fatal_co");
					errorData.getBounds();

					drawImage(errorData.getImageData(), 0, 0);
				}
			}
		}

		/**
		 * adds the disabled decoration
		 * 
		 * @param width the width of the canvas
		 * @param height the height of the canvas
		 */
		private void addDisabledFeedback(int width, int height) {

			boolean disabled = false;
			Element elem = element;

			// This walks from the element up through its Element ancestors. Any enabled="false" on
			// the way marks it disabled. The walk stops at the first non-Element parent, such as
			// the Document.
			while (elem != null) {

				String enabled = elem.getAttribute("enabled");

				if (enabled.equals("false")) {

					disabled = true;
					elem = null;

				} else {

					Node parentNode = elem.getParentNode();

					if ((parentNode == null) || (!(parentNode instanceof Element))) {

						elem = null;

					} else {

						elem = (Element) parentNode;
					}
				}
			}

			if (disabled) {

				Image bottomLeftImageData = PluginImageRegistry.getImage("disabled_co");
				drawImage(bottomLeftImageData.getImageData(), 0, 0);
			}
		}

		/**
		 * @return a key describing which overlays are drawn
		 */
		String getDecorationKey() {

			return hasCount("infoCount") + "," + hasCount("warningCount") + "," + hasCount("errorCount") + ","
					+ hasCount("fatalCount") + "," + isDisabled();
		}

		private boolean hasCount(String name) {

			if (element == null) {

				return false;
			}

			String count = element.getAttribute(name);

			return (count.length() != 0) && (!count.equals("0"));
		}

		private boolean isDisabled() {

			for (Node node = element; node instanceof Element; node = node.getParentNode()) {

				if (((Element) node).getAttribute("enabled").equals("false")) {

					return true;
				}
			}

			return false;
		}

		/**
		 * @see CompositeImageDescriptor
		 */
		protected Point getSize() {

			// The composite takes the base image's size, so overlays must not be larger than the
			// base image.
			Rectangle rect = image.getBounds();

			return new Point(rect.width, rect.height);
		}
	}

	/**
	 * decorates the image for the given element
	 */
	public Image decorateImage(Image image, Object element) {

		// A null base image yields null, so rows without an icon get no decoration. Otherwise the
		// decorated Image is cached per base image and decoration, and dispose() here releases
		// the cached images.
		if (image == null) {

			return null;
		}

		//creation of the composite image decriptor
		MyCompositeImageDescriptor compositeImageDescriptor = new MyCompositeImageDescriptor(image, element);

		Object key = Arrays.asList(new Object[] {image, compositeImageDescriptor.getDecorationKey()});
		Image decorated = (Image) decoratedImages.get(key);

		if (decorated == null) {

			decorated = new Image(null, compositeImageDescriptor.getImageData());
			decoratedImages.put(key, decorated);
		}

		//returning the image decorated
		return decorated;
	}

	/**
	 * appends a part of text representing a given counter
	 * @param text the text of the element
	 * @param counterStr the counter string value
	 * @param msgType the corresponding message type, singular
	 * @param msgTypeS the corresponding message type, plural
	 * @return the resulting text
	 */
	private String addCounter(String text, String counterStr, String msgType, String msgTypeS) {

		// For example, text "R1" with counter "3" and type "error"/"errors" gives "R1 3 errors".
		// Only the exact text "1" is singular, so "01" reads as plural. A missing or "0" counter
		// leaves the text unchanged.
		if ((counterStr.length() != 0) && (!counterStr.equals("0"))) {

			text = text + " " + counterStr;

			//plural form if the counter is not 1
			if (!counterStr.equals("1")) {

				text = text + " " + msgTypeS;

			} else {

				text = text + " " + msgType;
			}
		}

		return text;
	}

	/**
	 * decorates the text for the given element
	 */
	public String decorateText(String text, Object element) {

		// Counters are appended in this fixed order: fatal, error, warning, info, corrected.
		// Objects that are not Elements keep their text unchanged.
		if (element instanceof Element) {

            //gets the number of the different types of messages
			String infoCountStr = ((Element) element).getAttribute("infoCount");
			String warningCountStr = ((Element) element).getAttribute("warningCount");
			String errorCountStr = ((Element) element).getAttribute("errorCount");
			String fatalCountStr = ((Element) element).getAttribute("fatalCount");
			String correctedErrorCountStr = ((Element) element).getAttribute("correctedCount");
			
			//add fatal
			text = addCounter(text, fatalCountStr, Messages.getString("PluginLabelDecorator._fatal"), Messages.getString("PluginLabelDecorator._fatal_plu"));
			
			//add error
			text = addCounter(text, errorCountStr, Messages.getString("PluginLabelDecorator._error"), Messages.getString("PluginLabelDecorator._error_plu"));

			//add warning
			text = addCounter(text, warningCountStr, Messages.getString("PluginLabelDecorator._warning"), Messages.getString("PluginLabelDecorator._warning_plu"));

			//add info
			text = addCounter(text, infoCountStr, Messages.getString("PluginLabelDecorator._info"), Messages.getString("PluginLabelDecorator._info_plu"));
	
			//add corrected
			text = addCounter(text, correctedErrorCountStr, Messages.getString("PluginLabelDecorator._corrected"), Messages.getString("PluginLabelDecorator._corrected_plu"));
			
		}

		return text;
	}

	public void addListener(ILabelProviderListener listener) {

	}

	public void dispose() {

		for (Iterator it = decoratedImages.values().iterator(); it.hasNext();) {

			((Image) it.next()).dispose();
		}

		decoratedImages.clear();
	}

	/**
	 * Listeners are never stored, and false here means the viewer never re-decorates on a property
	 * change; only a refresh updates labels.
	 */
	public boolean isLabelProperty(Object element, String property) {

		return false;
	}

	public void removeListener(ILabelProviderListener listener) {

	}

}
