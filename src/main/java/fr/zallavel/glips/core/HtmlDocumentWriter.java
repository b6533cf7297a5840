/*
 * Renders a DOM document as an XHTML page of nested ordered lists and stores it in a workspace
 * file. write emits the page frame and starts printNode on the root at level 0; printNode and
 * printChild recurse into each other, so each element becomes an li with a heading inside its
 * parent's ol. pResultDocument selects a results view with problem counts or a definition view
 * with attribute tables.
 */
package fr.zallavel.glips.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The class that generates an html file from the structure contained in pDocument
 */
public final class HtmlDocumentWriter 
{
	
	/**
	 * The Constructor
	 */
	private HtmlDocumentWriter()
	{
	}
	
	/**
	 * Changes some sequences of characters
	 */
	private static String format(String pString)
	{
		// & must be escaped first, otherwise the & of the entities added below would be escaped
		// again: "<" would end as "&amp;lt;".
		pString = pString.replaceAll("&","&amp;");
		// Values land in td cells and headings, so quotes and angle brackets become entities to
		// keep the markup well formed.
		pString = pString.replaceAll("\"","&quot;");
		pString = pString.replaceAll("<","&lt;");
		pString = pString.replaceAll(">","&gt;");
		// Each plus sign gets a space on both sides, so a+b is written as a + b.
		pString = pString.replaceAll("\\+"," \\+ ");
		
		return pString;
	}
	
	/**
	 * Prints the attributes of pElement
	 * @param pElement
	 */
	private static void printAttributes(OutputStreamWriter outputStream, Element pElement) throws IOException
	{
		// The table is opened on the first printed attribute only, so an element whose sole
		// attributes are name and enabled gets no empty table.
		boolean open = false;
		NamedNodeMap nodeMap = pElement.getAttributes();
		
		for(int i= 0;i<nodeMap.getLength();i++)
		{
			String value = format(nodeMap.item(i).getNodeValue());
			String name = nodeMap.item(i).getNodeName();
			
			if(!(name.equals("name") || name.equals("enabled")))
			{
				if(!open)
				{
					outputStream.write("<table>\n");
					open = true;
				}
				outputStream.write("<tr valign=\"top\">\n");
				outputStream.write("<td>"+name+"</td>\n");	
				outputStream.write("<td>"+value+"</td>\n");
				outputStream.write("</tr>\n");
			}
		}
		
		if(open)
		{
			outputStream.write("</table>\n");
		}
	}
	
	/**
	 * Prints the children of pElement
	 * @param pElement
	 */
	private static void printChild(OutputStreamWriter outputStream, Element pElement, int pLevel, boolean pResultDocument) throws IOException
	{
		// Only element children count: text and comment nodes are skipped, and an element with no
		// element children writes no ol at all.
		boolean open = false;		
		
		Node childNode = pElement.getFirstChild();
		while(childNode!=null)
		{
			if(childNode instanceof Element)
			{
				if(!open)
				{
					outputStream.write("<ol>\n");
					open = true;					
				}
				
				printNode(outputStream, (Element)childNode, pLevel+1, pResultDocument);
			}

			childNode=childNode.getNextSibling();	
		}
		
		if(open)
		{
			outputStream.write("</ol>\n");
		}		
	}
	
	/**
	 * Prints pElement
	 * @param pElement
	 */
	private static void printNode(OutputStreamWriter outputStream, Element pElement, int pLevel, boolean pResultDocument) throws IOException
	{
		// HTML has no heading past h6, so deeper levels are clamped: an element at depth 8 is
		// written with h6 tags.
		if(pLevel> 6)
		{
			pLevel = 6;
		}		
		// Level 0 is the root only: it gets no item or heading, and its children open the top ol
		// at level 1.
		if(pLevel ==0)
		{
			printChild(outputStream, pElement, pLevel, pResultDocument);
		}else
		{		
			boolean log = false;
			String name = format(pElement.getAttribute(IDTDConstants.NAME));
			
			String elementName = pElement.getNodeName();
			
			if(elementName.equals("fatal"))
			{
				log = true;
				
				name = "Fatal: "+name;
			}
			
			if(elementName.equals("error"))
			{
				log = true;
				
				name = "Error: "+name;
			}
			
			if(elementName.equals("warning"))
			{
				log = true;
				
				name = "Warning: "+name;
			}
			
			if(elementName.equals("info"))
			{
				log = true;
				
				name = "Info: "+name;
			}
			
			if(log)
			{
				outputStream.write("<li>");
				boolean strike = false;
				// getAttribute returns an empty string for a missing attribute, so only an
				// explicit true strikes the item through.
				if(pElement.getAttribute("corrected").equals("true"))
				{
					strike = true;
					outputStream.write("<del>");
				}
				outputStream.write(name);
				if(strike)
				{
					outputStream.write("</del>");
				}
				outputStream.write("</li>\n");
			}else
			{
				if(pResultDocument)
				{
					// An element with enabled set to false is left out together with all its
					// children; a missing attribute still prints it.
					if(!pElement.getAttribute(IDTDConstants.ENABLED).equals("false"))
					{
						//print item
						outputStream.write("<li>\n");
						outputStream.write("<h"+pLevel+">"+name);

						String fatalCount = pElement.getAttribute("fatalCount");
						String errorCount = pElement.getAttribute("errorCount");
						String warningCount = pElement.getAttribute("warningCount");
						String infoCount = pElement.getAttribute("infoCount");

						// A count of 0 and a missing count both end as empty and are skipped:
						// fatalCount 0 with errorCount 2 appends only - 2 error(s) to the heading.
						if(fatalCount.equals("0"))
						{
							fatalCount = "";
						}
						if(errorCount.equals("0"))
						{
							errorCount = "";
						}
						if(warningCount.equals("0"))
						{
							warningCount = "";
						}
						if(infoCount.equals("0"))
						{
							infoCount = "";
						}

						if(!fatalCount.equals(""))
						{
							outputStream.write(" - "+fatalCount+" fatal(s)");
						}
						if(!errorCount.equals(""))
						{
							outputStream.write(" - "+errorCount+" error(s)");
						}
						if(!warningCount.equals(""))	
						{
							outputStream.write(" - "+warningCount+" warning(s)");						
						}
						if(!infoCount.equals(""))
						{
							outputStream.write(" - "+infoCount+" information(s)");													
						}	

						outputStream.write("</h"+pLevel+">\n");

						printChild(outputStream, pElement, pLevel, pResultDocument);

						outputStream.write("</li>\n");	
					}				
				}else
				{						
					//print item
					outputStream.write("<li>\n");
					outputStream.write("<h"+pLevel+">"+name+"</h"+pLevel+">\n");
					
					printAttributes(outputStream, pElement);
					printChild(outputStream, pElement, pLevel, pResultDocument);
					outputStream.write("</li>\n");	

				}
			}
		}
	}
	
	/**
	 * Writes pDocument to pFile
	 * @param pFile
	 * @param pDocument
	 * @param pProgressMonitor
	 */
	public static void write(IFile pFile, Document pDocument, IProgressMonitor pProgressMonitor, boolean pResultDocument) throws UnsupportedEncodingException, IOException, CoreException
	{
		//the output stream
		ByteArrayOutputStream writer = new ByteArrayOutputStream();		
		// The page is built in memory as UTF-8, matching the declaration written next, and reaches
		// the file in one create or setContents call.
		OutputStreamWriter outputStream = new  OutputStreamWriter(writer, "UTF-8");
				
		outputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		outputStream.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
		outputStream.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");		
		outputStream.write("<head><title></title></head>\n");		
		outputStream.write("<body>\n");

		Element documentElement = pDocument.getDocumentElement();	
		printNode(outputStream, documentElement, 0, pResultDocument);
		
		outputStream.write("</body>\n");		
		outputStream.write("</html>\n");
	
		// Flushing the writer first moves its buffered characters into the byte array before
		// toByteArray reads it.
		outputStream.flush();
		writer.flush();
		
		//closing streams
		outputStream.close();
		writer.close();
		
		//the generated content
		ByteArrayInputStream ofs = new ByteArrayInputStream(writer.toByteArray());		
 
		// write the content to the file
		if(!pFile.exists())
		{
			// A new file is created, an existing one is overwritten; both calls pass force true
			// and report progress to pProgressMonitor.
			pFile.create(ofs,true,pProgressMonitor);
		}else
		{
			pFile.setContents(ofs,true,true,pProgressMonitor);
		}			
		
		//closing ofs
		ofs.close();
		
		// synchronize the local resources
		pFile.refreshLocal(IResource.DEPTH_ZERO, pProgressMonitor);	
	}
}
