/*
 * Builds the right-click menu of a results tree whose items are DOM elements, and runs each menu
 * entry against the editor's PluginDocument or the tree itself. The constructor creates every
 * action once and attaches the menu to the tree control. Because the menu is emptied before each
 * showing, MenuListener rebuilds it every time from the current selection: the same entries first,
 * then either message-only entries for leaf messages or a sort submenu whose sorters depend on the
 * selected element's tag. Each action's run method dispatches on which field it is, then refreshes
 * the viewer so document edits appear.
 */
package fr.zallavel.glips.qualimeter.result.editor;

import fr.zallavel.glips.qualimeter.result.editor.sorters.SorterType;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Menu;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginTreeViewerContextMenu {

    private static final boolean DEBUG = false;
    private MenuManager menuManager;
    private MenuListener menuListener;
    private Menu menu;
    private MenuManager sortMenuManager;
    private PluginAction copyAction;
    private PluginAction undoAction;
    private PluginAction redoAction;
    private Separator separator = new Separator();
    private PluginAction markCorrectedAction;
    private PluginAction markUncorrectedAction;
    private PluginAction justifyAction;
    private PluginEditorPart part;
    private TreeViewer treeViewer;

    private SortTreeAction sortByLocationAction;
    private SortTreeAction sortByValueAction;
    private SortTreeAction sortByVariableAction;
    private SortTreeAction sortByMessageAction;
    private SortTreeAction sortBySeverityAction;
    private SortTreeAction sortByRuleAction;
    private SortTreeAction sortByIdAction;
    private SortTreeAction sortByTypeAction;
    private SortTreeAction sortByAddressAction;
    /**
     * Shown only for leaf messages; jumps the selection to the element named by the message's
     * idref attribute.
     */
    private PluginAction twinMessageAction;

    /**
     * @param part
     */
    public PluginTreeViewerContextMenu(PluginEditorPart part, TreeViewer treeViewer) {
        this.part = part;
        this.treeViewer = treeViewer;
        undoAction = new PluginAction(Messages.getString("PluginTreeViewerContextMenu.Undo_PluginAction"));
        redoAction = new PluginAction(Messages.getString("PluginTreeViewerContextMenu.Redo_PluginAction"));
        markCorrectedAction = new PluginAction(Messages.getString("PluginTreeViewerContextMenu.Marquer_Corrig_u00E9e_PluginAction"));
        markUncorrectedAction = new PluginAction(Messages.getString("PluginTreeViewerContextMenu.Marquer_A_Corriger_PluginAction"));
        justifyAction = new PluginAction(Messages.getString("PluginTreeViewerContextMenu.Justify_PluginAction"));
        copyAction = new PluginAction(Messages.getString("PluginTreeViewerContextMenu.Copy_PluginAction"));
        twinMessageAction = new PluginAction(Messages.getString("PluginTreeViewerContextMenu.displayTwinMessage"));

        sortByLocationAction = new SortTreeAction(SorterType.LOCATION);
        sortByValueAction = new SortTreeAction(SorterType.STR);
        sortByVariableAction = new SortTreeAction(SorterType.VARIABLE);
        sortByMessageAction = new SortTreeAction(SorterType.MESSAGE);
        sortByIdAction = new SortTreeAction(SorterType.ID);
        sortBySeverityAction = new SortTreeAction(SorterType.SEVERITY);
        sortByRuleAction = new SortTreeAction(SorterType.RULE);
        sortByTypeAction = new SortTreeAction(SorterType.TYPE);
        sortByAddressAction = new SortTreeAction(SorterType.ADDRESS);

        menuListener = new MenuListener();
        menuManager = new MenuManager();
        sortMenuManager = new MenuManager(Messages.getString("PluginTreeViewerContextMenu.SortBy"));
        menuManager.addMenuListener(menuListener);
        // Clears all items before each showing, so menuAboutToShow must re-add every entry or the
        // menu opens empty.
        menuManager.setRemoveAllWhenShown(true);
        menu = menuManager.createContextMenu(treeViewer.getControl());
        treeViewer.getControl().setMenu(menu);
    }

    /**
     * Requires the first selected element to be a leaf message: an Element whose id starts with
     * "s" or "r" (e.g. "s4" passes, "f4" returns) and whose idref is non-empty. The twin is looked
     * up by that idref in the same owner document; if one is found it is selected and revealed in
     * the tree, otherwise nothing changes.
     */
    public void doDisplayTwinMessage(IStructuredSelection selection) {
        if (selection == null || selection.isEmpty()) {
            return;
        }
        Object element = selection.getFirstElement();
        if (! (element instanceof Element) || !((Element) element).hasAttribute("id")) {
            return;
        }

        String attributeId = ((Element) element).getAttribute("id");
        if (!attributeId.startsWith("s") && !attributeId.startsWith("r")) {
            return;
        }

        String idRef = ((Element) element).getAttribute("idref");
        if (idRef == null || idRef.isEmpty()) {
            return;
        }

        Document document = ((Node) element).getOwnerDocument();
        Element twinElement = DocumentParserUtils.getElementById(document, idRef);
        if (twinElement != null) {
            treeViewer.setSelection(new StructuredSelection(twinElement), true);
            treeViewer.expandToLevel(twinElement, 0);
        }
    }

    /**
     * A selection counts as a leaf message when its first element's id starts with "s" or "r".
     * This test decides between message entries and the sort submenu in menuAboutToShow.
     */
    private boolean isLeafMessage(ISelection selection) {
        if (selection instanceof StructuredSelection) {
            Object element = ((StructuredSelection) selection).getFirstElement();
            if (element instanceof Element) {
                // DOM getAttribute returns an empty string, not null, for a missing attribute, so
                // an element without id fails both prefix tests.
                String id = ((Element) element).getAttribute("id");
                if (id != null && (id.startsWith("s") || id.startsWith("r"))) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean hasChildrenAttributes(ISelection selection, String attribute) {
        if (selection instanceof StructuredSelection) {
            Object element = ((StructuredSelection) selection).getFirstElement();
            if (element instanceof Element) {
                NodeList listChildren = ((Element) element).getChildNodes();

                if (listChildren != null) {
                    for (int i = 0; i < listChildren.getLength(); i++) {
                        Node child = listChildren.item(i);

                        NamedNodeMap attributes = child.getAttributes();
                        if (attributes != null) {
                            Node namedItem = attributes.getNamedItem(attribute);
                            if (namedItem != null && !namedItem.toString().isEmpty()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * The menu listener class
     */
    private class MenuListener implements IMenuListener {
        private void disableAllActions() {
            undoAction.setEnabled(false);
            redoAction.setEnabled(false);
            markCorrectedAction.setEnabled(false);
            markUncorrectedAction.setEnabled(false);
            copyAction.setEnabled(false);
        }

        /**
         * Resets to disabled first so undo and redo are enabled only while the document currently
         * reports it can undo or redo; mark, unmark and copy are then always enabled.
         */
        private void enableActions() {
            disableAllActions();

            PluginDocument document = part.getDocument();
            if (document.canUndo()) {
                undoAction.setEnabled(true);
            }
            if (document.canRedo()) {
                redoAction.setEnabled(true);
            }

            markCorrectedAction.setEnabled(true);
            markUncorrectedAction.setEnabled(true);
            copyAction.setEnabled(true);
        }

        public void dispose() {
        }

        @Override
        public void menuAboutToShow(IMenuManager manager) {
            // Entries are added to the menuManager field, which is the same manager this listener
            // is registered on.
            enableActions();

            menuManager.add(undoAction);
            menuManager.add(redoAction);
            menuManager.add(separator);
            menuManager.add(markCorrectedAction);
            menuManager.add(markUncorrectedAction);
            menuManager.add(copyAction);

            ISelection selection = treeViewer.getSelection();

            // The two checks on the same selection are exclusive: leaf messages get justify and
            // twin navigation, everything else gets the sort submenu.
            if (isLeafMessage(selection)) {
                menuManager.add(justifyAction);
                menuManager.add(separator);
                menuManager.add(twinMessageAction);
            }

            if (!isLeafMessage(selection)) {
                // The submenu is reused across showings, so its old sorters must be removed before
                // adding the ones for this selection.
                sortMenuManager.removeAll();
                if (selection instanceof StructuredSelection) {
                    Object element = ((StructuredSelection) selection).getFirstElement();
                    if (element instanceof Element) {
                        // Selected s7Object elements sort by id, message, severity or rule.
                        if ("s7Object".equals(((Element) element).getTagName())) {
                            sortMenuManager.add(sortByIdAction);
                            sortMenuManager.add(sortByMessageAction);
                            sortMenuManager.add(sortBySeverityAction);
                            sortMenuManager.add(sortByRuleAction);
                        } else if ("s7Folder".equals(((Element) element).getTagName())) {
                            sortMenuManager.add(sortByIdAction);
                            sortMenuManager.add(sortByTypeAction);
                            sortMenuManager.add(sortByAddressAction);
                        } else if ("folder".equals(((Element) element).getTagName()) && "variables".equals(((Element) element).getAttribute("id"))){
                            sortMenuManager.add(sortByIdAction);
                        } else {
                            sortMenuManager.add(sortByIdAction);
                            sortMenuManager.add(sortByMessageAction);
                            sortMenuManager.add(sortBySeverityAction);
                            sortMenuManager.add(sortByRuleAction);
                            sortMenuManager.add(sortByLocationAction);
                            sortMenuManager.add(sortByVariableAction);
                            sortMenuManager.add(sortByValueAction);
                            sortMenuManager.add(sortByAddressAction);
                        }
                    }
                }

                menuManager.add(separator);

                menuManager.add(sortMenuManager);
            }
        }
    }

    /**
     * The class corresponding to the actions of the context menu
     */
    private class PluginAction extends Action {

        private String name;

        /**
         * The default constructor
         *
         * @param text
         */
        public PluginAction(String text) {
            super(text);
        }

        /**
         * All entries share this class, so run compares this against each outer action field to
         * choose what to do; an action matching no field, such as one with a new field not listed
         * here, only refreshes. Edit actions pass the current tree selection to the document, so
         * they assume the viewer returns an IStructuredSelection.
         */
        @Override
        public void run() {
            //
            // undo action
            if (this == undoAction) {
                part.getDocument().doUndo();
            }

            //
            // redo action
            else if (this == redoAction) {
                part.getDocument().doRedo();
            }

            //
            // mark corrected action
            else if (this == markCorrectedAction) {
                part.getDocument().doMarkCorrected((IStructuredSelection) treeViewer.getSelection());
            }

            //
            // mark uncorrected action
            else if (this == markUncorrectedAction) {
                part.getDocument().doMarkUncorrected((IStructuredSelection) treeViewer.getSelection());
            }

            //
            // justify action
            else if (this == justifyAction) {
                part.getDocument().doJustify((IStructuredSelection) treeViewer.getSelection());
            }

            //
            // copy action
            else if (this == copyAction) {
                part.getDocument().doCopy((IStructuredSelection) treeViewer.getSelection());
            }

            //
            // twin message action
            else if (this == twinMessageAction) {
                doDisplayTwinMessage((IStructuredSelection) treeViewer.getSelection());
            }

            // Runs after every branch so node or attribute changes made by the document appear in
            // the tree.
            treeViewer.refresh();
        }

        public void dispose() {
        }
    }

    /**
     * The class corresponding to the actions
     *
     */
    private class SortTreeAction extends Action {

        private SorterType sorter;

        /**
         * The default constructor
         *
         * @param sorter
         */
        public SortTreeAction(SorterType sorter) {
            // The menu label comes from the sorter type, and only the sorter's attribute name is
            // passed on when sorting.
            super(sorter.getLabel());
            this.sorter = sorter;
        }

        @Override
        public void run() {
            PluginLog.logDebug("SortTreeAction.run");
            // Sorting is delegated to the document with the selected node, which tells it what to
            // reorder; the refresh afterwards redraws the new child order.
            part.getDocument().doSort(sorter.getAttribute(),
                (IStructuredSelection) treeViewer.getSelection());

            treeViewer.refresh();
        }
    }

    /**
     * Detaches the menu listener and releases the editor part
     */
    public void dispose() {
        // After this, part is null, so actions must not be run again on this instance.
        menuManager.removeMenuListener(menuListener);
        part = null;
    }
}
