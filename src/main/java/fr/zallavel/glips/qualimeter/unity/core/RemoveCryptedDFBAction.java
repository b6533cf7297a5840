package fr.zallavel.glips.qualimeter.unity.core;

import fr.zallavel.glips.core.XmlDocumentWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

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
 * de supprimer les dfbs proteges.
 * 
 * 
 */
public class RemoveCryptedDFBAction implements IObjectActionDelegate, XEFDTD {
	
	/**
	 * la part sur laquelle s'effectue l'action associee au menu contextuel
	 */
	private IWorkbenchPart targetPart = null;

	/**
	 * la liste des objets selectionnes dans l'arbre de projet
	 */
	private IStructuredSelection selection = null;

	/**
	 * nom de l'attribut locked
	 */
	private static final String LOCKED = "locked"; //$NON-NLS-1$

	/**
	 * valeur de l'attribut locked
	 */
	private static final String YES = "yes"; //$NON-NLS-1$
	
	/**
	 * ajoutee au nom du fichier du projet sans dfb proteges
	 */
	private static final String UNPROTECTED_MARK = "_unityqual"; //$NON-NLS-1$

	/**
	 * Constructeur par defaut
	 */
	public RemoveCryptedDFBAction() {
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
			e.printStackTrace();
		}
	}

	/**
	 * Lance la recherche et la suppression de dfb proteges.
	 * 
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws CoreException
	 */
	private void run() throws SAXException, IOException,
			ParserConfigurationException, CoreException {
		
//		ne pas faire si autre chose que deux projets unity sont en donnees d'entree
		if (selection.size() == 2) {			
			// Exactly two files must be selected. Their order does not matter because the branch
			// below picks the destination.
			Iterator iterator = selection.iterator();
			IFile file1 = (IFile)iterator.next();
			IFile file2 = (IFile)iterator.next();
			IFile destinationFile = null;
			
			//lecture et debut de la transformation, sans resolution des entites externes
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			Document file1Project = factory.newDocumentBuilder().parse(file1.getContents());
			Document file2Project = factory.newDocumentBuilder().parse(file2.getContents());
			
			//noeuds crypte 1
			NodeList file1CryptedElements = file1Project.getElementsByTagName("crypted"); //$NON-NLS-1$
			
			//noeuds crypte 2
			NodeList file2CryptedElements = file2Project.getElementsByTagName("crypted"); //$NON-NLS-1$
			
			//liste de noeuds cryptes
			NodeList cryptedElements = null;
			
			//liste de noeuds non cryptes
			NodeList fBSourceUncryptedElements = null;
			
			//definition du type de fichier de destination
			Document unityProject = null;
			
			//on choisit le fichier pour les noeuds cryptes
			if (file1CryptedElements.getLength() != 0) {
				
				//si le fichier 2 est sans noeuds cryptes
				if (file2CryptedElements.getLength() == 0) {
					destinationFile = file1;
					cryptedElements = file1CryptedElements;
					// The other file's privateLocalVariables and FBProgram elements are removed
					// before its FBSource list is taken. Blocks imported from it then carry
					// neither.
					removeCryptedPrivateLocalVariables(file2Project);
					removeCryptedFBPrograms(file2Project);
					fBSourceUncryptedElements = file2Project.getElementsByTagName("FBSource"); //$NON-NLS-1$
					unityProject = file1Project;
				}
			}

			//il doit y avoir un fichier source de noeuds non cryptes
			else if (file2CryptedElements.getLength() != 0) {
				destinationFile = file2;
				cryptedElements = file2CryptedElements;
				removeCryptedPrivateLocalVariables(file1Project);
				removeCryptedFBPrograms(file1Project);
				fBSourceUncryptedElements = file1Project.getElementsByTagName("FBSource"); //$NON-NLS-1$
				unityProject = file2Project;
			}
			
			//c'est que l'on a au moins un fichier source de noeuds non cryptes
			if (destinationFile != null) {
				// The crypted parents are copied out first. replaceCrypted removes nodes from the
				// document, which would shift the live NodeList while it is being walked.
				Collection cryptedFBSourceElements = new Vector();
				
				int index;
				for (index=0;index<cryptedElements.getLength();index++) {
					cryptedFBSourceElements.add(cryptedElements.item(index).getParentNode());
				}
				
				Iterator cryptedFBSourceElementsIterator = cryptedFBSourceElements.iterator();
				while (cryptedFBSourceElementsIterator.hasNext()) {
					replaceCrypted((Element)cryptedFBSourceElementsIterator.next(), fBSourceUncryptedElements);
				}
				
				SaveAsDialog dialog = new SaveAsDialog(new Shell());
				
				IProject project = destinationFile.getProject();
				IContainer folder = destinationFile.getParent();
				String destinationFileExtension = destinationFile.getFileExtension();
				
				IPath destinationFilePath = destinationFile.getProjectRelativePath().removeFileExtension();
				
				// Example: "plc.xef" becomes "plc_unityqual.xef" in the same folder.
				String destinationFileName = destinationFilePath.lastSegment() + UNPROTECTED_MARK;
				
				destinationFilePath = folder.getProjectRelativePath().append(destinationFileName);
				destinationFilePath = destinationFilePath.addFileExtension(destinationFileExtension);
				
				destinationFile = project.getFile(destinationFilePath);
				
				dialog.setOriginalFile(destinationFile);

				if (dialog.open() != Window.CANCEL) {
					
					IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFile(dialog.getResult());
					
					XmlDocumentWriter.write(iFile, unityProject, null);
				}
			}
		}
	}

	/**
	 * Supprime tous les elements possedant un nom de n-uplet donne d'un projet 
	 * 
	 * @param fileProject le projet unity
	 * @param tagName le nom
	 */
	private void removeElementsByTagName(Document fileProject, String tagName) {
		NodeList elementsList = fileProject.getElementsByTagName(tagName);
		// The live list is copied first, because removing nodes while indexing it would skip every
		// other match.
		Vector elementsVector = new Vector();
		
		int index;
		for (index=0;index<elementsList.getLength();index++) {
			elementsVector.add(elementsList.item(index));
		}
		
		//suppression des noeuds
		for (index=0;index<elementsVector.size();index++) {
			Node nodeToRemove = (Node)elementsVector.get(index);
			// Matches at any depth are removed, wherever they sit in the tree.
			nodeToRemove.getParentNode().removeChild(nodeToRemove);
		}	
	}

	/**
	 * Supprime toutes les variables privees locales cryptees d'un projet unity
	 * 
	 * @param fileProject Le projet unity
	 */
	private void removeCryptedPrivateLocalVariables(Document fileProject) {
		removeElementsByTagName(fileProject, "privateLocalVariables"); //$NON-NLS-1$
	}

	/**
	 * Supprime tous les programmes fonctions cryptes d'un projet unity
	 * 
	 * @param fileProject Le projet unity
	 */
	private void removeCryptedFBPrograms(Document fileProject) {
		removeElementsByTagName(fileProject, "FBProgram"); //$NON-NLS-1$
	}

	/**
	 * Ajoute un attribut lock a l'element importe
	 * 
	 * @param importedElement le noeud importe
	 */
	private void addLockedAttribute(Node importedElement) {
		Element locked = importedElement.getOwnerDocument().createElement("attribute"); //$NON-NLS-1$
		locked.setAttribute("name", LOCKED); //$NON-NLS-1$
		locked.setAttribute("value", YES); //$NON-NLS-1$
		importedElement.appendChild(locked);
	}

	/**
	 * Remplace un element crypte dans la structure unity du projet
	 * 
	 * @param cryptedFBSourceElement l'element crypte
	 * @param fbSourceUncryptedElements elements non cryptes dans l'automate
	 */
	private void replaceCrypted(Element cryptedFBSourceElement, NodeList fbSourceUncryptedElements) {		
		// Matches by block name and version.
		Element uncryptedFBSourceElement = getUncryptedElement(
				cryptedFBSourceElement.getAttribute("nameOfFBType"), //$NON-NLS-1$
				cryptedFBSourceElement.getAttribute("version"), //$NON-NLS-1$
				cryptedFBSourceElement.getAttribute("dateTime"), //$NON-NLS-1$
				fbSourceUncryptedElements);
		
		if (uncryptedFBSourceElement != null) {
			// The element belongs to the other Document, so a deep importNode is needed before it
			// can be inserted here.
			Node importedElement = cryptedFBSourceElement.getOwnerDocument().importNode(uncryptedFBSourceElement, true);
			
			Node parent = cryptedFBSourceElement.getParentNode();
			// Inserting before the removal keeps the replacement at the crypted block's position.
			parent.insertBefore(importedElement, cryptedFBSourceElement);
			parent.removeChild(cryptedFBSourceElement);
			
			// The locked marker is added to the imported copy only, and it becomes its last child.
			addLockedAttribute(importedElement);
		}
	}

	/**
	 * Retourne le noeud non crypte.
	 * 
	 * @param name le nom du noeud
	 * @param version la version du noeud
	 * @param dateTime la date-heure du noeud
	 * @param fbSourceUncryptedElements liste des elements non cryptes
	 * 
	 * @return le noeud non crypte dans l'automate, null sinon.
	 */
	private Element getUncryptedElement(String name, String version, 
			String dateTime, NodeList fbSourceUncryptedElements) {
		
		Element uncryptedElement = null;
		int index;
		
		for (index=0;index<fbSourceUncryptedElements.getLength();index++) {
			Element element = (Element)fbSourceUncryptedElements.item(index);
			
			if (element.getAttribute("nameOfFBType").equals(name) && 
					element.getAttribute("version").equals(version)) { //$NON-NLS-1$ //$NON-NLS-2$
				// Setting index to the length ends the loop, so the first match in document order
				// wins.
				index = fbSourceUncryptedElements.getLength();
				uncryptedElement = element;
			}
		}
		
		// Null when no block matches. The caller then leaves the crypted block in place.
		return uncryptedElement;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = (IStructuredSelection) selection;
	}
}
