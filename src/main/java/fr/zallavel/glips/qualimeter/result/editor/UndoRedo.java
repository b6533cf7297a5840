/*
 * Records DOM edits as undoable steps grouped into user-level transactions. addNode, removeNode
 * and setAttribute apply their change at once and append it to an open group; endAction closes the
 * group onto the undo stack and clears redo. doUndo and doRedo move a group between the stacks as
 * its reversed, inverted list and then undo the popped actions last-to-first, so each stack always
 * holds lists that re-apply an operation when undone in reverse.
 */
package fr.zallavel.glips.qualimeter.result.editor;

import java.util.ArrayList;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UndoRedo {

    /**
     * Each entry is an ArrayList of IAction forming one transaction.
     */
    private Stack undo;

    private Stack redo;

    /**
     * Group being built since the last endAction; null when none is open.
     */
    private ArrayList currentAction;

    private abstract class NodeAction implements IAction {

        protected Node node;

        protected Node parent;

        protected Node nextSibling;

        /**
         * The position, parent plus following sibling, is kept so the node can be put back exactly
         * where it was.
         */
        public NodeAction(Node parent, Node node, Node nextSibling) {
            this.node = node;
            this.parent = parent;
            this.nextSibling = nextSibling;
        }
    }

    private class AddNodeAction extends NodeAction {

        public AddNodeAction(Node parent, Node node, Node nextSibling) {
            super(parent, node, nextSibling);
        }

        @Override
        public void doAction() {
            // A null sibling means the node was or goes last, so appending restores that place.
            if(nextSibling == null)
                parent.appendChild(node);
            else
                parent.insertBefore(node, nextSibling);
        }

        @Override
        public void undoAction() {
            parent.removeChild(node);
        }

        @Override
        public Object getInverseAction() {
            return new RemoveNodeAction(parent, node, nextSibling);
        }
    }

    private class RemoveNodeAction extends NodeAction {

        public RemoveNodeAction(Node parent, Node node, Node nextSibling) {
            super(parent, node, nextSibling);
        }

        @Override
        public void doAction() {
            parent.removeChild(node);
        }

        @Override
        public void undoAction() {
            if(nextSibling == null)
                parent.appendChild(node);
            else
                parent.insertBefore(node, nextSibling);
        }

        @Override
        public Object getInverseAction() {
            return new AddNodeAction(parent, node, nextSibling);
        }
    }

    private class AttributeAction implements UndoRedo.IAction {

        private Element element;

        private String attributeName;

        /**
         * The old value is given by the caller rather than read from the element, so undo restores
         * exactly what the caller passed.
         */
        private String oldAttributeValue;

        private String newAttributeValue;

        public AttributeAction(Element element, String attributeName, String oldAttributeValue, String newAttributeValue) {
            this.element = element;
            this.attributeName = attributeName;
            this.oldAttributeValue = oldAttributeValue;
            this.newAttributeValue = newAttributeValue;
        }

        @Override
        public void doAction() {
            element.setAttribute(attributeName, newAttributeValue);
        }

        @Override
        public void undoAction() {
            element.setAttribute(attributeName, oldAttributeValue);
        }

        @Override
        public Object getInverseAction() {
            return new AttributeAction(element, attributeName, newAttributeValue, oldAttributeValue);
        }
    }

    public UndoRedo() {
        undo = new Stack();
        redo = new Stack();
    }

    public boolean canUndo() {
        if (undo.isEmpty()) {
            return false;
        }
        return true;
    }

    public boolean canRedo() {
        if (redo.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * @param actionsList a list of actions (addNode, setAttribute, removeNode)
     * @return the inverse actions list
     */
    public ArrayList inverseActionsList(ArrayList actionsList) {
        // Reverses order and inverts each action. Example: group [A, B]; undo stores [inv B, inv
        // A] on redo and undoes B then A.
        ArrayList inverseActionsList = new ArrayList();

        // Redo then pops [inv B, inv A], stores [A, B] back on undo, and undoes inv A then inv B,
        // which reapplies A then B in their first order.
        int index = actionsList.size();
        while (index != 0) {
            index--;
            inverseActionsList.add(((IAction) actionsList.get(index)).getInverseAction());
        }

        return inverseActionsList;
    }

    public boolean doInverseActions(ArrayList actionsList) {
        boolean returnValue = false;

        // Walks from the end so later edits are reverted before the earlier ones they depend on.
        int index = actionsList.size();
        while (index != 0) {
            index--;
            ((IAction) actionsList.get(index)).undoAction();
            // Returns true only when the list held at least one action.
            returnValue = true;
        }

        return returnValue;
    }

    public boolean doUndo() {
        if (canUndo()) {
            ArrayList actionsList = (ArrayList) undo.pop();

            // The inverse list is pushed before reverting; both use the same popped list, which is
            // not changed by the inversion.
            ArrayList redoActionList = inverseActionsList(actionsList);
            redo.push(redoActionList);

            return doInverseActions(actionsList);
        }

        return false;
    }

    public boolean doRedo() {
        if (canRedo()) {
            ArrayList actionsList = (ArrayList) redo.pop();

            ArrayList undoActionList = inverseActionsList(actionsList);
            undo.push(undoActionList);

            return doInverseActions(actionsList);
        }

        return false;
    }

    public void removeNode(Node node) {
        // Parent and next sibling must be read before doAction detaches the node, since afterwards
        // both are gone.
        IAction action = new RemoveNodeAction(node.getParentNode(), node, node.getNextSibling());
        action.doAction();
        if (currentAction == null) {
            currentAction = new ArrayList();
        }

        currentAction.add(action);
    }

    public void addNode(Node parent, Node node, Node nextSibling) {
        IAction action = new AddNodeAction(parent, node, nextSibling);
        action.doAction();
        if (currentAction == null) {
            currentAction = new ArrayList();
        }

        currentAction.add(action);
    }

    /**
     * An empty call with no open group does nothing and leaves the redo stack intact; otherwise
     * any new edit discards all redo history.
     */
    public void endAction() {
        if (currentAction != null) {
            undo.push(currentAction);
            currentAction = null;
            redo = new Stack();
        }
    }

    public void setAttribute(Element element, String attributeName, String oldAttributeValue, String newAttributeValue) {
        IAction action = new AttributeAction(element, attributeName, oldAttributeValue, newAttributeValue);
        action.doAction();
        if (currentAction == null) {
            currentAction = new ArrayList();
        }

        currentAction.add(action);
    }

    private interface IAction {

        public void undoAction();

        public void doAction();

        public Object getInverseAction();

    }

}
