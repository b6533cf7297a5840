package fr.zallavel.glips.qualimeter.result.editor;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * The action bar contributor for the plugin
 * 
 */
public class PluginActionBarContributor extends EditorActionBarContributor {

	private static final boolean DEBUG = false;

	/**
	 * Holds the most recently constructed contributor, and stays null until one is constructed.
	 */
	static PluginActionBarContributor instance;

	private IEditorPart activeEditor;

	private GlipsConverterAction revertAction;

	private GlipsConverterAction undoAction;

	private GlipsConverterAction redoAction;

	private IActionBars bars;

	private class GlipsConverterAction extends Action {

		private String name;

		public GlipsConverterAction(String text) {
			super(text);
		}

		public void run() {
			if(activeEditor instanceof PluginEditorPart){
				// One action class serves all three commands by comparing its identity with the
				// fields. It does nothing unless the active editor is a PluginEditorPart,
				// including after disposeEditor cleared it.
				if (this == revertAction) {
					((PluginEditorPart)activeEditor).getDocument().doRevert();
				}
				else if (this == undoAction) {
					((PluginEditorPart)activeEditor).getDocument().doUndo();
				}
				else if (this == redoAction) {
					((PluginEditorPart)activeEditor).getDocument().doRedo();
				}
				// the tree shows the changed counters and marks
				((PluginEditorPart)activeEditor).refresh();
			}
		}

		public void dispose() {
		}
	}

	/**
	 * Gets the instance
	 * 
	 * @return the instance or null if it hasn't been created
	 */
	static PluginActionBarContributor getInstance(){
		return instance;
	}

	/**
	 * Constructor
	 */
	public PluginActionBarContributor() {
		super();

		instance = this;

		revertAction = new GlipsConverterAction(ActionFactory.REVERT.getId());
		undoAction = new GlipsConverterAction(ActionFactory.UNDO.getId());
		redoAction = new GlipsConverterAction(ActionFactory.REDO.getId());
	}

	/** (non-Javadoc)
	 * see org.eclipse.ui.part.EditorActionBarContributor#init(org.eclipse.ui.IActionBars, org.eclipse.ui.IWorkbenchPage)
	 */
	@Override
	public void init(IActionBars bars, IWorkbenchPage page) {
		super.init(bars, page);

		this.bars = bars;

		// Registering under the workbench ids routes the global Revert/Undo/Redo commands to these
		// actions.
		bars.setGlobalActionHandler(ActionFactory.REVERT.getId(), revertAction);
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
	}

	/**
	 * Disables all the global actions
	 */
	private void disableAllGlobalActions(){
		//désactivation de tous les menus 
		revertAction.setEnabled(false);
		undoAction.setEnabled(false);
		redoAction.setEnabled(false);
	}

	/**
	 * Enables or disables global actions
	 * 
	 * @param document			the document model
	 */
	public void enableGlobalActions(final PluginDocument document){
		// Everything is disabled first so that no state is left over from the previously active
		// document. Each action is then re-enabled only if this document allows it.
		disableAllGlobalActions();

		//activation de certains menus
		if (document.canRevert()) {
			revertAction.setEnabled(true);
		}
		if (document.canUndo()) {
			undoAction.setEnabled(true);
		}
		if (document.canRedo()) {
			redoAction.setEnabled(true);
		}
	}

	/** (non-Javadoc)
	 * see org.eclipse.ui.part.EditorActionBarContributor#setActiveEditor(org.eclipse.ui.IEditorPart)
	 */
	@Override
	public void setActiveEditor(final IEditorPart editorPart) {
		super.setActiveEditor(editorPart);

		activeEditor = editorPart;

		// For other editors the enablement is left unchanged; run ignores them anyway.
		if(activeEditor instanceof PluginEditorPart){
			enableGlobalActions(((PluginEditorPart)activeEditor).getDocument());
		}
	}

	/**
	 * Disposes the given editor
	 * 
	 * @param editorPart		the editor part
	 */
	public void disposeEditor(final IEditorPart editorPart){
		// Only the active editor is cleared, so disposing a background editor leaves the current
		// one attached.
		if(activeEditor == editorPart){
			activeEditor = null;
		}
	}

	/** (non-Javadoc)
	 * see org.eclipse.ui.part.EditorActionBarContributor#dispose()
	 */
	@Override
	public void dispose() {
		// unhooks the global action handlers
		bars.setGlobalActionHandler(ActionFactory.REVERT.getId(), null);
		// This relies on init having stored bars before dispose is called.
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), null);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), null);

		super.dispose();
	}

}
