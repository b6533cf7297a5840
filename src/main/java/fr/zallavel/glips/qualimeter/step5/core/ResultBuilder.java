package fr.zallavel.glips.qualimeter.step5.core;

import fr.zallavel.glips.qualimeter.core.AbstractResultBuilder;
import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;
import fr.zallavel.glips.qualimeter.core.LocationHelper;
import fr.zallavel.glips.qualimeter.step5.Step5QualPlugin;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * represents a class that builds the resulting model source elements
 *
 */
public class ResultBuilder extends AbstractResultBuilder
{
	/**
	 * the name used to identify a step5 element node in the model elements send by the launched process
	 */
	private static final String S5_ELEMENT_NAME="s7Object";

	/**
	 * the keys of the different items of an input line
	 */
	private static final String TYPE="TYPE";
	private static final String NAME="NAME";
	private static final String ADDRESS="ADDRESS";
	
	/**
	 * Constructor
	 * @param rulesFile the rules file of the qualimeter
	 * @param encoding the encoding of the result file
	 * @param sourceFile the source code file that has been used for the qualimeter
	 * @param resultFile the result file
	 */
	public ResultBuilder(IFile rulesFile,String encoding,IFile sourceFile,IFile resultFile)
	{
		super(rulesFile,encoding,sourceFile,resultFile);
	}
	
	public Bundle getBundle()
	{
		return Step5QualPlugin.getDefault().getBundle();
	}
	
	public void start(IProgressMonitor monitor)
	{
	}
	
	protected LocationHelper getLocationHelper()
	{
		return Step5LocationHelper.getInstance();
	}
	
	protected boolean addPLCElement(String line)
	{
		 // Only lines starting with "type=" (case-sensitive) become elements. Returning false
		 // leaves every other line to the caller.
		 if(line.startsWith("type="))
		{
			addStep5Element(line,document);
			return true;
		}				
		return false;		
	}
	
	/**
	 * Adds a step5 element node into the model elements from the current input line from the process.
	 * 
	 * @param line
	 *            the step5 element characteristics, separated by the ";" character
	 *            
	 * @param document the document of the result model
	 */
	private void addStep5Element(String line,GlipsQualimeterResultDocument document)
	{
		// Items without "=" are dropped. Only the first "=" splits, so a value may contain more
		// "=". Keys are trimmed and upper-cased, values trimmed, and a repeated key keeps the last
		// value.
		String[] items=line.split(";");
		HashMap<String,String> tokens=new HashMap<String,String>();
		
		//the position of the "=" character
		int equalIndex=-1;
				
		//retrieving the different items (with their corresponding values)
		for(int index=0;index<items.length;index++)
		{
			equalIndex=items[index].indexOf("=");
						
			if(equalIndex!=-1)
			{
				String key=items[index].substring(0,equalIndex).trim().toUpperCase();
				String value=items[index].substring(equalIndex+1,items[index].length()).trim();
				tokens.put(key,value);				
			}
		}
				
		String type=tokens.get(TYPE);
		String name=tokens.get(NAME);
		String address=tokens.get(ADDRESS);
		
		// A line without a TYPE item adds nothing.
		if (type == null)
			return;
		
		String s5ElementName;
		// With type "DB", address "10" and name "X" the element is named "DB10 X". Without a name,
		// both name and element name become "DB10".
		if (name == null)
			s5ElementName = name = type + (address = address != null ? address : ""); 
		else if (address != null)
			s5ElementName = type + address + " " + name;
		else {
			// Without an address the attribute and the comparison get "" rather than null.
			address = "";
			s5ElementName = type  + " " + name;
		}
		
		//the code element whithin the model
		Element s5ElementsRoot=document.getElementById("code");
		if(s5ElementsRoot!=null)
		{
			//searching for the sorted insertion position of this element
			Node child=s5ElementsRoot.getFirstChild();
			boolean finded=false;
			boolean add=true;

			// Children of "code" stay sorted by compareAddress. The walk stops at the first child
			// that sorts after the new one, or at a non-element node, and inserts before it. An
			// equal child means the element already exists and nothing is added.
			while(!finded)
			{
				if(child!=null)
				{	
					if(child instanceof Element)
					{
						int returnValue = compareAddress(
								((Element) child).getAttribute("name"),
								((Element) child).getAttribute("type"),
								((Element) child).getAttribute("address"),
								s5ElementName, type, address
							);
		 				if (returnValue > 0){
							finded=true;
						}else if(returnValue<0){
							child=child.getNextSibling();
						}else{
							finded=true;
							add=false;
						}
					}
					else
						finded=true;
				}
				else
					finded=true;
			}
			
			//adding this element to the model elements
			if (add) {
				Element s5ElementNode = document.createElement(S5_ELEMENT_NAME);
				s5ElementNode.setAttribute("id", name.toUpperCase());
				s5ElementNode.setAttribute("name", s5ElementName);
				s5ElementNode.setAttribute("type", type);
				s5ElementNode.setAttribute("address",address);
											
				// The id is the upper-cased name. The element is also skipped when that id exists
				// anywhere in the document, not only among the sorted children.
				if(document.getElementById(s5ElementNode.getAttribute("id"))==null)
				{
					if(child!=null)
						s5ElementsRoot.insertBefore(s5ElementNode, child);
					else
						s5ElementsRoot.appendChild(s5ElementNode);
					
					//adding the node to the ids nodes list
					document.addId(s5ElementNode);
				}
			}

		}
	}
	
	/**
	 * Orders by type, ignoring case, then by address length, then by address text, then by name.
	 * Length first puts "9" (length 1) before "10" (length 2), where plain text order would
	 * reverse them.
	 */
	private int compareAddress(String name1, String type1, String address1,
			String name2, String type2, String address2) {
		int returnValue=0;
		
		int typecompare=type1.compareToIgnoreCase(type2);
		int addresscompare=address1.compareToIgnoreCase(address2);
		
		if(typecompare==0) {
			if (address1.length() != address2.length()) {
				if (address1.length() < address2.length())
					returnValue=-1;
				else
					returnValue=1;
			} else if(addresscompare==0){
				returnValue=name1.compareToIgnoreCase(name2);
			} else if(addresscompare<0) {
				returnValue=-1;
			}else{
				returnValue=1;
			}
		} else if(typecompare<0) {
			returnValue=-1;
		} else {
			returnValue=1;
		}

		
		return returnValue;
	}
}
