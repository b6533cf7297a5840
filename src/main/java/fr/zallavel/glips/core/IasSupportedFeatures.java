package fr.zallavel.glips.core;

import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.eclipse.PLCProgram;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The types, tools and actions supported by the server, read from its xml description
 *
 */
public class IasSupportedFeatures 
{
	/**
	 * An action, which links a tool to a type
	 *
	 */
	public class Action extends Generic
	{
		protected Action(Element e) 
		{
            super(e);
        }
		
		/**
		 * This overloads rather than overrides equals(Object), so Vector.contains and other
		 * collection lookups compare actions by identity, not by id. Two null ids count as equal
		 * here.
		 */
		public boolean equals(Action a)
		{
			if(Objects.equals(getId(), a.getId()))
				return true;
			return false;
		}
		
		@Override
		public String toString()
		{
			return "action("+getId()+", "+getFunction()+")";
		}
	}
	/**
	 * A tool
	 *
	 */
	public class Tool extends Generic
	{
		protected Tool(Element e) 
		{
            super(e);
        }
		
		public boolean equals(Tool t)
		{
			if(Objects.equals(getId(), t.getId()))
				return true;
			
			return false;
		}
		
		@Override
		public String toString() 
		{
			return "tool("+getId()+", "+getDescription()+")";
		}
	}
	/**
	 * A PLC type
	 *
	 */
	public class Type extends Generic
	{
		private static final String MAIN = "main";
		
		protected Type(Element e) 
		{
            super(e);
        }
		
		/**
		 * Same overload as Action.equals: plc.contains in getSupportedPLC does not use it.
		 */
		public boolean equals(Type t)
		{
			if(Objects.equals(getId(), t.getId()))
				return true;
			
			return false;
		}

		@Override
		public String toString()
		{
			return "type["+getId()+"," +" description = "+getDescription()+"]";
		}
		
		public String getMainId()
		{
			// A missing main element gives "", so getSubTypeByMainId can compare without a null
			// check.
			String r = getAttribute(MAIN);
			return (r!=null)?r:"";
		}
	}
	
	//the instance and needed constants
	private static IasSupportedFeatures instance = null;
	private static final String TYPE = "type";
	private static final String TOOL = "tool";
	private static final String ACTION = "action";
	private static final String ID = "id";
	private static final String TYPE_ID = "type_id";
	private static final String TOOL_ID = "tool_id";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String FUNCTION = "function";
	private static final String EXEC = "exec";
	private static final String EMPTYSTRING = "";
	
	private Vector <Type> types;
	private Vector <Tool> tools;
	private Vector <Action> actions;
	
	
	/**
	 * The superclass for the tools, actions and types
	 *
	 */
	protected class Generic
	{
		private Element element;
		
		
		protected Generic(Element e)
		{
			element = e;
		}
		
		
		private Element getElement()
		{
			return element;
		}
		
		
		protected String getAttribute(String name)
		{
			// Searches all descendants, not only direct children. Exactly one match is needed;
			// none, several or an empty element give null.
			NodeList nl = element.getElementsByTagName(name);
			
			if(nl.getLength()==1)
			{
				Node n = nl.item(0);
			
				return (n.getFirstChild()!=null)?n.getFirstChild().getNodeValue():null;
			}
			
			return null;
		}
		
		
		public String getId()
		{
			return getAttribute(ID);
		}
		
		public String getName()
		{
			return getAttribute(NAME);
		}
		
		public String getFunction()
		{
			return getAttribute(FUNCTION);
		}
		
		public String getDescription()
		{
			return getAttribute(DESCRIPTION);
		}
		
		public String getTypeId()
		{
			return getAttribute(TYPE_ID);
		}
		
		public String getToolId()
		{
			return getAttribute(TOOL_ID);
		}
		
		public String getExec()
		{
			return getAttribute(EXEC);
		}
		
		public Element getelement()
		{
			return element;
		}
	}
	
	
	/**
	 * Store the received xml
	 * @param xml
	 * @throws IOException 
	 */
	private void store(String xml) throws IOException
	{
		// The file is deleted and rewritten on every call, so it only holds the last received xml.
		File file = GlipsPlugin.getDefault().getStateLocation().append("base-ias.xml").toFile();
		file.delete();
		file.createNewFile();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(xml.getBytes("UTF8"));
		fos.flush();
		fos.close();
	}
	
	
	/**
	 * the constructor of the supported features
	 * @param xml
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	private IasSupportedFeatures(String xml)
	             throws SAXException, IOException, ParserConfigurationException
	{
		// The xml is stored first and then parsed from that file, not from the string.
		store(xml);
		
		File file = GlipsPlugin.getDefault().getStateLocation().append("base-ias.xml").toFile();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// the xml comes from the server: external entities are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Skips fetching the external DTD as well, so parsing does not read any other file or
		// host.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(file);
		
		types = getTypes(doc);
		tools = getTools(doc);
		actions = getActions(doc);
	}
	
	
	/**
	 * get the types
	 * @param doc
	 * @return
	 */
	private Vector <Type> getTypes(Document doc)
	{
		Vector <Type> types = new Vector <Type> ();
		
		
		// Collects every type element in document order, wherever it is nested; the lookups below
		// return the first match.
		NodeList nl = doc.getElementsByTagName(TYPE);
		
		for(int i=0; i<nl.getLength(); i++)
			types.add(new Type((Element)nl.item(i)));
		
		return types;
		
	}
	
	
	/**
	 * get the tools
	 * @param doc
	 * @return
	 */
	private Vector <Tool> getTools(Document doc)
	{
		Vector <Tool> tools = new Vector <Tool> ();
		
		
		NodeList nl = doc.getElementsByTagName(TOOL);
		
		for(int i=0; i<nl.getLength(); i++)
			tools.add(new Tool((Element)nl.item(i)));
		
		return tools;
		
	}
	
	
	/**
	 * get the actions
	 * @param doc
	 * @return
	 */
	private Vector <Action> getActions(Document doc)
	{
		Vector <Action> actions = new Vector <Action> ();
		
		
		NodeList nl = doc.getElementsByTagName(ACTION);
		
		for(int i=0; i<nl.getLength(); i++)
			actions.add(new Action((Element)nl.item(i)));
		
		return actions;
		
	}
	
	
	/**
	 * get the type by the id arg
	 * @param id
	 * @return
	 */
	private Type getTypeById(String id)
	{
		// Every type needs an id here: a missing one throws NullPointerException.
		for(Type t: types)
			if(t.getId().equals(id))
				return t;
		
		return null;
	}
	
	private Type getSubTypeByMainId(String id)
	{
		for(Type t: types)
			if(t.getMainId().equals(id))
				return t;
		
		return null;
	}
	
	/**
	 * get the type by its name
	 * @param name
	 * @return
	 */
	private Type getTypeByName(String name)
	{
		for(Type t: types)
			if(t.getName().equals(name))
				return t;
		
		return null;
	}
	
	
	/**
	 * get the tool by its id
	 * @param id
	 * @return
	 */
	private Tool getToolById(String id)
	{
		for(Tool t: tools)
			if(t.getId().equals(id))
				return t;
		
		return null;
	}
	
	/**
	 * get the tool by its function
	 * @param function
	 * @return
	 */
	private Tool getToolByFunction(String function)
	{
		for(Tool t: tools)
			if(t.getFunction().equals(function))
				return t;
		
		return null;
	}
	
	
	/**
	 * get the executable of the action linking the tool of the given function
	 * to the type of the given name
	 * @param function
	 * @param plc
	 * @return the executable, or null if no action matches
	 */
	public String getToolName(String function, String plc)
	{
		// Throws NullPointerException when no type has this name or no tool has this function;
		// only the first tool with the function is used.
		String typeId = getTypeByName(plc).getId();
		String toolId = getToolByFunction(function).getId();
		for(Action a: actions)
		{
			// The first matching action wins.
			if(a.getTypeId().equals(typeId) && a.getToolId().equals(toolId))
				return a.getExec();
		}
		
		return null;
	}
	
	
	/**
	 * get the types which support the tools of the given function
	 * @param function the tool function
	 * @return
	 */
	public Vector<Type> getSupportedPLC(String function)
	{
		Vector <Type> plc = new Vector<Type>();
		
		for(Tool t: tools)
		{
			if(t.getFunction().equals(function))
			{
				for(Action a: actions)
				{
					if(a.getToolId().equals(t.getId()))
					{
						String s = a.getTypeId();
						Type type = getTypeById(s);
						
						// Adds the type the action names and the first type whose main is that id,
						// each at most once since both are the same stored objects.
						if(!plc.contains(type) && type != null)
							plc.add(type);
						
						type = getSubTypeByMainId(s);
						
						if(!plc.contains(type) && type != null)
							plc.add(type);
					}
				}
			}
		}
		
		return plc;
	}
	
	public Vector<Tool> getSupportedToolsByType(String type)
	{
		Vector<Tool> supported = new Vector<Tool>();
		
		for(Tool t: tools)
		{
			String function = t.getFunction();
			// getSupportedPLC runs once per tool; break adds each tool at most once.
			Vector<Type> types = getSupportedPLC(function);
			
			for(Type x: types)
			{
		    	if(x.getName().equals(type))
		    	{
		    		supported.add(t);
		    		break;
		    	}
			}
		}
		
		return supported;
	}
	
	
	public Vector<Action> getSupportedActionsByType(String type)
	{
		Vector<Action> supported = new Vector<Action>();
		String typeId;
		
		Type t = getTypeByName(type);
		// An unknown type name throws NullPointerException.
		typeId = t.getId();
		
		for(Action a: actions)
		{
			if(a.getTypeId().equals(typeId))
			{
				supported.add(a);
			}
		}
		return supported;
	}
	
	/**
	 * get the tool which support each action. in other words, identify the
	 * tool given the action
	 * @param action
	 * @return
	 */
	public Tool getToolFromAction(Action action)
	{	
		String toolId = action.getToolId();
		
		return getToolById(toolId);
	}
	
	public static IasSupportedFeatures getInstance()
	{
		// Fetches and parses the features from the server on every call, replacing the cached
		// instance.
		try
		{
			PLCProgram plc = new PLCProgram();
			instance = new IasSupportedFeatures(plc.getSupportedFeatures());
		} 
		catch (SAXException e) 
		{
			// On any failure the error is logged and null is returned, while instance keeps its
			// previous value.
			GlipsPlugin.getDefault().getLog().log(new Status(Status.ERROR, GlipsPlugin.ID, Status.OK,EMPTYSTRING, e));
			return null;
		} 
		catch (IOException e) 
		{
			GlipsPlugin.getDefault().getLog().log(new Status(Status.ERROR, GlipsPlugin.ID, Status.OK,
					"Supported features could not handled as there is problem in your connection or server url. ", e));
			return null;
		}
		catch (ParserConfigurationException e) 
		{
			GlipsPlugin.getDefault().getLog().log(new Status(Status.ERROR, GlipsPlugin.ID, Status.OK,EMPTYSTRING, e));
			return null;
		} catch (KeyManagementException e) {
			GlipsPlugin.getDefault().getLog().log(new Status(Status.ERROR, GlipsPlugin.ID, Status.OK,EMPTYSTRING, e));
			return null;
		} catch (NoSuchAlgorithmException e) {
			GlipsPlugin.getDefault().getLog().log(new Status(Status.ERROR, GlipsPlugin.ID, Status.OK,EMPTYSTRING, e));
			return null;
		} catch (HTTPStatusException e) {
			GlipsPlugin.getDefault().getLog().log(new Status(Status.ERROR, GlipsPlugin.ID, Status.OK,EMPTYSTRING, e));
			return null;
		}
		
		return instance;
	}
}
