package fr.zallavel.glips.qualimeter.result.editor;

import java.util.Vector;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The tree content provider for the xml file
 * 
 */
public class PluginContentProvider implements ITreeContentProvider {

	//the nodes which are shown in the xml tree 
	private static final String DISPLAYABLE_NODES = "DDT|DDTSource|DFB|EDT|EFB|FBDSource|FBSource|ILSource|IO|IODDT|LDSource|STSource|UnityFolder|attributeCheck|blockCheck|" +
			"chartSource|folder|commentCheck|constants|corrected|disabled_co|equationCheck|" +
			"error|errorItem|errorItemcorrected|error_co|errorcorrected|errorcorrected_co|expressionCheck|" +
			"fatal|fatal_co|fefAttributeCheck|fefStructureCheck|formatCheck|grafcet|grafcetCheck|" +
			"grafcetObjects|info|info_co|instanceDFB|instructionList|ladder|ladderCheck|" +
			"memoryCheck|memoryObjects|networkSFC|pl7proFolder|counter|pl7proGrafcetFolder|plugin|predefinedFB|" +
			"readCheck|rslogix5000datatype|rslogix5000addon|rslogix5000folder|rslogix5000program|(rslogix5000routine.*)|" +
			"rslogix5000tags|rslogix5000task|rslogix5000type|rulesGroup|" +
			"s7Folder|s7Object|stringCheck|structuredText|symbolCheck|" +
			"tiaFolderPLC|tiaFolderDevCon|tiaFolderOnlDiag|" +
			"tiaFolderSafAdm|tiaFolderProgBlk|tiaFolderTechObj|" +
			"tiaFolderExtSrcFil|tiaFolderPLCTags|tiaFolderPLCDataTypes|" +
			"tiaFolderWatchForcTab|tiaFolderOnlineBackup|tiaFolderDevProxy|" +
			"tiaFolderProgInfo|tiaFolderPLCAlarms|tiaFolderTextList|tiaFolderLocalModul|symbolLength|systemObjects|" +
			"typeDFB|variable|warning|warning_co|writeCheck|" +
			"labelCheck|patternMatchingCheck|arevaElhCheck|duplicate";

	/**
	 * tells whether debug traces have to be enabled
	 */
	private final boolean DEBUG = false;

	//the editor part
	PluginEditorPart editorPart = null;

	/**
	 * Constructor
	 * 
	 * @param editorPart			the editor part
	 */
	public PluginContentProvider(PluginEditorPart editorPart) {
		super();
		this.editorPart = editorPart;
	}

	/** 
	 * (non-Javadoc)
	 * see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) {

		//creates the pattern object for the display of the nodes
		Pattern nodesToDisplayPattern = 
			Pattern.compile(DISPLAYABLE_NODES.toLowerCase());

		// The list is lowercased and matched with matches() against the lowercased node name. So a
		// whole name must equal one alternative, ignoring case, while the rslogix5000routine entry
		// accepts any suffix.
		Vector<Object> filteredChildren = getFilteredChildren(nodesToDisplayPattern, parentElement);

		return filteredChildren.toArray();
	}

	/**
	 * Gets the children of the node given as parameter, for the children which match the pattern
	 * 
	 * @param pattern				the elements pattern to display 
	 * @param parentElement			the parent element
	 * 
	 * @return a vector which contains the children that match the pattern from the document given as parameter
	 */
	private Vector<Object> getFilteredChildren(Pattern pattern, Object parentElement){
		//gets the children
		Vector<Object> rawChildren = getRawChildren(parentElement);

		//the children which are in the children array and match the declared node types
		Vector<Object> filteredChildren = new Vector<Object>(); 

		// The casts hold because raw children are only Element nodes. Per DOM, absent attributes
		// read as "", so elements without these attributes are shown.
		for(Object child : rawChildren){
			//checks the visibility of the element
			if((((Element)child).getAttribute("visible").equalsIgnoreCase("false") && ((Element)child).getAttribute("count").equalsIgnoreCase("0"))|| 
					((Element)child).getAttribute("enabled").equalsIgnoreCase("false")){
				// The element is hidden when enabled is "false", or when visible is "false" and
				// count is "0". Its whole subtree is then hidden too, since no recursion happens.
				continue;
			}

			//if the node matches the pattern 
			if(pattern.matcher(((Node)child).getNodeName().toLowerCase()).matches()){

				//a rule group without a name is replaced in the tree by its own filtered children
				if(((Node)child).getNodeName().toLowerCase().equals("rulesgroup")){//the rule group

					//rule group which does not have a name
					if(((Element)child).getAttribute("name").length() == 0){
						// An unnamed rulesGroup is flattened: its displayable descendants take its
						// place at this level.
						Vector<Object> children = getFilteredChildren(pattern, child);
						filteredChildren.addAll(children);
					}

					//rule group which has a name
					else{
						filteredChildren.add(child);
					}
				}

				//normal node
				else{
					filteredChildren.add(child);
				}
			}

			//if the node does not match the pattern, its children are searched
			else{
				// A non-displayable node is transparent: its matching descendants are lifted up to
				// this level, at any depth.
				Vector<Object> children = getFilteredChildren(pattern, child);
				filteredChildren.addAll(children);
			}
		}

		return filteredChildren;
	}

	/**
	 * Gets the actual children of the node given as parameter
	 *  
	 * @param parentElement			the parent element
	 * 
	 * @return a vector which contains the children of the node
	 */
	private Vector<Object> getRawChildren(Object parentElement){
		//the node might be the root one
		Vector<Object> rawChildren = new Vector<Object>();

		if(parentElement == null){

			// At the root, the document element itself is never shown. Its already filtered
			// children become the raw children and are filtered again by the caller. This needs
			// editorPart, so it must not run after dispose.
			Object documentElement = editorPart.getDocument().getDocumentElement();

			if(documentElement != null){
				for(Object child : getChildren(documentElement)){  
					rawChildren.add(child);
				}
			}
		}

		//it is not the root node
		else{
			NodeList nodeList = ((Node)parentElement).getChildNodes();

			if(nodeList != null){
				for(int i=0; i<nodeList.getLength(); i++){
					Node node = nodeList.item(i);

					//only the nodes that are instances of Element are saved in order to continue 
					//the parsing only with those type of nodes
					if((node instanceof Element) && (!node.getNodeName().startsWith("#"))){
						rawChildren.add(node);
					}
				}
			}
		}

		return rawChildren;
	}

	/** 
	 * (non-Javadoc)
	 * see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		Node parent = null;

		if (element != null){
			// This is the DOM parent, which may be a node absent from the tree, such as a
			// flattened group or a transparent node.
			parent = ((Node)element).getParentNode();
		}

		return parent;
	}

	/** (non-Javadoc)
	 * see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		boolean returnValue = false;

		if (element != null) {
			// This builds the full filtered child list, so each call walks the subtree below any
			// transparent nodes.
			Object[] children = getChildren(element);
			if (children.length != 0) {
				returnValue = true;
			}
		}

		return returnValue;
	}

	/**
	 * (non-Javadoc)
	 * see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// The input is ignored; the roots always come from the editor's document.
		return getChildren(null);
	}

	/** 
	 * (non-Javadoc)
	 * see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
		editorPart = null;
	}

	/**
	 * (non-Javadoc)
	 * see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
