/*
 * Records reversible DOM edits and groups them into steps for undo and redo. addNode and
 * removeNode apply an action at once and add it to a pending batch; endAction pushes that batch
 * onto the undo stack and empties the redo stack. setAttribute and setValueText apply their change
 * and close the batch immediately, pending node actions included. doUndo pops a batch, pushes its
 * inverse list onto the redo stack and reverts the batch in reverse order; doRedo mirrors this
 * with the stacks swapped.
 */
package fr.zallavel.glips.qualimeter.editor;

import java.util.ArrayList;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UndoRedo {

    private Stack undo;

    private Stack redo;

    /**
     * Pending batch; null when no action is waiting for endAction.
     */
    private ArrayList<IAction> currentAction;

    public UndoRedo() {
        undo = new Stack();
        redo = new Stack();
    }

    private interface IAction {

        public void undoAction();

        public void doAction();

        public Object getInverseAction();
    }

    private class ValueTextAction implements IAction {

        private Element element;

        private String newValue;

        private String oldValue;

        public ValueTextAction(Element element, String value) {
            this.element = element;
            newValue = value;
            // The text of the first child, or an empty string if there is none, is the value undo restores.
            Node firstChild = element.getFirstChild();
            oldValue = firstChild == null ? "" : firstChild.getTextContent();
        }

        public void undoAction() {
            this.element.setTextContent(oldValue);
        }

        public void doAction() {
            this.element.setTextContent(newValue);
        }

        /**
         * The inverse reads the element's current text when it is built, which happens before the
         * batch is reverted. On undo it therefore stores the new value as both old and new, so
         * reverting it on redo restores the new value.
         */
        public Object getInverseAction() {
            return new ValueTextAction(element, newValue);
        }

    }

    private class AttributeAction implements IAction {

        private Element element;

        private String attributeName;

        private String oldAttributeValue;

        private String newAttributeValue;

        public AttributeAction(Element element, String attributeName, String oldAttributeValue,
                String newAttributeValue) {
            this.element = element;
            this.attributeName = attributeName;
            this.oldAttributeValue = oldAttributeValue;
            this.newAttributeValue = newAttributeValue;
        }

        public void doAction() {
            element.setAttribute(attributeName, newAttributeValue);
        }

        public void undoAction() {
            element.setAttribute(attributeName, oldAttributeValue);
        }

        /**
         * The values are swapped, so reverting the inverse applies the original change again.
         */
        public Object getInverseAction() {
            return new AttributeAction(element, attributeName, newAttributeValue, oldAttributeValue);
        }
    }

    private abstract class NodeAction implements IAction {
        protected Node node;

        protected Node parent;

        protected Node nextSibling;

        /**
         * A null nextSibling means the node sits last under its parent and is appended there.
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

        public void doAction() {
            if (nextSibling == null)
                parent.appendChild(node);
            else
                parent.insertBefore(node, nextSibling);
        }

        public void undoAction() {
            parent.removeChild(node);
        }

        public Object getInverseAction() {
            return new RemoveNodeAction(parent, node, nextSibling);
        }
    }

    private class RemoveNodeAction extends NodeAction {

        public RemoveNodeAction(Node parent, Node node, Node nextSibling) {
            super(parent, node, nextSibling);
        }

        public void doAction() {
            parent.removeChild(node);
        }

        public void undoAction() {
            if (nextSibling == null)
                parent.appendChild(node);
            else
                parent.insertBefore(node, nextSibling);
        }

        public Object getInverseAction() {
            return new AddNodeAction(parent, node, nextSibling);
        }
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    /**
     * Reverses the order as well as each action; for a batch [a, b, c] the result is [c', b', a'].
     */
    public ArrayList inverseActionsList(ArrayList actionsList) {
        ArrayList inverseActionsList = new ArrayList();
        int index = actionsList.size();
        while (index != 0) {
            index--;
            inverseActionsList.add(((IAction) actionsList.get(index)).getInverseAction());
        }
        return inverseActionsList;
    }

    /**
     * Reverts from the last action to the first; for [c', b', a'] that runs a', b', c', the
     * original order. Returns true only for a non-empty list.
     */
    public boolean doInverseActions(ArrayList actionsList) {
        boolean returnValue = false;
        int index = actionsList.size();
        while (index != 0) {
            index--;
            ((IAction) actionsList.get(index)).undoAction();
            returnValue = true;
        }
        return returnValue;
    }

    public boolean doUndo() {
        if (canUndo()) {
            // The inverse list is built before the batch is reverted, so inverses that read DOM
            // state see it as it was after the batch.
            ArrayList actionsList = (ArrayList) undo.pop();
            ArrayList redoActionList = inverseActionsList(actionsList);
            redo.push(redoActionList);
            return doInverseActions(actionsList);
        }
        return false;
    }

    public boolean doRedo() {
        if (canRedo()) {
            // Redo batches hold inverse actions, so reverting them reapplies the original edits,
            // and their inverses become the new undo batch.
            ArrayList actionsList = (ArrayList) redo.pop();
            ArrayList undoActionList = inverseActionsList(actionsList);
            undo.push(undoActionList);
            return doInverseActions(actionsList);
        }
        return false;
    }

    public void removeNode(Node node) {
        // Parent and next sibling are taken before removal so that undo puts the node back at the
        // same position.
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
     * An empty batch pushes nothing and keeps the redo stack; a real batch invalidates any redo
     * history.
     */
    public void endAction() {
        if (currentAction != null) {
            undo.push(currentAction);
            currentAction = null;
            redo = new Stack();
        }
    }

    /**
     * Closing the batch here folds any pending node actions into the same undo step as this
     * attribute change.
     */
    public void setAttribute(Element element, String attributeName, String oldAttributeValue, String newAttributeValue) {
        IAction action = new AttributeAction(element, attributeName, oldAttributeValue, newAttributeValue);
        action.doAction();
        if (currentAction == null) {
            currentAction = new ArrayList();
        }
        currentAction.add(action);
        endAction();
    }

    /**
     * Also closes the batch, so one undo reverts this text change together with any pending node
     * actions.
     */
    public void setValueText(Element element, String value) {
        IAction action = new ValueTextAction(element, value);
        action.doAction();
        if (currentAction == null) {
            currentAction = new ArrayList();
        }
        currentAction.add(action);
        endAction();
    }
}
