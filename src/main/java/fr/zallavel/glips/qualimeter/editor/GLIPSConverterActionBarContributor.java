/*
 * Routes the workbench's global revert, undo, redo, cut, copy, paste and delete commands to the
 * RulesDocument of the active RulesEditor. The constructor builds one action per command and
 * records itself as the shared instance. Init then registers seven of them as global handlers on
 * the action bars, and dispose unregisters them. Each action's run picks its document operation by
 * comparing itself by identity against the stored fields. Whenever the active editor changes to a
 * RulesEditor, the enabled state of every action is recomputed from that document's can* queries.
 */
package fr.zallavel.glips.qualimeter.editor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

public class GLIPSConverterActionBarContributor extends
		EditorActionBarContributor {

	// debug
	private final boolean DEBUG = false;

	/**
	 * The instance
	 */
	static GLIPSConverterActionBarContributor instance;

	/**
	 * The actions
	 */
	private GlipsConverterAction revertAction;
	private GlipsConverterAction undoAction;
	private GlipsConverterAction redoAction;
	private GlipsConverterAction cutAction;
	private GlipsConverterAction copyAction;
	private GlipsConverterAction pasteAction;
	private GlipsConverterAction deleteAction;
	private GlipsConverterAction newAction;

	/**
	 * The active editor
	 */
	private IEditorPart activeEditor;

	/**
	 * The IActionBars object given in the init method
	 */
	private IActionBars bars;

	/**
	 * This subclass of Action handles all the events related to the
	 * ActionContributor
	 */
	private class GlipsConverterAction extends Action {

		private String name;

		public GlipsConverterAction(final String text) {

			super(text);
		}

		public void run() {

			// When the active editor is not a RulesEditor, a run does nothing.
			if (activeEditor instanceof RulesEditor) {
				// Actions are told apart by reference, not by their text, so each field must hold
				// the one instance registered for its command.
				if ((this == revertAction)) {
					((RulesEditor) activeEditor).getDocument().doRevert();
				} else if ((this == undoAction)) {
					((RulesEditor) activeEditor).getDocument().doUndo();
				} else if ((this == redoAction)) {
					((RulesEditor) activeEditor).getDocument().doRedo();
				} else if ((this == cutAction)) {
					((RulesEditor) activeEditor).getDocument().doCut();
				} else if ((this == copyAction)) {
					((RulesEditor) activeEditor).getDocument().doCopy();
				} else if ((this == pasteAction)) {
					((RulesEditor) activeEditor).getDocument().doPaste();
				} else if ((this == deleteAction)) {
					((RulesEditor) activeEditor).getDocument().doDelete();
				} else if ((this == newAction)) {
				}
			}
		}

		public void dispose() {

		}
	}

	/**
	 * The static method to get an instance of this class
	 * 
	 * @return an instance of this class
	 */
	static GLIPSConverterActionBarContributor getInstance() {
		// Returns whichever contributor was constructed last, or null if none has been constructed
		// yet.
		return instance;
	}

	/**
	 * The constructor
	 */
	public GLIPSConverterActionBarContributor() {
		super();

		// A later construction overwrites this shared reference.
		instance = this;

		// The string given to each action becomes its text.
		revertAction = new GlipsConverterAction("revert");
		undoAction = new GlipsConverterAction("undo");
		redoAction = new GlipsConverterAction("redo");
		cutAction = new GlipsConverterAction("cut");
		copyAction = new GlipsConverterAction("copy");
		pasteAction = new GlipsConverterAction("paste");
		deleteAction = new GlipsConverterAction("delete");
		newAction = new GlipsConverterAction("new");
	}

	/**
	 * This method is overloaded by this class in order to initialize the global
	 * handlers
	 */
	@Override
	public void init(IActionBars bars, IWorkbenchPage page) {

		super.init(bars, page);
		// Kept so dispose can clear the same action bars; dispose therefore depends on init having
		// run first.
		this.bars = bars;
		// newAction gets no global handler, so the workbench never invokes it.
		bars.setGlobalActionHandler(ActionFactory.REVERT.getId(), revertAction);
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
		bars.setGlobalActionHandler(ActionFactory.CUT.getId(), cutAction);
		bars.setGlobalActionHandler(ActionFactory.COPY.getId(), copyAction);
		bars.setGlobalActionHandler(ActionFactory.PASTE.getId(), pasteAction);
		bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteAction);
	}

	/**
	 * This method allows to disable all the actions of the global action
	 * handlers
	 */
	private void disableAllGlobalActions() {

		revertAction.setEnabled(false);
		undoAction.setEnabled(false);
		redoAction.setEnabled(false);
		cutAction.setEnabled(false);
		copyAction.setEnabled(false);
		pasteAction.setEnabled(false);
		deleteAction.setEnabled(false);
		newAction.setEnabled(false);
	}

	/**
	 * This method allows to enable the action according to what the current
	 * active editor is, when activeEditorChanged is called
	 */
	public void enableGlobalActions(final RulesDocument document) {

		// Everything is switched off first, so only the actions whose document check passes end up
		// enabled; newAction is never re-enabled here.
		disableAllGlobalActions();

		if (document.canRevert())
			revertAction.setEnabled(true);

		if (document.canUndo())
			undoAction.setEnabled(true);

		if (document.canRedo())
			redoAction.setEnabled(true);

		if (document.canCut())
			cutAction.setEnabled(true);

		if (document.canCopy())
			copyAction.setEnabled(true);

		if (document.canPaste())
			pasteAction.setEnabled(true);

		if (document.canDelete())
			deleteAction.setEnabled(true);
	}

	@Override
	public void setActiveEditor(IEditorPart editor) {

		super.setActiveEditor(editor);
		// Stored before the check so run always consults the most recently activated editor. When
		// that editor is not a RulesEditor, the enabled states are left as they were.
		activeEditor = editor;

		if (activeEditor instanceof RulesEditor) {
			enableGlobalActions(((RulesEditor) activeEditor).getDocument());
		}
	}

	@Override
	public void dispose() {

		// Null handlers unregister the seven actions installed in init before the parent disposes.
		bars.setGlobalActionHandler(ActionFactory.REVERT.getId(), null);
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), null);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), null);
		bars.setGlobalActionHandler(ActionFactory.CUT.getId(), null);
		bars.setGlobalActionHandler(ActionFactory.COPY.getId(), null);
		bars.setGlobalActionHandler(ActionFactory.PASTE.getId(), null);
		bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), null);

		super.dispose();
	}
}
