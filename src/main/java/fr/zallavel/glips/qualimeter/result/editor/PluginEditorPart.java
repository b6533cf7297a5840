/*
 * Eclipse editor part for the XML result file. It accepts only file inputs, builds a
 * PluginDocument on init that holds the DOM and every edit operation, and hands saving to it. It
 * owns the tree viewer, which is created with the part control and reloaded whenever the document
 * loads, and keeps the dirty flag that the document sets.
 */
package fr.zallavel.glips.qualimeter.result.editor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * 
 * The plugin metrics result editor
 * 
 */
public class PluginEditorPart extends EditorPart {

	private PluginDocument document;
	private PluginTreeViewer nodesViewer;
	private Composite parentComposite;
	private boolean dirty = false;

	public PluginEditorPart() {
	}

	@Override
	public void doSave(final IProgressMonitor monitor) {
		document.doSave(monitor);
	}

	@Override
	public void doSaveAs() {
		try {
			document.doSaveAs();
		} catch (final CoreException e) {
			final MessageBox messageBox = new MessageBox(getSite().getShell(),
					SWT.ICON_ERROR | SWT.OK);

			messageBox.setMessage(e.getLocalizedMessage())
			;
			messageBox
					.setText(Messages
							.getString("PluginEditorPart.messageExceptionSavingFile"));
			messageBox.open();
		}
	}

	public void gotoMarker(final IMarker marker) {
		/**
		 * Not used by this editor
		 */
	}

	@Override
	public void init(final IEditorSite site, final IEditorInput input)
			throws PartInitException {
		// The input must be set before PluginDocument is built, since its constructor reads the
		// file at once; any non-file input is rejected.
		setSite(site);
		if (input instanceof IFileEditorInput) {
			setInput(input);

			document = new PluginDocument(this);

			setPartName(((IFileEditorInput) getEditorInput()).getFile()
					.getName());

		} else {
			throw new PartInitException("PluginEditorPart.init");
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Adds the viewer on which the main nodes of the xml result file are
	 * displayed
	 */
	private void addViewer(final Composite parent) {
		// The viewer is created once and reloaded on every call. When the document loads during
		// init, before createPartControl, no composite exists yet and nothing happens.
		if (parent != null) {
			parentComposite = parent;
		}

		if (parentComposite != null) {
			if (nodesViewer == null) {
				nodesViewer = new PluginTreeViewer(parentComposite, this);
			}

			nodesViewer.reload();
		}
	}

	/**
	 * Reloads the viewer with the current document
	 */
	public void changeDocument() {
		addViewer(null);
	}

	@Override
	public void createPartControl(final Composite parent) {
		addViewer(parent);
	}

	@Override
	public void setFocus() {
		/**
		 * Not implemented
		 */
	}

	public PluginDocument getDocument() {
		return document;
	}

	public void setDirty(final boolean dirty) {
		// Fires both title and dirty changes so the workbench redraws the part name and its dirty
		// marker.
		setPartName(((IFileEditorInput) getEditorInput()).getFile().getName());
		this.dirty = dirty;
		firePropertyChange(PROP_TITLE);
		firePropertyChange(PROP_DIRTY);
	}

	public void setInput(final IFileEditorInput file) {
		// A newly set input always starts clean.
		super.setInput(file);
		this.setDirty(false);
	}

	public IFileEditorInput getInput() {
		return (IFileEditorInput) super.getEditorInput();
	}

	public void refresh() {
		// Requires createPartControl to have created the viewer.
		nodesViewer.refresh();
	}

	@Override
	public void dispose() {
		// The document is disposed so it leaves the workspace listeners, and the action bar
		// contributor drops this editor.
		if (nodesViewer != null) {
			nodesViewer.dispose();
		}

		if (document != null) {
			document.dispose();
		}

		PluginActionBarContributor.getInstance().disposeEditor(this);

		nodesViewer = null;
		document = null;
		super.dispose();
	}

}
