package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.qualimeter.editor.filter.EditFilterDialog;
import fr.zallavel.glips.qualimeter.editor.rules.dialogs.PatternMatchingRuleDialog;

import java.util.List;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Menu;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The context menu of the nodes tree, giving access to the edit actions 
 * on the nodes of a rules document
 *
 */
public class NodesTreeContextMenu 
{
	//a boolean used for the debug
	private static final boolean DEBUG = false;
	
	//the menu
	private MenuManager menuManager;
	private MenuListener menuListener;
	
	private Menu menu;
	
	private MenuManager addMenuManager = new MenuManager(GLIPSConverterMessages.getString("GLIPSConverter.New"));
	
	private MenuManager addChildMenuManager = new MenuManager(GLIPSConverterMessages.getString("GLIPSConverter.Child"));
	
	private MenuManager addFirstChildMenuManager = new MenuManager(GLIPSConverterMessages.getString("GLIPSConverter.First"));
	
	private MenuManager addLastChildMenuManager = new MenuManager(GLIPSConverterMessages.getString("GLIPSConverter.Last"));
	
	private MenuManager addSiblingMenuManager = new MenuManager(GLIPSConverterMessages.getString("GLIPSConverter.Sibling"));
	
	private MenuManager addPreviousSiblingMenuManager = new MenuManager(GLIPSConverterMessages.getString("GLIPSConverter.Before"));
	
	private MenuManager addNextSiblingMenuManager = new MenuManager(GLIPSConverterMessages.getString("GLIPSConverter.After"));
	
	private GlipsConverterAction undoAction;
	
	private GlipsConverterAction redoAction;
	
	private GlipsConverterAction cutAction;
	
	private GlipsConverterAction copyAction;
	
	private GlipsConverterAction pasteAction;	
	
	private GlipsConverterAction deleteAction;
	
	private GlipsEditorRulePattern editPatternRule; 
	
	//the separator of the content menu
	private Separator separator = new Separator();
	
	//the differents editfilters
	private GlipsConverterEditFilterAction editVariablesFilterAction;
	
	private GlipsConverterEditFilterAction editTreatmentsFilterAction;	
	
	private GlipsConverterEditFilterAction editExpressionFilterAction;	
	
	private GlipsConverterEditFilterAction editFilterFilterAction;	
	
	private GlipsConverterSortChildAction childSorterAction;
	
	//the document
	private RulesDocument document;
	
	private class GlipsEditorRulePattern extends Action
	{
		/** The variable of the name of the GlipsEditorRulePattern action */
		private String name;
		
		/**
		 * 
		 * @param name
		 *               the name of the action
		 */
		public GlipsEditorRulePattern(String name)
		{
			super(name);
			this.name = name;
		}
		
		/**
		 * open a dialog to edit pattern rules
		 */
		public void run()
		{
			// The field is overwritten with the tag name of the selected element. The dialog opens
			// only when that name is non-null.
			name = ((Element)document.getSelectedNode()).getNodeName();
			if (name != null) {
				PatternMatchingRuleDialog patternDialog = new PatternMatchingRuleDialog(NodesTreeContextMenu.this.menu.getShell(), 
						(Element)document.getSelectedNode());
				int response=patternDialog.open();
				
				
				// 0 is Window.OK, so the value is written only on OK. Cancelling leaves the node
				// unchanged.
				if(response==0){
					document.changeValueRule((Element)document.getSelectedNode(),patternDialog.getValue());
				}
			}
		}
	}
	
	/**
	 * A validator class to use when adding a rule 
	 *
	 */
	private final class InputRuleValidator implements IInputValidator
	{
		/**
		 * @return
		 *              null if the input value is valid, and an error message otherwise
		 */
		public String isValid(String newText) 
		{
			// A null or empty entry is rejected. The returned text is the error message, and null
			// means the input is accepted.
			if(newText != null && newText.length() > 0)
			{
				return null;
			}
			else
			{
				return "Please enter here the code of the pattern";
			}
		}
	}
	
	/**
	 * An action performing an edit command (undo, redo, cut, copy, paste, delete) on the document
	 */
	private class GlipsConverterAction extends Action
	{
		/**
		 * The variable of the name of the GlipsConverterAction action
		 */
		private String name;
		
		public GlipsConverterAction(String name)
		{
			super(name);
		}
		
		/**
		 * executes the action depending on the added action
		 */
		public void run()
		{
			// The action is identified by reference against the six fields. An instance that is
			// none of them does nothing.
			if(this == undoAction)
			{
				document.doUndo();
			}
			else if(this == redoAction)
			{
				document.doRedo();
			}
			else if(this == cutAction)
			{
				document.doCut();
			}
			else if(this == copyAction)
			{
				document.doCopy();
			}
			else if(this == pasteAction)
			{
				document.doPaste();
			}
			else if(this == deleteAction)
			{
				document.doDelete();
			}
		}

		public void dispose() {}
	}
	
	private class GlipsConverterAddAction extends Action
	{
		/**
		 * The variable of the name of the GlipsConverterAddAction action
		 */
		private String name;
		
		private boolean child, firstOrPrevious;
		
		public GlipsConverterAddAction(String name, boolean child, boolean firstOrPrevious)
		{
			super(name);
			this.name = name;
			this.child = child;
			this.firstOrPrevious = firstOrPrevious;
		}
		
		/**
		 * creates the node of the given name and adds it to the document
		 */
		public void run()
		{
			// For a name the factory cannot build, null is returned and nothing is added.
			Node nodeToAdd = GLIPSNodeFactory.createNode(name);
			if(nodeToAdd != null){
				document.doAdd(nodeToAdd, child, firstOrPrevious);
			}
		}
	}
	
	/**
	 * A class to asks the user a value for an attribute of a selected node writable from the tree
	 */
	private class GlipsConverterEditFilterAction extends Action
	{
		/**
		 * The variable of the name of the GlipsConverterEditFilterAction
		 */
		private String name, attribute;
		
		public GlipsConverterEditFilterAction(String name, String attribute)
		{
			super(name);
			this.name = name;
			this.attribute = attribute;
		}
		
		/**
		 * opens the filter dialog and sets the attribute of the selected node to the entered value
		 */
		public void run()
		{
			EditFilterDialog mb = new EditFilterDialog(menu.getShell(), attribute, document);
			int response=mb.open();
			// The attribute is changed only when the dialog is closed with OK (0).
			if(response==0){
				document.changeAttribute((Element)document.getSelectedNode(), attribute, mb.getAttributeValue());
			}
		}
		
		public String getAttribute()
		{
			return this.attribute;
		}
	}

	/**
	 * A class to sort the children of the selected node
	 */
	private class GlipsConverterSortChildAction extends Action
	{
		/**
		 * The variable of the name of the GlipsConverterSortChildAction
		 */
		private String name, attribute;
		
		public GlipsConverterSortChildAction(String name, String attribute)
		{
			super(name);
			this.name = name;
			this.attribute = attribute;
		}
		
		/**
		 * sorts the children of the selected node
		 */
		public void run()
		{
			document.doSortChildren(document.getSelectedNode());
		}
	}
	
	private class MenuListener implements IMenuListener
	{
		/**
		 * disables all the actions of the menuManager 
		 */
		private void disableAllActions()
		{
			undoAction.setEnabled(false);
			redoAction.setEnabled(false);
			cutAction.setEnabled(false);
			copyAction.setEnabled(false);			
			pasteAction.setEnabled(false);
			deleteAction.setEnabled(false);
		}
		
		/**
		 * enables the actions which can be doned on the document
		 * 
		 * @param document
		 *               the document
		 */
		private void enableActions(RulesDocument document)
		{
			// Everything starts disabled, so only the operations the document currently allows are
			// enabled.
			disableAllActions();
			
			if(document.canUndo())
			{
				undoAction.setEnabled(true);
			}
			
			if(document.canRedo())
			{
				redoAction.setEnabled(true);
			}
			
			if(document.canCut())
			{
				cutAction.setEnabled(true);
			}
			
			if(document.canCopy())
			{
				copyAction.setEnabled(true);
			}			
			
			if(document.canPaste())
			{
				pasteAction.setEnabled(true);
			}
			
			if(document.canDelete())
			{
				deleteAction.setEnabled(true);
			}
		}
		
		public void menuAboutToShow(IMenuManager manager) 
		{
			// Enablement is recomputed from the document state each time the menu opens.
			enableActions(document);
			
			// The New submenu is attached while it still holds the previous contents. It is
			// cleared and refilled further down, before the menu is actually displayed.
			menuManager.add(addMenuManager);
			menuManager.add(separator);
			
			menuManager.add(undoAction);
			menuManager.add(redoAction);
			menuManager.add(separator);
			menuManager.add(cutAction);
			menuManager.add(copyAction);			
			menuManager.add(pasteAction);
			menuManager.add(separator);
			menuManager.add(deleteAction);	
			
			Node selectedNode = document.getSelectedNode();
			
			if(selectedNode != null)
			{
				List<String> selectedNodeAttributes = new Vector<String>();
				// The attribute names the DTD parser gives for the selected node are copied into a
				// list, so each filter action can be checked with contains.
				for(String attribute : document.getGlipsDTDParser().getAttributes(selectedNode))
				{
					selectedNodeAttributes.add(attribute);
				}
				
				addToMenuManagerIfEditableAttribute(menuManager, editVariablesFilterAction, selectedNodeAttributes);
				addToMenuManagerIfEditableAttribute(menuManager, editTreatmentsFilterAction, selectedNodeAttributes);
				addToMenuManagerIfEditableAttribute(menuManager, editExpressionFilterAction, selectedNodeAttributes);
				addToMenuManagerIfEditableAttribute(menuManager, editFilterFilterAction, selectedNodeAttributes);
				// Pattern editing is offered only when isTextEditable is exactly "true".
				if(((Element)selectedNode).hasAttribute("isTextEditable") && "true".equals(((Element)selectedNode).getAttribute("isTextEditable")))
					menuManager.add(editPatternRule);
			}
			
			menuManager.add(childSorterAction);
			
			// The add actions are created anew on each opening. Every submenu is emptied first,
			// including the links between nested submenus, so nothing from the previous selection
			// remains. The links are added back at the end.
			addMenuManager.removeAll();
			addChildMenuManager.removeAll();
			addSiblingMenuManager.removeAll();
			
			addFirstChildMenuManager.removeAll();			
			addLastChildMenuManager.removeAll();
			addPreviousSiblingMenuManager.removeAll();
			addNextSiblingMenuManager.removeAll();			
			
			//if the document is locked, we don't fill the addMenuManager
			if(document.isLocked())
			{
				// When the document is locked, New stays completely empty. Not even the Child and
				// Sibling submenus are re-attached.
				return;
			}			
			
			// With no selection, New only gets empty Child and Sibling submenus.
			if(selectedNode != null){
				String[] childrenNames = GLIPSNodeFactory.getChildrenNames(selectedNode.getNodeName());
				
				for(int index=0; index<childrenNames.length ;index++){
					// Each allowed child name gets two actions. Both have child set to true. The
					// first-child one has firstOrPrevious true and the last-child one has it
					// false.
					addFirstChildMenuManager.add(new GlipsConverterAddAction(childrenNames[index], true, true));
					addLastChildMenuManager.add(new GlipsConverterAddAction(childrenNames[index], true, false));
				}
				
				// Sibling choices are the names allowed under the parent of the selected node, not
				// under the node itself.
				childrenNames = GLIPSNodeFactory.getChildrenNames(selectedNode.getParentNode().getNodeName());
				for(int index=0; index<childrenNames.length ;index++){
					addPreviousSiblingMenuManager.add(new GlipsConverterAddAction(childrenNames[index], false, true));
					addNextSiblingMenuManager.add(new GlipsConverterAddAction(childrenNames[index], false, false));
				}
			}
			
			
			addSiblingMenuManager.add(addPreviousSiblingMenuManager);
			addSiblingMenuManager.add(addNextSiblingMenuManager);
			addChildMenuManager.add(addFirstChildMenuManager);
			addChildMenuManager.add(addLastChildMenuManager);
			addMenuManager.add(addChildMenuManager);
			addMenuManager.add(addSiblingMenuManager);
		}

		/**
		 * @param menuManager the menu manager to add the action to
		 * @param filterAction the filter action to add or not
		 * @param selectedNodeAttributes list of attributes of the currently selected noed in the nodeTreeView
		 */
		private void addToMenuManagerIfEditableAttribute(
				MenuManager menuManager,
				GlipsConverterEditFilterAction filterAction,
				List<String> selectedNodeAttributes) 
		{
			// A filter action is offered only when the selected node declares the attribute that
			// action edits.
			if(selectedNodeAttributes.contains(filterAction.getAttribute())) 
			{
				menuManager.add(filterAction);	
			}
		}
		
		public void dispose() {
		}
	}
	
	/**
	 * Default constructor
	 * 
	 * @param treeViewer
	 *               the tree viewer for which this menu has to be added
	 * @param document
	 *               the document corresponding to the tree viewer
	 */
	public NodesTreeContextMenu(Viewer treeViewer, RulesDocument document)
	{
		super();
		
		this.document = document;
		
		// This sets up the initial New structure. menuAboutToShow rebuilds it on every opening.
		addChildMenuManager.add(addFirstChildMenuManager);
		addChildMenuManager.add(addLastChildMenuManager);
		addMenuManager.add(addChildMenuManager);
		
		addSiblingMenuManager.add(addPreviousSiblingMenuManager);
		addSiblingMenuManager.add(addNextSiblingMenuManager);
		addMenuManager.add(addSiblingMenuManager);		
		
		undoAction = new GlipsConverterAction(GLIPSConverterMessages.getString("GLIPSConverter.Undo"));
		redoAction = new GlipsConverterAction(GLIPSConverterMessages.getString("GLIPSConverter.Redo"));
		cutAction = new GlipsConverterAction(GLIPSConverterMessages.getString("GLIPSConverter.Cut"));
		copyAction = new GlipsConverterAction(GLIPSConverterMessages.getString("GLIPSConverter.Copy"));
		pasteAction = new GlipsConverterAction(GLIPSConverterMessages.getString("GLIPSConverter.Paste"));
		deleteAction = new GlipsConverterAction(GLIPSConverterMessages.getString("GLIPSConverter.Delete"));
		
		editVariablesFilterAction = new GlipsConverterEditFilterAction(
				GLIPSConverterMessages.getString("GLIPSConverter.EditVariablesFilter"), "variables");
		editTreatmentsFilterAction = new GlipsConverterEditFilterAction(
				GLIPSConverterMessages.getString("GLIPSConverter.EditTreatmentsFilter"), "treatments");
		editExpressionFilterAction = new GlipsConverterEditFilterAction(
				GLIPSConverterMessages.getString("GLIPSConverter.EditExpressionFilter"), "expression");
		editFilterFilterAction = new GlipsConverterEditFilterAction(
				GLIPSConverterMessages.getString("GLIPSConverter.EditFilterFilter"), "filter");
		childSorterAction = new GlipsConverterSortChildAction(
				GLIPSConverterMessages.getString("GLIPSConverter.SortByNameFilter"), "sort by name");
		editPatternRule = new GlipsEditorRulePattern(
				GLIPSConverterMessages.getString("NodesTreeContextMenu.37"));
		
		menuListener = new MenuListener();
		
		menuManager = new MenuManager();
		
		menuManager.addMenuListener(menuListener);
		// Because the manager empties itself before every display, menuAboutToShow has to add
		// every item again each time the menu opens. The submenus are also rebuilt there.
		menuManager.setRemoveAllWhenShown(true);
		
		// The menu is created on the viewer's control and installed as that control's context
		// menu.
		menu = menuManager.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);
	}
	
	/**
	 * disposes the object by removing the menu listener
	 */
	public void dispose()
	{
		// Only the listener is detached here. The menu stays set on the tree control.
		menuManager.removeMenuListener(menuListener);
	}
}
