package fr.zallavel.glips.qualimeter.editor;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodesTreeLabelProvider implements ILabelProvider 
{
	//a boolean used for the debug
	private static final boolean DEBUG = false;
	
	/**
	 * Gets the image corresponding to the Node element
	 * 
	 * @param element
	 *               the Node element
	 * @return
	 *               the image corresponding to the Node element
	 */
	public Image getImage(Object element) 
	{
		// The image is looked up by tag name, and element must be a Node.
		return PluginImageRegistry.getImage(((Node)element).getNodeName());
	}

	/**
	 * gets the text of the element given as a parameter
	 * 
	 * @param element
	 *               the element to get the text from
	 * @return
	 *               the text for the element
	 */
	public String getText(Object element) 
	{
		// A null element gets null text.
		String returnValue = null;
		
		if(element != null)
		{
			// The text is chosen in this order: a div with class rule shows its title, and a
			// fieldset with class documentation shows "documentation". Otherwise the name
			// attribute is used, then the id, then the tag name. For example, <var id="x"> shows
			// "x".
			returnValue = ((Node)element).getNodeName();
			
			if(returnValue.equals("div"))
			{
				String classAttribute = ((Element)element).getAttribute("class");
				String titleAttribute = ((Element)element).getAttribute("title");
				// The title is returned as it is, without falling back to the name or id.
				if(classAttribute!=null && classAttribute.equals("rule")) return titleAttribute;
			}
			
			if(returnValue.equals("fieldset"))
			{
				String classAttribute = ((Element)element).getAttribute("class");
				if(classAttribute!=null && classAttribute.equals("documentation")) return "documentation";
			}
			
			returnValue = ((Element)element).getAttribute("name");
			// getAttribute returns an empty string for a missing attribute, so the length check is
			// what triggers the fallback.
			if(returnValue.length() == 0)
			{
				returnValue = ((Element)element).getAttribute("id");
			}
			if(returnValue.length()==0){
				returnValue= ((Node)element).getNodeName();
			}
		}
		
		return returnValue;
	}

	public void addListener(ILabelProviderListener listener) 
	{
		
	}

	public void dispose() 
	{
		
	}

	public boolean isLabelProperty(Object element, String property) 
	{
		return true;
	}

	public void removeListener(ILabelProviderListener listener) 
	{
		
	}
}
