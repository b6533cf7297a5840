package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.core.HtmlDocumentWriter;
import fr.zallavel.glips.core.XmlDocumentWriter;
import fr.zallavel.glips.qualimeter.editor.actions.ChildSorter;
import fr.zallavel.glips.qualimeter.editor.filter.TestFilterParser;
import fr.zallavel.glips.qualimeter.editor.rules.dialogs.SettingI18NDialog;
import fr.zallavel.glips.qualimeter.editor.tabs.TabNodeType;
import fr.zallavel.glips.qualimeter.editor.tabs.TabParser;
import fr.zallavel.glips.qualimeter.editor.utils.ChecksumProvider;
import fr.zallavel.glips.remote.AutomationSquareAccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.FileEditorInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * class that represents a rules document
 * 
 */
public class RulesDocument implements IResourceChangeListener, IResourceDeltaVisitor {

	/**
	 * the version attribute
	 */
	private static final String VERSION = "version";
	
	/**
	 * the title attribute
	 */
	private static final String TITLE = "title";
	
	/**
	 * the lang attribute
	 */
	private static final String LANG = "lang";
	
	/**
	 * the i18n attribute
	 */
	private static final String I18N = "i18n";

	/**
	 * the binary version attribute
	 */
	private static final String BINARYVERSION = "binaryversion";

	/**
	 * the author attribute
	 */
	private static final String AUTHOR = "author";
	
	/**
	 * the checksum attribute
	 */
	private static final String CHECKSUM = "checksum";	

	/**
	 * the suffix of the generator attributes
	 */
	private static final String GENERATOR = ".generator";	

	/**
	 * the prefix of the union generators
	 */
	private static final String UNION = "UNION";	

	/**
	 * the id attribute
	 */
	private static final String ID = "id";	

	/**
	 * the date attribute
	 */
	private static final String DATE = "date";

	/**
	 * the table viewer that shows the properties informations
	 */
	private TableViewer metaInfo;
	
	/**
	 * the document's rules editor
	 */
	private RulesEditor editorPart;

	/**
	 * the document of this editor
	 */
	private Document document;

	/**
	 * the tree viewer of the rules tree
	 */
	private CheckboxTreeViewer treeViewer;

	/**
	 * the table viewer of the rule properties
	 */
	private TableViewer tableViewer;

	/**
	 * the set of the table viewers which contain properties to show.
	 */
	private Set<TableViewer> tableViewersSet = new HashSet<TableViewer>();

	/**
	 * true while the document is being saved
	 */
	private boolean inside = false;

	/**
	 * the map of the nodes
	 */
	private HashMap idMap;

	/**
	 * the map of the nodes linked to an enabledIds
	 */
	private HashMap enabledIdMap;

	/**
	 * is the document of this editor locked ?
	 */
	private boolean locked;

	/**
	 * the undo/redo manager
	 */
	private UndoRedo undoRedo = new UndoRedo();

	/**
	 * the dtd parser 
	 */
	private GLIPSDTDParser glipsDTDParser;

	/**
	 * the xhtml dtd parser 
	 */
	private GLIPSDTDParser xhtmlDTDParser;

	/**
	 * the resource change listener
	 */
	IResourceChangeListener changeListener = null;

	/**
	 * The errors map
	 */
	private Map<Element, String> filterErrors = new HashMap<Element, String>();

	/**
	 * The set containing the rules whose description was modified.
	 */
	private Set<Element> dirtyElements = new HashSet<Element>();
	
	/**
	 * The document recovery manager 
	 */
	private RulesDocumentRecoveryManager documentRecoveryManager;
	
	/**
	 * constructor
	 * 
	 * @param editorPart the rules editor part
	 */
	public RulesDocument(RulesEditor editorPart){
		// The document is loaded during construction, so editorPart must already have its input.
		this.glipsDTDParser = new GLIPSDTDParser("resources/dtd/rules.dtd");
		this.xhtmlDTDParser = new GLIPSDTDParser("resources/dtd/xhtml1-transitional.dtd");
		this.editorPart = editorPart;
		doLoad();
	}

	/**
	 * Returns the Glips DTD parser for GLIPS Documents
	 * 
	 * @return the Glips DTD parser
	 */
	public GLIPSDTDParser getGlipsDTDParser(){
		return glipsDTDParser;
	}

	/**
	 * @return the Errors map as a copy
	 */
	public Map<Element, String> getFilterErrors() {		
		// A copy, so callers cannot alter the map that each save and load replaces.
		return new HashMap<Element, String>(filterErrors);
	}
	
	/**
	 * sets the selected nodes changed
	 * @param selection
	 */
	public void elementsSelectedChanged(IStructuredSelection selection) {
		GLIPSConverterActionBarContributor.getInstance().enableGlobalActions(this);
	}
	
	/**
	 * sets the tree viewer
	 * 
	 * @param treeViewer the tree viewer
	 */
	public void setTreeViewer(CheckboxTreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	/**
	 * sets the table viewer
	 * 
	 * @param tableViewer the table viewer
	 */
	public void setTableViewer(TableViewer tableViewer) {
		this.tableViewer = tableViewer;
	}

	/**
	 * creates a new document
	 * 
	 * @return the new document
	 */
	private Document getNewDocument() throws IOException, ParserConfigurationException, SAXException {
		// Templates are looked up in the plugin state location as new_<osgi.nl>.gqr, then
		// new_<language>.gqr, then new.gqr. The bundle's new.gqr entry is the last fallback.
		String fileName = "resources/rules/new_" + System.getProperty("osgi.nl") + ".gqr";
		File file = EditorPlugin.getDefault().getStateLocation().append(fileName).toFile();
		if (!file.exists()) {
			fileName = "resources/rules/new_" + System.getProperty("org.osgi.framework.language") + ".gqr";
			file = EditorPlugin.getDefault().getStateLocation().append(fileName).toFile();
		}
		if (!file.exists()) {
			fileName = "resources/rules/new.gqr";
			file = EditorPlugin.getDefault().getStateLocation().append(fileName).toFile();
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document newDocument;
		if (!file.exists()) {
			newDocument = builder.parse(EditorPlugin.getDefault().getBundle().getEntry("new.gqr").openStream());			
		} else {
			newDocument = builder.parse(file);
		}
		return newDocument;
	}

	/**
	 * loads the document of the editor
	 */
	private void doLoad() {
		try {			
			IFile file = editorPart.getInput().getFile();
			// The previous listener is removed before reloading, so the refreshLocal and possible
			// save below do not reach visit and reload again.
			if (changeListener != null) {
				file.getWorkspace().removeResourceChangeListener(changeListener);
				changeListener = null;
			}
			file.refreshLocal(IResource.DEPTH_ZERO, null);
			// A file with no available bytes is treated as new. It is replaced by a template and
			// written back at once.
			boolean empty;
			try (InputStream contents = file.getContents()) {
				empty = contents.available() == 0;
			}
			if (empty) {
				document = getNewDocument();
				doSave(editorPart.getInput());
			} else {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setValidating(false);
				// external entities are not resolved in rules files
				try {
					// External general entities are switched off. If the parser rejects the
					// feature, the error is logged and parsing continues with the parser's
					// defaults.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				} catch (ParserConfigurationException e) {
					PluginLog.logError(e.getLocalizedMessage(), e);
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(file.getContents());
				// These states are computed here only for a parsed file. For a new template,
				// doSave computes the radio groups and enabled states instead.
				filterErrors = TestFilterParser.test(document);
				initRadioGroups();
				initEnabledById((Element)null);
			}

			/*
			 * Manages modification version and internationalisation
			 */
			boolean documentUpdated = false;
			if (document != null) {
				Element element = document.getDocumentElement();
				if (!element.hasAttribute(AUTHOR)) {
					AutomationSquareAccess automationSquareAccess = new AutomationSquareAccess();
					addAttribute(element, AUTHOR, "".equals(automationSquareAccess.getAutomationSquareUserName()) ? "": automationSquareAccess.getAutomationSquareUserName());
				}
				if (!element.hasAttribute(BINARYVERSION)) {
					addAttribute(element, BINARYVERSION, "");
				}			
				if (!element.hasAttribute(I18N) ) {
					SettingI18NDialog settingDialog= new SettingI18NDialog(new Shell());
					settingDialog.create();
					//opening the dialog
					int returnValue = settingDialog.open();					
					// 0 is Window.OK. If the dialog is cancelled, the document keeps no i18n
					// attribute and the dialog appears again on the next load.
					if(returnValue==0) {
						String defaultLanguage = settingDialog.getDefaultLanguage();						
						addAttribute(element,I18N, defaultLanguage);
						addAttribute(element,LANG, defaultLanguage);
						// Copies name, errorMessage and noMatchMessage into their "-<lang>"
						// variants throughout the tree.
						setI18NAttributes(getDocumentElement(), defaultLanguage, true);
						documentUpdated = true;
					}
				}	
				if (!element.hasAttribute(TITLE) ) {
					addAttribute(element,TITLE, "");
				}
				if (!element.hasAttribute(VERSION) ) {
					addAttribute(element,VERSION, "");
				}
			}
			//sets the changes as committed
			editorPart.changeDocument();
			//sets the document modified
			documentModified();

			validate();
			changeListener = this;
			// Registered only after loading completes, so the load's own refresh and save are not
			// reported back.
			file.getWorkspace().addResourceChangeListener(changeListener, IResourceChangeEvent.POST_CHANGE);
			
			// Forced after documentModified, which derives dirty from the undo stack alone. The
			// i18n defaults are set outside undo, so without this the editor would look clean and
			// the new attributes might never be saved.
			if(documentUpdated)
				editorPart.setDirty(true);
			
			this.documentRecoveryManager = new RulesDocumentRecoveryManager(this,document,file);
			this.documentRecoveryManager.start();
			
		} catch (SAXParseException e1) {
			MessageBox mb = new MessageBox(editorPart.getSite().getShell());
			String message = e1.getLocalizedMessage()+"at Line "+e1.getLineNumber()+" Column "+e1.getColumnNumber();
			mb.setMessage(message);
			mb.open();
			PluginLog.logError(e1.getLocalizedMessage(), e1);
		} catch (SAXException e) {
			PluginLog.logError(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			PluginLog.logError(e.getLocalizedMessage(), e);
		} catch (ParserConfigurationException e) {
			PluginLog.logError(e.getLocalizedMessage(), e);
		} catch (CoreException e) {
			PluginLog.logError(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * returns the root element of the glips document
	 * 
	 * @return the root element
	 */
	public Element getDocumentElement() {
		return document.getDocumentElement();
	}

	/**
	 * returns true if the document can be saved
	 * 
	 * @return true if the document can be saved
	 */
	public boolean canSave() {
		return editorPart.isDirty();
	}

	/**
	 * returns true if the document can be saved as
	 * 
	 * @return true if the document can be saved as
	 */
	public boolean canSaveAs() {
		return true;
	}

	/**
	 * returns true if the document can come back to its previous state
	 * 
	 * @return true if the document can come back to its previous state
	 */
	public boolean canRevert() {
		return editorPart.isDirty();
	}

	/**
	 * returns true if the document can be undone
	 * 
	 * @return true if the document can be undone
	 */
	public boolean canUndo() {
		return undoRedo.canUndo();
	}

	/**
	 * returns true if the document can be redone
	 * 
	 * @return true if the document can be redone
	 */
	public boolean canRedo() {
		return undoRedo.canRedo();
	}

	/**
	 * returns true if the selected nodes can be deleted
	 * 
	 * @return true if the selected nodes can be deleted
	 */
	public boolean canDelete() {
		if (isLocked()) {
			return false;
		}
		return canCopy();
	}

	/**
	 * get following expected node
	 * 
	 * @param node the node
	 * @return the node
	 */
	private Node getNextExpectedNode(Node node) {
		// Skips text, comments and other nodes whose names start with "#", so whitespace between
		// elements does not break contiguity.
		Node expectedNode = node.getNextSibling();
		while (expectedNode != null && expectedNode.getNodeName().startsWith("#")) {
			expectedNode = expectedNode.getNextSibling();
		}
		return expectedNode;
	}

	/**
	 * returns true if the selection is a selection of contiguous siblings
	 * 
	 * @param selection the selection
	 * @return true if the selection is a selection of contiguous siblings
	 */
	private boolean isSelectionContiguousSiblings(IStructuredSelection selection) {
		// Each selected node must be the next element sibling of the one before it, in selection
		// order. An empty or single selection counts as contiguous.
		Iterator iterator = selection.iterator();
		boolean isContiguousSiblings = true;
		Node expectedNode = null;

		while (iterator.hasNext()) {
			Node currentNode = (Node) iterator.next();
			if (expectedNode == null) {
				expectedNode = getNextExpectedNode(currentNode);
				continue;
			}
			if (currentNode.equals(expectedNode)) {
				expectedNode = getNextExpectedNode(currentNode);
			} else {
				isContiguousSiblings = false;
				break;
			}
		}
		return isContiguousSiblings;
	}

	/**
	 * returns true if the selected nodes can be cut
	 * 
	 * @return true if the selected nodes can be cut
	 */
	public boolean canCut() {
		boolean returnValue = false;
		if (isLocked()) {
			return returnValue;
		}
		//selection of table viewer
		if (tableViewer != null) {
			// Any selection in the properties table disables cut, copy and delete for the tree.
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			if (!selection.isEmpty()) {
				return returnValue;
			}
		}
		//selection of tree viewer
		if (treeViewer != null) {
			IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
			if (!selection.isEmpty()) {
				returnValue = isSelectionContiguousSiblings(selection);
			}
		}
		return returnValue;
	}

	/**
	 * returns true if the selected nodes can be copied
	 * 
	 * @return true if the selected nodes can be copied
	 */
	public boolean canCopy() {
		// Copy follows the same rules as cut, so a locked document also forbids copying.
		return canCut();
	}

	/**
	 * returns true if the clipboard can be pasted
	 * 
	 * @return true if the clipboard can be pasted
	 */
	public boolean canPaste() {
		if (isLocked()) {
			return false;
		}
		//selection of table viewer
		if (tableViewer != null) {
			IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
			if (!selection.isEmpty()) {
				return false;
			}
		}
		if (Clipboard.getInstance().getContents() == null) {
			return false;
		}
		//selection of tree viewer
		if (treeViewer != null) {
			// With an empty tree selection this returns true, and the paste goes to the end of the
			// root element.
			return isSelectionContiguousSiblings((IStructuredSelection) treeViewer.getSelection());
		} else {
			return false;
		}
	}

	public boolean validate() {
		return true;
	}

	/**
	 * saves the document into a file
	 * 
	 * @param file the target file where the document is written
	 */
	private void doSave(final IFileEditorInput file) {
		try {
			// Raised for the whole save so that visit ignores the change event caused by the
			// write. The broad catch below ensures it is cleared even when writing fails.
			inside = true;
			// Radio groups, enabled states and generated attributes are recomputed, so the file
			// stores derived values that match the current choices.
			initRadioGroups();
			initEnabledById((Element) null);
			initGeneratedAttribute((Element) null);
			// Saving gqr files
			if ("gqr".equalsIgnoreCase(file.getFile().getFileExtension())) {
				// Removing attributes that are empty
				removeEmptyAttributes();
				
				// Remove last checksum and date
				document.getDocumentElement().removeAttribute(CHECKSUM);
				// The old checksum and date are removed before updateMetaInfo, so the new checksum
				// does not depend on them.
				document.getDocumentElement().removeAttribute(DATE);
				
				updateMetaInfo(document);
				
				// Removing attributes that are empty
				removeEmptyAttributes();

				// Writing document to disk
				XmlDocumentWriter.write(file.getFile(), document, null);
				
				file.getFile().refreshLocal(IResource.DEPTH_ZERO, null);
				
				
				// An empty file is filled from the template before any viewer exists: it is only
				// written then, its input stays the same.
				if (this.metaInfo != null) {
					this.metaInfo.refresh();

					editorPart.setInput(file);
					elementsSelectedChanged(null);
				}
			}
			// Saving xhtml files
			if ("html".equalsIgnoreCase(file.getFile().getFileExtension())) {
				removeEmptyAttributes();
				HtmlDocumentWriter.write(file.getFile(), document, null,false);
				file.getFile().refreshLocal(IResource.DEPTH_ZERO, null);
			}
		} catch (Exception e) {
			PluginLog.logError("Exception while saving the Rule's editor. Reason:",e);
		}
		inside = false;
	}
	
	/**
	 * This method removes each empty attributes of each node
	 * 
	 */
	void removeEmptyAttributes(){
		NodeList nodes = document.getElementsByTagName("*");
		int nbNodes = nodes.getLength();
		// Elements and attributes are walked from the last index down, so removing an attribute
		// from the live NamedNodeMap does not shift the ones still to visit.
		while (nbNodes > 0) {
			nbNodes--;
			Node node = nodes.item(nbNodes);
			if (node instanceof Element) {
				Element element = (Element) node;
				NamedNodeMap attributes = element.getAttributes();
				int nbAttributes = attributes.getLength();
				while (nbAttributes > 0) {
					nbAttributes--;
					Node attribute = attributes.item(nbAttributes);
					if (attribute.getNodeName() != AUTHOR && attribute.getNodeName() != BINARYVERSION && attribute.getNodeName() != TITLE && attribute.getNodeName() != VERSION){
						// A value made only of whitespace counts as empty.
						if (attribute.getNodeValue().trim().length() == 0) {
							// The attribute is empty so we remove it
							element.removeAttribute(attribute.getNodeName());
						}
					}
				}
			}

		}
	}

	public void setDirty(Element element){
		if(element != null)
			this.dirtyElements.add(element);
	}
	
	/**
	 * saves the document into the editor's file, testing the rules before and after
	 * 
	 * @param monitor the progress monitor
	 */
	public void doSave(IProgressMonitor monitor) {		
		//testing the rules
		filterErrors = TestFilterParser.test(document);
		
		// Filters are tested before and again after the save, because the save recomputes enabled
		// and generated attributes.
		doSave((IFileEditorInput) editorPart.getEditorInput());
		
		//testing the rules again
		filterErrors = TestFilterParser.test(document);
	}

	/**
	 * saves the document into a file chosen by the user
	 */
	public void doSaveAs() throws CoreException {
		SaveAsDialog dialog = new SaveAsDialog(editorPart.getSite().getShell());
		dialog.setOriginalFile((editorPart.getInput().getFile()));
		dialog.create();
		dialog.setMessage(GLIPSConverterMessages.getString("GLIPSDocument.SaveAsMessage"));
		if (dialog.open() != Window.CANCEL) {
			IFile file = EditorPlugin.getWorkspace().getRoot().getFile(dialog.getResult());
			if (!file.exists()) {
				// A missing target is created from the current file's on-disk contents. doSave
				// then writes the document into it and switches the editor input to it.
				file.create(editorPart.getInput().getFile().getContents(), false, null);
			}
			IFileEditorInput newInput = new FileEditorInput(file);
			doSave(newInput);
		}
	}

	/**
	 * reloads the document from its file
	 */
	public void doRevert() {
		doLoad();
	}

	/**
	 * the undo of the document
	 */
	public void doUndo() {
		if (undoRedo.doUndo()) {
			documentModified();
		}
	}

	/**
	 * adds nodeToAdd to the document
	 * 
	 * @param nodeToAdd the node to add
	 * @param child if the node has to be added as child 
	 * @param firstOrPrevious if the node has to be added as first child or previous sibling 
	 */
	public void doAdd(Node nodeToAdd, boolean child, boolean firstOrPrevious) {
		if (isLocked()) {
			return;
		}
		Node node = document.importNode(nodeToAdd, true);
		// treeViewer must be set before adding. When several nodes are selected, nothing is added.
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		//selection of tree viewer
		if (!selection.isEmpty()) {
			Node selectedNode = (Node) selection.getFirstElement();
			//add a node
			Node parent;
			Node sibling = null;
			if (selection.size() == 1) {
				if (child) {
					parent = selectedNode;
					if (firstOrPrevious) {
						// As first child the node goes before the current first child, or is
						// appended if there is none. As child with firstOrPrevious false, sibling
						// stays null and the node becomes the last child.
						if (selectedNode.getFirstChild() != null) {
							sibling = selectedNode.getFirstChild();
						}
					}
				} else {
					parent = selectedNode.getParentNode();
					if (firstOrPrevious) {
						sibling = selectedNode;
					} else {
						sibling = null;
						if (selectedNode.getNextSibling() != null) {
							sibling = selectedNode.getNextSibling();
						}
					}
				}

				// Adding the node
				undoRedo.addNode(parent, node, sibling);
				undoRedo.endAction();

				documentModified();
			}
		} else {
			//add a node to the document
			Node parent = document.getDocumentElement();
			undoRedo.addNode(parent, node, null);
			undoRedo.endAction();
			documentModified();
		}
	}

	/**
	 * sorts the children of a node by name (actions.ChildSorter) as one undoable step
	 * 
	 * @param node the node whose children are sorted
	 */
	public void doSortChildren(Node node) {
		// several selected nodes give no node
		if (node == null) {
			return;
		}
		List<Node> before = new ArrayList<Node>();
		List<Node> after = new ArrayList<Node>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			before.add(child);
		}
		ChildSorter.sort(node);
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			after.add(child);
		}
		// the original order is put back, then the sorted one is replayed through the undo manager
		for (Node child : before) {
			node.appendChild(child);
		}
		for (Node child : after) {
			undoRedo.removeNode(child);
			undoRedo.addNode(node, child, null);
		}
		undoRedo.endAction();
		documentModified();
	}

	/**
	 * the redo of the document
	 */
	public void doRedo() {
		if (undoRedo.doRedo()) {
			documentModified();
		}
	}

	/**
	 * deletes the selected nodes
	 */
	public void doDelete() {
		if (canDelete() && treeViewer != null) {
			IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
			//selection of tree viewer
			if (!selection.isEmpty()) {
				Iterator iterator = selection.iterator();
				boolean toChange = false;

				//getting the selected nodes
				while (iterator.hasNext()) {
					Node selectedNode = (Node) iterator.next();
					Node parent = selectedNode.getParentNode();
					if (parent != null) {
						// Removing the node
						undoRedo.removeNode(selectedNode);
						toChange = true;
					}
				}
				// removing the nodes
				undoRedo.endAction();
				if (toChange) {
					documentModified();
				}
			}
		}
		elementsSelectedChanged(null);
	}

	/**
	 * cuts the selected nodes
	 */
	public void doCut() {
		if (isLocked()) {
			return;
		}
		if (canCut()) {
			// Copy runs first because the delete removes the selected nodes that the copy reads.
			doCopy();
			doDelete();
		}
	}

	/**
	 * copies the selected nodes
	 */
	public void doCopy() {
		if (canCopy() && treeViewer != null) {
			IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
			//selection of tree viewer
			if (!selection.isEmpty()) {
				Iterator iterator = selection.iterator();
				int nodeIndex = 0;
				Node[] nodes = new Node[selection.size()];

				// getting the selected nodes
				while (iterator.hasNext()) {
					Node currentNode = (Node) iterator.next();
					// Deep clones, so later edits to the document do not change the clipboard.
					nodes[nodeIndex] = currentNode.cloneNode(true);
					nodeIndex++;
				}
				//filling the clipboard
				Clipboard.getInstance().setContents(nodes);
			}
		}
		elementsSelectedChanged(null);
	}

	/**
	 * inserts the content of the clipboard
	 * 
	 * @param parent the parent node of the insertion
	 * @param sibling the sibling node of the insertion
	 * @return true if the nodes were inserted
	 */
	public boolean insertClipboard(Node parent, Node sibling) {
		boolean toChange = false;
		// The clipboard must hold nodes; canPaste checks this before doPaste calls here.
		Node[] childs = (Node[]) Clipboard.getInstance().getContents();
		//if no parent, insert into the document
		if (parent == null) {
			parent = document.getDocumentElement();
		}

		// Filling the document with the clipboard's nodes
		for (int childIndex = 0; childIndex < childs.length; childIndex++) {
			// Each paste imports fresh copies, so the same clipboard can be pasted repeatedly. All
			// nodes go before the same sibling and keep their clipboard order; a null sibling
			// appends them. One undo action covers the whole paste.
			Node node = document.importNode(childs[childIndex], true);
			undoRedo.addNode(parent, node, sibling);
			toChange = true;
		}
		undoRedo.endAction();
		return toChange;
	}

	/**
	 * pastes the nodes contained in the clipboard
	 */
	public void doPaste() {
		boolean toChange = false;
		Node parent = null;
		Node sibling = null;
		//if the document is locked, do not paste
		if (isLocked()) {
			return;
		}
		if (!canPaste() || treeViewer == null) {
			return;
		}

		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		//selection of tree viewer
		if (!selection.isEmpty()) {
			Node node;
			Object resultObject;
			resultObject = selection.getFirstElement();
			node = (Node) resultObject;
			parent = node.getParentNode();

			//if more than one element in selection
			if (selection.size() != 1) {
				Iterator iterator = selection.iterator();

				//getting the last selected node
				while (iterator.hasNext()) {
					node = (Node) iterator.next();

				}
				// With several nodes selected, the paste replaces them. The insertion point after
				// the last selected node is taken before the selection is deleted.
				sibling = node.getNextSibling();
				doDelete();
				toChange = true;
			} else {
				boolean do1 = false;
				boolean do2 = false;
				// A leaf whose node type accepts the first clipboard node as a child offers
				// Before, After or Child.
				if (!((ITreeContentProvider) treeViewer.getContentProvider()).hasChildren(node)) {
					Node[] childs = (Node[]) Clipboard.getInstance().getContents();
					String[] nodeNames = GLIPSNodeFactory.getChildrenNames(node.getNodeName());
					//Is the first element in clipboard enabled as a child of selected element?
					if (childs.length != 0) {
						int index = nodeNames.length;
						String childName = childs[0].getNodeName();
						// Setting index to 0 ends the search at the first match.
						while (index != 0) {
							index--;
							if (childName.equals(nodeNames[index])) {
								index = 0;
								do1 = true;
							}
						}
					}
				}
				//store the sibling
				if (!do1) {
					// A node that is its parent's first child offers Before or After, defaulting
					// to After. Any other node gets the paste right after it without asking.
					if (((ITreeContentProvider) treeViewer.getContentProvider()).getChildren(parent)[0] == node) {
						do2 = true;
					} else {
						toChange = true;
						sibling = node.getNextSibling();
					}
				}

				//if pasted after a leaf
				if (do1) {
					//opening the message dialog
					String[] labels = new String[] {
							GLIPSConverterMessages.getString("GLIPSConverter.Before"),
							GLIPSConverterMessages.getString("GLIPSConverter.After"),
							GLIPSConverterMessages.getString("GLIPSConverter.Child") };
					MessageDialog messageDialog = new MessageDialog(editorPart.getSite()
							.getShell(), GLIPSConverterMessages.getString("GLIPSConverter.Paste"), null, // accept
							// the
							// default
							// window
							// icon
							GLIPSConverterMessages.getString("GLIPSConverter.Question1"),
							MessageDialog.QUESTION, labels, 0);
					messageDialog.create();
					int returnValue = messageDialog.open();
					// Closing the dialog without choosing a button returns -1, and nothing is
					// pasted.
					if (returnValue == 0) {
						toChange = true;
						sibling = node;
					}
					if (returnValue == 1) {
						toChange = true;
						sibling = node.getNextSibling();
					}
					if (returnValue == 2) {
						toChange = true;
						parent = node;
						sibling = null;
					}
				} else if (do2) {
					//opening the message dialog
					String[] labels = new String[] {
							GLIPSConverterMessages.getString("GLIPSConverter.Before"),
							GLIPSConverterMessages.getString("GLIPSConverter.After"), };
					MessageDialog messageDialog = new MessageDialog(editorPart.getSite()
							.getShell(), GLIPSConverterMessages.getString("GLIPSConverter.Paste"), null, // accept
							// the
							// default
							// window
							// icon
							GLIPSConverterMessages.getString("GLIPSConverter.Question1"),
							MessageDialog.QUESTION, labels, 1);
					messageDialog.create();
					int returnValue = messageDialog.open();

					if (returnValue == 0) {
						toChange = true;
						sibling = node;
					}
					if (returnValue == 1) {
						toChange = true;
						sibling = node.getNextSibling();
					}
				}
			}
		} else {
			toChange = true;
		}

		if (toChange && insertClipboard(parent, sibling)) {
			documentModified();
		}
	}

	/**
	 * returns the attributes of a dtd element which have enumerated list
	 * 
	 * @param elementNode the element's node
	 * @param attribute the attribute name
	 * @return the enumerated values of an attribute of a dtd node
	 */
	public String[] getAttributesEnumeratedList(Node elementNode, String attribute) {
		String[] returnValue = glipsDTDParser.getEnumeratedList(elementNode, attribute);
		if (returnValue == null) {
			// Returns null when neither DTD lists values for the attribute.
			returnValue = xhtmlDTDParser.getEnumeratedList(elementNode, attribute);
		}
		return returnValue;
	}

	/**
	 * Returns the attributes of a DTD element.
	 * 
	 * @param elementNode the element's node
	 * @return the attributes names of the DTD element
	 */
	public String[] getAttributes(Node elementNode) {
		String[] returnValue = glipsDTDParser.getAttributes(elementNode);
		if (returnValue == null) {
			// Attributes come from the rules DTD, then from the XHTML DTD. An element found in
			// neither gets an empty array, never null.
			returnValue = xhtmlDTDParser.getAttributes(elementNode);
		}
		if (returnValue == null) {
			returnValue = new String[0];
		}
		return returnValue;
	}

	/**
	 * Execute a modification of an attribute
	 * 
	 * @param element the element to modify
	 * @param attName the name of the modified attribute
	 * @param attValue the value of the modified attribute
	 */
	public void changeAttribute(Element element, String attName, String attValue) {
		String attributeValue ;
		String[] supportedLanguages = getSupportedLanguages();
		if (!element.hasAttribute(attName)) {
			// A missing attribute is set directly, outside undo/redo, so this step cannot be
			// undone.
			element.setAttribute(attName,attValue);
		} else {
			attributeValue = element.getAttribute(attName);
		
			if(!attributeValue.equals(attValue)){
				if(supportedLanguages!=null) {
					for(String lang : supportedLanguages) {						
						if(StringUtils.endsWith(attName, "-"+lang)){
							// With lang="fr", editing "name-fr" also updates "name", and editing
							// "name" also updates "name-fr" when it exists. Other languages are
							// left alone, and only the first match is mirrored.
							if(lang.equals(document.getDocumentElement().getAttribute("lang")) && element.hasAttribute( StringUtils.replace(attName, "-"+lang, ""))) {						
								undoRedo.setAttribute(element, StringUtils.replace(attName, "-"+lang, ""), attributeValue, attValue);	
								break;
							}
						} else {
							if(lang.equals(document.getDocumentElement().getAttribute("lang") ) && element.hasAttribute(attName+"-"+lang)) {						
								undoRedo.setAttribute(element, attName+"-"+lang, attributeValue, attValue);
								break;
							}
						}
					}
				}				
				undoRedo.setAttribute(element, attName, attributeValue, attValue);
			}	
		}
		// Changing lang copies that language's values back into the base attributes of every
		// element.
		if(LANG.equalsIgnoreCase(attName)){
			setI18NAttributes(document.getDocumentElement(), attValue, false);
		}
		setDirty(element);
		documentModified();
	}
	
	private String[] getSupportedLanguages() {
		if(document!=null && document.getDocumentElement().hasAttribute(I18N) ){
			String i18n = document.getDocumentElement().getAttribute(I18N);
			// "fr|en" gives ["fr", "en"]; empty parts are dropped.
			return StringUtils.split(i18n, "|");
		}
		return null;
	}
	
	/**
	 * sets the internationalized attributes of an element and of its descendants
	 * 
	 * @param element the element
	 * @param lang the language
	 * @param newSet true if the language attributes have to be created
	 */
	private void setI18NAttributes(Element element,String lang, boolean newSet) {
		// Children are handled before the element itself, and undo entries are recorded in that
		// order.
		if(element.hasChildNodes()) {
			NodeList childs = element.getChildNodes();
			for(int i=0; i<childs.getLength();i++) {
				Node child = childs.item(i);
				if(child instanceof Element) {
					setI18NAttributes((Element)child,lang,newSet);					
				}
			}
		}
		String tagName = "internationalization";
		TabNodeType tagNodeType = new TabParser().getNodesType().get(tagName);
		String tagType = "name";
		String value = element.getAttribute(tagType);
		String tagDescType = "errorMessage";
		String descValue = element.getAttribute(tagDescType);
		String matchType = "noMatchMessage";
		String matchValue = element.getAttribute(matchType);
		
		
		String newTagType =tagType+"-"+lang;
		String newValue = element.getAttribute(newTagType);
		String newTagDescType =tagDescType+"-"+lang;
		String newDescValue = element.getAttribute(newTagDescType);
		String newMatchType =matchType+"-"+lang;
		String newMatchValue =  element.getAttribute(newMatchType);
		
		// Without newSet, the base attributes are overwritten from name-<lang>,
		// errorMessage-<lang> and noMatchMessage-<lang>. This happens only when name-<lang> is
		// non-empty, so an element with no translation keeps its current text.
		if(!newSet && !"".equals(newValue)) {
			undoRedo.setAttribute(element, tagType, value, newValue);
			undoRedo.setAttribute(element, tagDescType, descValue, newDescValue);
			undoRedo.setAttribute(element, matchType, matchValue, newMatchValue);			
		}else if (newSet) {
			addAttribute(element,newTagType , value);
			addAttribute(element,newTagDescType , descValue);
			addAttribute(element,newMatchType , matchValue);	
		}	
		
	}
	
	/**
	 * Add a new attribute
	 * 
	 * @param element the element to modify
	 * @param attName the name of the modified attribute
	 * @param attValue the value of the modified attribute
	 */
	private  void addAttribute(Element element, String attName, String attValue) {
		// An absent attribute is set without an undo entry. A present one goes through
		// changeAttribute and can be undone.
		if (!element.hasAttribute(attName)) {
			element.setAttribute(attName,attValue);
			setDirty(element);
			documentModified();
		}else{
			changeAttribute(element, attName, attValue);
		}
		
	}
	
	/**
	 * updates the meta informations
	 * 
	 */
	private void updateMetaInfo(Document doc) throws IOException, TransformerException{
		//update the document's checksum
		String checksum = ChecksumProvider.getMD5FileChecksum(doc);
		Calendar calendar = Calendar.getInstance();
		// Local time in the default time zone, 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		addAttribute(document.getDocumentElement(), CHECKSUM, checksum);
		addAttribute(document.getDocumentElement(), DATE,  sdf.format(calendar.getTime()));
	}
	
	/**
	 *  Returns an HashMap for a given Array
	 *  Making an HashMap is much faster than searching or list scanning...
	 * 
	 * @param objectArray the keys of the map
	 * @param s the value associated to each key
	 * @return HashMap
	 */
	private HashMap getMapFromArray(Object[] objectArray, String s) {
		HashMap map = new HashMap();
		for(int i=0; i<objectArray.length; i++) {
			// Every key maps to s, and duplicate keys collapse into one entry.
			map.put( objectArray[i], s);
		}
		return map;
	}
	
	/**
	 * Checks the elements that must be checked
	 * @param allEnabledPathElements  elements that must be checked
	 * @param checkedElements  	elements actually checked
	 * @param enabledPathElements  all enabled elements 
	 */
	private void checkElements(HashMap allEnabledPathElements, HashMap checkedElements, HashMap enabledPathElements) {
		for(Object object : allEnabledPathElements.keySet()) {
			if(object instanceof Element) {
				boolean checked = true;
				Node parent;
				parent = ((Element)object).getParentNode();
				if(parent != null) {
					if(enabledPathElements.containsKey(parent)) {
						// An element is checked when its parent is enabled and it is not checked
						// yet. Its parent is checked too once all the parent's other children are
						// checked.
						if(!checkedElements.containsKey(object)) {
							treeViewer.setChecked(object,true);
							NodeList childNodes = parent.getChildNodes();
							for(int i=0; i<childNodes.getLength() && checked == true; i++) {
								// checking if the siblings are checked
								if(object != childNodes.item(i)) {
									if(!treeViewer.getChecked(childNodes.item(i))) {
										checked = false;
									}
								}
							}
							// checking the parent
							if(checked)
								treeViewer.setChecked(parent,true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Unchecks the checked elements that must not be checked
	 * @param allEnabledPathElements  elements that must be enabled
	 * @param checkedElements  	elements actually checked
	 * @param enabledPathElements  all enabled elements 
	 */
	private void uncheckElements(HashMap allEnabledPathElements, HashMap checkedElements, HashMap enabledPathElements) {
		for(Object object : checkedElements.keySet()) {
			if(object instanceof Element) {
				Node parent = ((Element)object).getParentNode();
				if(parent != null) {
					// Unchecks elements under an enabled parent that are checked but no longer in
					// the set that must be checked.
					if(!allEnabledPathElements.containsKey(object) && enabledPathElements.containsKey(parent)) {
						treeViewer.setChecked(object,false);
					}
				}
			}
		}
	}
	
	/**
	 * grays the non checked elements
	 * @param checkedElements  elements actually checked
	 * @param grayedElements	elements actually grayed
	 * @param enabledPathElements  all enabled elements 
	 */
	private void grayElements(HashMap checkedElements, HashMap grayedElements, HashMap enabledPathElements) {
		Iterator iterator = checkedElements.keySet().iterator();
		while(iterator.hasNext()) {
			Object object = iterator.next();
			if(object instanceof Element) {
				Node parent = ((Element)object).getParentNode();
				if(parent != null) {
					// Under an enabled parent, checked elements not already grayed are grayed.
					if(enabledPathElements.get(parent)!= null) {
						if(grayedElements.get(object) == null) {
							treeViewer.setGrayed(object,true);
						}
					}
				}
			}
		}
	}

	/**
	 *  Ungrays the checked elements
	 * @param checkedElements  elements actually checked
	 * @param grayedElements	elements actually grayed
	 * @param enabledPathElements  all enabled elements 
	 */
	private void ungrayElements(HashMap checkedElements, HashMap grayedElements, HashMap enabledPathElements) {
		Iterator iterator = grayedElements.keySet().iterator();
		while(iterator.hasNext()) {
			Object object = iterator.next();
			if(object instanceof Element) {
				Node parent = ((Element)object).getParentNode();
				if(parent != null) {
					if(enabledPathElements.get(parent)!= null) {
						// Under an enabled parent, grayed elements that are not checked are
						// ungrayed.
						if(checkedElements.get(object) == null) {
							treeViewer.setGrayed(object,false);
						}
					}
				}
			}
		}
	}
	
	public void checkElements(Object dom){
		// The refresh is posted to the UI thread because callers may run outside it. The argument
		// is not read.
		Display.getDefault().asyncExec(new Runnable(){				
			public void run() {
				if(treeViewer!=null){
					treeViewer.refresh();
				}
			}
		});	
	}
	
	/**
	 * Fills the map with all elements that must be checked
	 */
	public void getAllCheckedElements(Node rootNode,HashMap checkedElements, boolean checkParent) {
		// adding the elements actually checked
		if(checkParent && rootNode instanceof Element) {			
			// Every element not explicitly enabled="false" is collected, even under a disabled
			// ancestor. The node passed in is skipped when checkParent is false.
			String enabledValue = ((Element)rootNode).getAttribute("enabled");
			if(!"false".equals(enabledValue))
				// only checked if 'enabled' doesn't equal false
				checkedElements.put(rootNode,"tocheck");
		}
		
		NodeList childs = rootNode.getChildNodes();
		for(int i=0; i < childs.getLength(); i++) {
			getAllCheckedElements(childs.item(i), checkedElements, true);
		}
	}
	
	/**
	 * Fills the map with all elements that must be grayed
	 */
	public void getAllGrayedElements(Node rootNode, HashMap grayedElements, boolean grayed, boolean checkParent) {
		// adding the elements actually grayed
		if(checkParent && rootNode instanceof Element) {			
			String enabledValue = ((Element)rootNode).getAttribute("enabled");
			// Once an element is disabled, its whole subtree is collected as grayed.
			if("false".equals(enabledValue))
				grayed = true;
			if(grayed)
				grayedElements.put(rootNode,"togray");
		}
		
		NodeList childs = rootNode.getChildNodes();
		for(int i=0; i < childs.getLength(); i++) {
			getAllGrayedElements(childs.item(i), grayedElements, grayed, true);
		}
	}
	
	/**
	 * returns the only selected node, and document element when no selection
	 * return: the Node
	 */
	public Node getSelectedNode() {
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		Node returnValue = null;
		if(!selection.isEmpty()){
			Node node = (Node) selection.getFirstElement();
			// Several selected nodes give null; no selection gives the root.
			if(selection.size() == 1 ) {
				returnValue = node;
			}			
		} else {
			returnValue = document.getDocumentElement();
		}
		return returnValue;
	}

	/**
	 * informs the modification of the document
	 */
	private void documentModified() {
		/**
		 * Set Editor "dirty" state
		 */
		if (!undoRedo.canUndo()) {
			editorPart.setDirty(false);
		} else {
			editorPart.setDirty(true);
		}
		editorPart.refresh();
		/**
		 * Notifies change the property panel 
		 */
		elementsSelectedChanged(null);
		
		/**
		 * Re-highlight check boxes
		 */
		checkElements(null);
		
		if(this.documentRecoveryManager != null){
			this.documentRecoveryManager.setDirty(true);
		}
		
	}

	/**
	 * returns true if the document is locked
	 * 
	 * @return true if the document is locked
	 */
	public boolean isLocked() {
		return !"".equals(document.getDocumentElement().getAttribute("locked"));
	}

	/**
	 * sets the locked state of the document
	 * 
	 * @param b the locked state of the document
	 */
	public void setLocked(boolean b) {
		locked = b;
	}

	/**
	 * Creates an id Map on a node
	 */
	private void treatElement(Element element) {
		String idValue = element.getAttribute("id");

		// Put this element in the map
		if (idValue.length() != 0) {
			// When ids are duplicated, the element later in document order wins.
			idMap.put(idValue, element);
		}

		// Treat children
		for (Node node = element.getFirstChild(); (node != null); node = node.getNextSibling()) {
			if (node instanceof Element) {
				treatElement((Element) node);
			}
		}
	}

	/**
	 * Create the tree as a Map
	 */
	private void createIdMap() {
		idMap = new HashMap();
		treatElement(document.getDocumentElement());
	}

	/**
	 * Creates an enabledIds Map on a node
	 */
	private void treatEnabledId(Element element) {
		String enabledIds = element.getAttribute("enabledIds");
		if (!"".equals(enabledIds)) {
			// Only tokens at even positions are indexed as ids, and the token after each is
			// skipped as an operator. "a and b" registers the element under a and b.
			String[] buffer = enabledIds.split(" ");
			for (int i = 0; i < buffer.length; i++) {
				// Put this element in the map associated to the enabled_id
				List tmpList = (List) enabledIdMap.get(buffer[i]);
				if (tmpList == null) {
					tmpList = new ArrayList();
					// One element can depend on several ids and one id can drive several elements,
					// so each id keeps a list.
					enabledIdMap.put(buffer[i], tmpList);
				}
				tmpList.add(element);

				// Skip the operator
				i++;
			}
		}

		// Treat children
		for (Node node = element.getFirstChild(); (node != null); node = node.getNextSibling()) {
			if (node instanceof Element) {
				treatEnabledId((Element) node);
			}
		}
	}

	/**
	 * Create the tree as a Map
	 */
	private void createEnabledIdMap() {
		enabledIdMap = new HashMap();
		treatEnabledId(document.getDocumentElement());
	}

	/**
	 * Returns an element according to its reference
	 * 
	 * @return an element
	 */
	public Element getElementById(String elementId) {
		// The map is built on first use and rebuilt only by initRadioGroups. Ids added in between
		// are found only after such a rebuild.
		if (idMap == null) {
			createIdMap();
		}
		return (Element) idMap.get(elementId);
	}

	/**
	 * Disable all elements in the same group as our element
	 * 
	 * @param element the element whose groupIds are read
	 */
	protected void disableAllElementsInGroup(Element element) {
		// groupIds is a space-separated list of ids. Every other member is set to enabled="false"
		// directly, outside undo. The element itself and unknown ids are skipped.
		String groups = element.getAttribute("groupIds");
		if (!"".equals(groups)) {
			String[] buffer = groups.split(" ");
			for (int i = 0; i < buffer.length; i++) {
				Element groupElement = getElementById(buffer[i]);
				if (element != groupElement && groupElement != null) {
					groupElement.setAttribute("enabled", "false");
				}
			}
		}
	}

	/**
	 * Enable all linked elements
	 * 
	 * @param element the initial modified element from which the linked elements will be enabled or updated
	 */
	protected boolean enableLinkedElement(Element element) {
		boolean restart = false;
		// Has the element been enabled ?
		if (enabledIdMap == null) {
			createEnabledIdMap();
		}
		// Re-evaluates every element whose enabledIds name this element's id, and follows further
		// only those whose state changed. Returns true whenever some element depends on the id,
		// whether or not anything changed.
		List tmpList = (List) enabledIdMap.get(element.getAttribute("id"));
		if (tmpList != null) {
			for (int i = 0; i < tmpList.size(); i++) {
				Element tmpElement = (Element) tmpList.get(i);
				// Enable the element
				if (enableOneElementByEnableId(tmpElement)) {
					// And so verify that this one does not enable other elements
					enableLinkedElement(tmpElement);
				}
			}
			restart = true;
		}
		return restart;
	}

	/**
	 * Initialise radio groups in this document
	 */
	protected void initRadioGroups() {
		// Deactivate the nodes of our own tree
		if (isLocked()) {
			// Radio groups apply only to locked documents. The id map is rebuilt first so that ids
			// edited since the last build are found.
			createIdMap();

			NodeList nodes = document.getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++) {
				try {
					Element tmpElement = (Element) nodes.item(i);

					// Do not disable enable_if elements which are "on"
					if (!tmpElement.getAttribute("enabled").equals("false")) {
						disableAllElementsInGroup(tmpElement);
					}
				} catch (Exception e) {
				}
			}
			checkElements(null);
		}
	}

	/**
	 * Is the selected node and all of its parents enabled ?
	 * 
	 * @param element the initial node to check
	 */
	public static boolean isEnabled(Node element) {
		boolean returnValue = true;
		if (element instanceof Element) {
			Element tmpElement = (Element) element;
			while (tmpElement != null) {
				if ("false".equalsIgnoreCase(tmpElement.getAttribute("enabled"))) {
					returnValue = false;
					tmpElement = null;
				} else {
					try {
						// At the top the parent is the Document, and casting it to Element throws.
						// The catch ends the walk there. Only "false", in any case, disables.
						tmpElement = (Element) tmpElement.getParentNode();
					} catch (Exception e) {
						tmpElement = null;
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * Is the element with the given id and all of its parents enabled ?
	 * 
	 * @param enabledIds the id of the element to check
	 */
	protected boolean isEnabled(String enabledIds) {
		boolean returnValue = false;
		Element tmpElement = getElementById(enabledIds);
		// The lookup has a side effect: a found element without an enabled attribute gets
		// enabled="true", and the document is marked modified. An unknown id counts as disabled.
		if (tmpElement != null && tmpElement.hasAttribute("enabled")) {
			returnValue = isEnabled(tmpElement);
		} else if (tmpElement != null && !tmpElement.equals(tmpElement.getOwnerDocument()) && !tmpElement.hasAttribute("enabled")) {
			tmpElement.setAttribute("enabled", "true");
			setDirty(tmpElement);
			documentModified();
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Just need to add a forced push() method to the Stack
	 */
	private class BooleanStack extends Stack {
		/**
		 * true is stored as a non-null entry (the stack itself) and false as null, so pop(boolean)
		 * can tell them apart.
		 */
		void push(boolean enabled) {
			if (enabled) {
				push(this);
			} else {
				push(null);
			}
		}

		boolean pop(boolean defaultValue) {
			try {
				// An empty stack reads as false. The argument is returned unchanged only when
				// popping throws.
				if (this.isEmpty() || pop() == null) {
					defaultValue = false;
				} else {
					defaultValue = true;
				}
			} catch (Exception e) {
				PluginLog.logError(e.getLocalizedMessage(), e);
			}
			return defaultValue;
		}
	};

	/**
	 * Tests if one element is enabled according to its enabledIds string
	 * containing element's ids and operators then enable
	 * 
	 * @param element an element from which attribute "enabledIds" must be read
	 * @return true if boolean value of the element changes
	 */
	private boolean enableOneElementByEnableId(Element element) {
		boolean restart = false;
		boolean oldEnabled = true;
		boolean enabled = true;
		boolean doAnd = true;
		boolean doOr = false;
		boolean doNot = false;
		String[] args = element.getAttribute("enabledIds").split(" ");
		// enabledIds is read as a postfix expression. Ids and "true" push a value; and, or and not
		// pop their operands and push the result.
		BooleanStack stack = new BooleanStack();
		try {
			// Scan the element's enabledIds attribute
			if (args[0].length() > 0) {
				for (int i = 0; i < args.length; i++) {
					// Operations depends on operator
					if (args[i].equalsIgnoreCase("or")) {
						stack.push(stack.pop(false) | stack.pop(false));
						doOr = true;
						doAnd = false;
						doNot = false;
					} else if (args[i].equalsIgnoreCase("and")) {
						stack.push(stack.pop(true) & stack.pop(true));
						doOr = false;
						doAnd = true;
						doNot = false;
					} else if (args[i].equalsIgnoreCase("not")) {
						stack.push(!stack.pop(true));
						doOr = false;
						doAnd = false;
						doNot = true;
					} else
					// This may be a constant
					if (args[i].equalsIgnoreCase("true")) {
						stack.push(true);
					} else {
						// Dependency's enabled status
						stack.push(isEnabled(args[i]));
					}
				}

				// Element's previous enabled status
				if (element.getAttribute("enabled").equals(new String("false"))) {
					oldEnabled = false;
				}

				// Computing the entire result
				enabled = stack.pop(oldEnabled);
				// Values left on the stack are folded in with the last operator seen, or with AND
				// if there was none. "a b" means a and b. "a b c or" reduces to b or c, then ORs
				// in a.
				while (!stack.isEmpty()) {
					if (doOr) {
						enabled |= stack.pop(false);
					} else if (doAnd) {
						enabled &= stack.pop(true);
					} else if (doNot) {
						// After a trailing not, the next value replaces the result, inverted,
						// instead of combining with it.
						doNot = false;
						enabled = !stack.pop(false);
					} else {
						enabled &= stack.pop(true);
					}
				}

				// Is something modified ?
				if (enabled != oldEnabled) {
					restart = true;
					if (enabled) {
						element.setAttribute("enabled", "true");
					} else {
						element.setAttribute("enabled", "false");
					}
				}
			}
		} catch (Exception e) {
			PluginLog.logError(e.getLocalizedMessage(), e);
		}
		return restart;
	}

	/**
	 * Updates the enabled state of an element and of its descendants through their enabledIds string
	 * containing element's ids and operators; the whole document when the element is null
	 * 
	 * @param element the element to start from
	 */
	protected void initEnabledById(Element element) {
		if (element != null) {
			enableOneElementByEnableId(element);

			// Treat children
			for (Node node = element.getFirstChild(); (node != null); node = node.getNextSibling()) {
				try {
					if (node instanceof Element) {
						initEnabledById((Element) node);
					}
				} catch (Exception e) {
				}
			}
		} else {
			initEnabledById(document.getDocumentElement());
			checkElements(null);
		}
	}

	/**
	 * Computes the generated attributes of an element and of its descendants;
	 * the whole document when the element is null
	 * 
	 * @param element the element to start from
	 */
	private void initGeneratedAttribute(Element element) {
		if (element != null) {
			// For this element
			GenerateAttributesForOneElement(element);

			// Treat children
			for (Node node = element.getFirstChild(); (node != null); node = node.getNextSibling()) {
				try {
					if (node instanceof Element) {
						initGeneratedAttribute((Element) node);
					}
				} catch (Exception e) {
				}
			}
		} else {
			initGeneratedAttribute(document.getDocumentElement());
			checkElements(null);
		}
	}

	/**
	 * union operator: all enabled siblings between two elements
	 * 
	 * @param element the element
	 * @param attName the attribute name
	 * @param param1 the id of the first sibling
	 * @param param2 the id of the last sibling
	 */
	private void doSiblingUnion(Element element, String attName, String param1, String param2) {
		// Walks forward from the first id to the last id inclusive and lists each enabled sibling
		// that has an id as "+#id". Enabled a and c with a disabled b between them give "+#a+#c".
		// The walk stops early at the element itself. It runs to the end of the sibling list if
		// the last id is never reached. An unknown first id gives an empty attribute.
		Node siblingNode = getElementById(param1);
		String attributeContent = "";
		Element element2 = getElementById(param2);
		while (siblingNode != null) {
			// Not our element's child...
			if (siblingNode != element) {
				if (siblingNode instanceof Element) {
					Element tmpElement = (Element) siblingNode;
					// Add child only if it is enabled
					if (isEnabled(tmpElement)) {
						String idTmp = tmpElement.getAttribute(ID);
						if (idTmp.length() != 0) {
							attributeContent += "+#" + idTmp;
						}
					}
				}
				// Stoping at last child
				if (siblingNode != element2) {
					siblingNode = siblingNode.getNextSibling();
				} else {
					siblingNode = null;
				}
			} else {
				siblingNode = null;
			}
		}
		element.setAttribute(attName, attributeContent);
	}

	/**
	 * Computes the attributes of an element generated from its ".generator" attributes
	 * 
	 * @param element the element
	 */
	private void GenerateAttributesForOneElement(Element element) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node node = attributes.item(i);
			if (node.getNodeName().endsWith(GENERATOR)) {
				// "value.generator" targets the attribute "value". The generated text replaces
				// that attribute each time the document is saved.
				String attName = node.getNodeName().substring(0, node.getNodeName().length() - GENERATOR.length());
				if (!node.getNodeValue().startsWith(UNION)) {
					// The first character of a generator value is its separator, and the rest
					// alternates id and text. "/a/x/b/y" splits into ["", "a", "x", "b", "y"] and
					// yields "x" if a is enabled plus "y" if b is enabled. String.split reads the
					// separator as a regular expression.
					String[] buffers = node.getNodeValue().split(node.getNodeValue().substring(0, 1));
					String attributeContent = "";
					// Index 0 is the empty text before the first separator. A trailing id with no
					// text after it is ignored, because j + 1 must stay in range.
					for (int j = 1; (j + 1) < buffers.length; j += 2) {
						if (isEnabled(buffers[j])) {
							attributeContent += buffers[j + 1];
						}
					}
					element.setAttribute(attName, attributeContent);
				} else {
					// "UNION(first,last)" splits on the parentheses and the comma into ["UNION",
					// "first", "last"]. Any other number of parts leaves the attribute unchanged.
					// Ids are taken as written, spaces included.
					String[] buffers = node.getNodeValue().split("[\\(,\\)]");
					if (buffers.length == 3) {
						doSiblingUnion(element, attName, buffers[1], buffers[2]);
					}
				}
			}
		}
	}

	/**
	 * returns true if the element can be viewed according to its visibleId
	 * 
	 * @param element the element
	 * @return true if the element can be viewed
	 */
	public boolean isVisibleByVisibleId(Element element) {
		boolean visible = true;
		String idVisible_if = element.getAttribute("visibleId");
		if (idVisible_if.length() != 0) {
			// Follows the enabled state of the referenced element and its ancestors. The lookup
			// may add enabled="true" to that element.
			if (!isEnabled(idVisible_if)) {
				visible = false;
			}
		}
		return visible;
	}

	/**
	 * returns true if the element can be viewed
	 * 
	 * @param element the element
	 * @return true if the element can be viewed
	 */
	public boolean isVisible(Element element) {
		// Filter according to visibility
		if (isLocked() && element.getAttribute("visible").equals("false")) {
			// A locked document hides elements marked visible="false", even if visibleId would
			// show them.
			return false;
		}

		// Visibility given by the visibleId attribute
		if (element.hasAttribute("visibleId") && !"".equals(element.getAttribute("visibleId"))) {
			return isVisibleByVisibleId(element);
		}
		// Visibility given by the visible attribute
		else if (!element.hasAttribute("visible")) {
			return true;
		} else if (element.hasAttribute("visible") && "true".equals(element.getAttribute("visible"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * the resource was changed
	 * 
	 * @param event
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		System.out.println("GLIPSDocument > resource changed");
		
		if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
			return;
		}
		try {
			event.getDelta().accept(this);
		} catch (CoreException e) {
			PluginLog.logError(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * reloads the document when its file was changed outside of a save
	 * 
	 * @param delta the resource delta
	 */
	public boolean visit(IResourceDelta delta) throws CoreException {
		IResource resource = delta.getResource();

		// Reloads only for a CHANGED delta on this editor's file while no save is running. This
		// keeps the editor's own write from reloading what it just saved. Returning true lets the
		// visitor descend into child deltas.
		if (((delta.getKind() == IResourceDelta.CHANGED )) 
				&& (resource.equals(editorPart.getInput().getFile())) && !inside  ) {
			doLoad();
		}
		return true;
	}

	public void dispose() {
		if (changeListener != null) {
			editorPart.getInput().getFile().getWorkspace().removeResourceChangeListener(this);
		}
		changeListener = null;
		if (this.documentRecoveryManager != null) {
			this.documentRecoveryManager.dispose();
		}
	}

	/**
	 * change the value on rule
	 * @param element the rule element
	 * @param fieldValue the new value of the field
	 */
	public void changeValueRule(Element element, String fieldValue){
		// The element must have a first child whose text holds the value. An unchanged value
		// records no undo step.
		String oldValueRuleNotif = element.getFirstChild().getTextContent();
		if (!oldValueRuleNotif.equals(fieldValue)) {
			undoRedo.setValueText(element, fieldValue);
			setDirty(element);
			documentModified();
		}
	}
	
	/**
	 * sets the table viewers
	 * 
	 * @param tableViewer the table viewer
	 */
	public void setTableViewers(TableViewer tableViewer) {
		tableViewersSet.add(tableViewer);
	}

	/**
	 * sets the table viewer that shows the properties informations
	 */
	public void setMetaInfoViewer(TableViewer metaInfo){
		this.metaInfo = metaInfo;
	}
}
