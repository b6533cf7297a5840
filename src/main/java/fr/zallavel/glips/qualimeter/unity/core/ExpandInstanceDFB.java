package fr.zallavel.glips.qualimeter.unity.core;

import fr.zallavel.glips.core.XmlDocumentWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Une classe representant une action associe a un menu contextuel, pemetant
 * l'expansion des objets instances de dfb.
 * 
 * 
 */
public class ExpandInstanceDFB implements IObjectActionDelegate, XEFDTD {
	
	/**
	 * la part sur laquelle s'effectue l'action associee au menu contextuel
	 */
	private IWorkbenchPart targetPart = null;

	/**
	 * la liste des objets selectionnes dans l'arbre de projet
	 */
	private IStructuredSelection selection = null;

	/**
	 * le pattern pour trouver le type du tableau en supprimant sa definition
	 */
	private final Pattern arrayTypePattern = Pattern.compile("(ARRAY\\[\\d+\\.\\.\\d+\\] OF )(.+)"); //$NON-NLS-1$

	/**
	 * le compteur d'expansions effectuees
	 */
	private int expandCount = 0;

	/**
	 * nom de l'attribut expanded
	 */
	private static final String EXPANDED = "expanded"; //$NON-NLS-1$

	/**
	 * valeur de l'attribut expanded
	 */
	private static final String YES = "yes"; //$NON-NLS-1$
	
	/**
	 * ajoutee au nom du fichier du projet etendu
	 */
	private static final String EXPANDED_MARK = "_expanded"; //$NON-NLS-1$

	/**
	 * Constructeur par defaut
	 */
	public ExpandInstanceDFB() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.targetPart = targetPart;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		try {
			run();

		} catch (Exception e) {
			// Every failure, including a selection that is not a file, is only printed. The action
			// then ends without writing anything.
			e.printStackTrace();
		}
	}

	/**
	 * Lance l'expansion.
	 * 
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws CoreException
	 */
	private void run() throws SAXException, IOException,
			ParserConfigurationException, CoreException {
		
//		ne faire l'expansion que s'il n'y a qu'un seul element de selectionne
		if (selection.size() == 1) {
			// Exactly one element must be selected, and it must be an IFile, or the cast throws.
			IFile xefFile = (IFile)selection.getFirstElement();
			IFile destinationFile = xefFile;
			
			//lecture et debut de la transformation, sans resolution des entites externes
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are turned off, so the parse reads only the selected file's own
			// content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			Document unityProject = factory.newDocumentBuilder().parse(xefFile.getContents());
			
			//recuperation des variables de type dfb
			NodeList variableElements = unityProject.getElementsByTagName("variables"); //$NON-NLS-1$
			
			//tableau
			NodeList arrayElements = unityProject.getElementsByTagName("array"); //$NON-NLS-1$
			
			//etend les type du projet
			expand(variableElements, arrayElements, unityProject);
			
			SaveAsDialog dialog = new SaveAsDialog(new Shell());
			
			IProject project = destinationFile.getProject();
			IContainer folder = destinationFile.getParent();
			String destinationFileExtension = destinationFile.getFileExtension();
			
			IPath destinationFilePath = destinationFile.getProjectRelativePath().removeFileExtension();
			
			// Builds the default name proposed in the dialog. For example, "src/plc.xef" becomes
			// "src/plc_expanded.xef" in the same folder.
			String destinationFileName = destinationFilePath.lastSegment() + EXPANDED_MARK;
			
			destinationFilePath = folder.getProjectRelativePath().append(destinationFileName);
			destinationFilePath = destinationFilePath.addFileExtension(destinationFileExtension);
			
			destinationFile = project.getFile(destinationFilePath);
			
			dialog.setOriginalFile(destinationFile);

			// Only a confirmed dialog writes the expanded document. On cancel, the in-memory
			// changes are dropped. The source is overwritten only if it is the path chosen.
			if (dialog.open() != Window.CANCEL) {
				
				IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFile(dialog.getResult());
				
				XmlDocumentWriter.write(iFile, unityProject, null);
			}
		}
	}

	/**
	 * Etend toutes les variables unity.
	 * 
	 * @param variableElements
	 *            la liste des variables ordinaires generees par le logiciel
	 *            unity
	 * @param arrayElements
	 *            la liste des tableaux generees par le logiciel unity
	 * @param unityProject
	 *            le projet unity a etendre
	 */
	private void expand(NodeList variableElements, NodeList arrayElements,
			Document unityProject) {
		
		boolean anotherLoopRequired = true;

		while (anotherLoopRequired) {
			
			anotherLoopRequired = false;
			
			// Holds the first use seen of each type name. That first use keeps the original type,
			// and every later use gets its own renamed copy.
			Map<String, Element> expandedMap = new HashMap<String, Element>();
			
			//definitions de programmes fonctions
			NodeList fbSourceElements = unityProject.getElementsByTagName("FBSource"); //$NON-NLS-1$
			// The maps are rebuilt from the current document, so copies added by duplicate are
			// keyed by their new names. If two definitions share a name, the last one in document
			// order wins.
			Map<String, Element> dfbMap = createMap(fbSourceElements,"nameOfFBType"); //$NON-NLS-1$
			
			//definitions des types derives
			NodeList ddtSourceElements = unityProject.getElementsByTagName("DDTSource"); //$NON-NLS-1$
			Map<String, Element> ddtMap = createMap(ddtSourceElements,"DDTName"); //$NON-NLS-1$
			
			int index;
			
			// The lists are live and duplicate inserts each copy ahead of the uses, which would
			// bring uses already seen back under the index: each pass walks the elements present
			// at its start, and the next pass walks the copies.
			List<Node> variables = toList(variableElements);
			List<Node> arrays = toList(arrayElements);
			
			//variables
			for (index = 0; index < variables.size(); index++) {
			
				Element variable = (Element) variables.get(index);
			
				String typeName = variable.getAttribute("typeName"); //$NON-NLS-1$
			
				anotherLoopRequired = expandOne(anotherLoopRequired, variable, dfbMap, typeName,expandedMap);
				anotherLoopRequired = expandOne(anotherLoopRequired, variable, ddtMap, typeName,expandedMap);
			}
			
			//tableaux
			for (index = 0; index < arrays.size(); index++) {
			
				Element array = (Element) arrays.get(index);
			
				// The array's first child text holds the full type, e.g. "ARRAY[0..9] OF Motor".
				// Arrays are matched against derived types only.
				String typeName = array.getFirstChild().getNodeValue();
			
				anotherLoopRequired = expandOne(anotherLoopRequired, array, ddtMap, typeName,expandedMap);
			}
		}
	}

	/**
	 * Etend une variable.
	 * 
	 * @param anotherLoopRequired
	 *            true si une nouvelle passe est necessaire
	 * @param variable
	 *            un element de variable
	 * @param sourceMap
	 *            la matrice des dfb au format {dfbName, xmlDfb}
	 * @param typeName
	 *            le nom du type de la variable
	 * @param expandedMap
	 *            la matrice des dfb deja etendus
	 * @return true si une nouvelle passe est necessaire
	 */
	private boolean expandOne(boolean anotherLoopRequired, Element variable,
			Map<String, Element> sourceMap, String typeName,
			Map<String, Element> expandedMap) {
		
		String type = typeName;
		
		// Strips the bounds, so "ARRAY[0..9] OF Motor" gives "Motor". A plain type name is used
		// unchanged.
		Matcher arrayMatcher = arrayTypePattern.matcher(typeName);
		
		if (arrayMatcher.matches()) {
			type = arrayMatcher.group(2);
		}
		
		Element source = sourceMap.get(type);
		
		if (source != null) {
			
			// A type already used once gets a private copy for this variable.
			if (expandedMap.get(type) != null) {
				
				anotherLoopRequired = true;
				
				//duplication de cet element
				duplicate(source, variable);
			}
			else {
				expandedMap.put(type, source);
			}
		}
		return anotherLoopRequired;
	}

	/**
	 * Duplique un element xml XEF.
	 * 
	 * @param source
	 *            (dfb ou ddt) a dupliquer
	 * @param variable
	 *            contenant l'instance a etendre
	 */
	private void duplicate(Element source, Element variable) {
		String sourceNameAttributeName = null;
		
		if (source.getNodeName().equals("DDTSource")) { //$NON-NLS-1$
			sourceNameAttributeName = "DDTName"; //$NON-NLS-1$
		}
		else {
			sourceNameAttributeName = "nameOfFBType"; //$NON-NLS-1$
		}
		
		//nouveau nom de l'instance ddt ou dfb
		String newSourceName = source.getAttribute(sourceNameAttributeName) + "_" + Integer.toString(expandCount); //$NON-NLS-1$
		
		//nouveau nom de l'objet ddt ou dfb
		String newVariableTypeName = null;
		
		if (variable.getNodeName().equals("array")) { //$NON-NLS-1$
			newVariableTypeName = variable.getFirstChild().getNodeValue();
		}
		else {
			newVariableTypeName = variable.getAttribute("typeName"); //$NON-NLS-1$
		}
		
		// For an array the suffix goes on the whole declaration: "ARRAY[0..9] OF Motor" becomes
		// "ARRAY[0..9] OF Motor_3". That still names the copy "Motor_3".
		newVariableTypeName += "_" + Integer.toString(expandCount); //$NON-NLS-1$
		// The counter is never reset in this object, so suffixes stay unique across all types and
		// runs.
		expandCount++;
		
		//duplication objet dfb ou ddt et ajout au projet
		Element duplicatedSource = (Element)source.cloneNode(true);
		// The deep copy is placed just before the original, under the same parent.
		source.getParentNode().insertBefore(duplicatedSource, source);
		
		//on change le nom de l'objet ddt ou dfb
		duplicatedSource.setAttribute(sourceNameAttributeName, newSourceName);
		
		//on change le nom de l'objet ddt ou dfb dans la definition de variable ou de tableau
		if (variable.getNodeName().equals("array")) { //$NON-NLS-1$
			variable.getFirstChild().setNodeValue(newVariableTypeName);
		}
		else {
			variable.setAttribute("typeName", newVariableTypeName); //$NON-NLS-1$
		}
	}

	/**
	 * Creation d'une matrice de dfb ou de ddt
	 * 
	 * @param elements
	 *            la liste des elements xml
	 * @param nameAttributeName
	 *            le nom de l'attribut servant de cle a la matrice
	 * @return la matrice des objets dfbs ou ddts
	 */
	private Map<String, Element> createMap(NodeList elements, String nameAttributeName) {
		Map<String, Element> map = new HashMap<String, Element>();
		
		int index;
		
		for (index = 0; index < elements.getLength(); index++) {
			
			Element element = (Element) elements.item(index);
			map.put(element.getAttribute(nameAttributeName), element);
		}
		
		return map;
	}
	
	/**
	 * Copie d'une liste de noeuds
	 * 
	 * @param elements
	 *            la liste des elements xml
	 * @return les elements presents dans la liste
	 */
	private List<Node> toList(NodeList elements) {
		List<Node> list = new ArrayList<Node>();
		for (int index = 0; index < elements.getLength(); index++) {
			list.add(elements.item(index));
		}
		return list;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// A selection that is not structured makes this cast throw.
		this.selection = (IStructuredSelection) selection;
	}
}
