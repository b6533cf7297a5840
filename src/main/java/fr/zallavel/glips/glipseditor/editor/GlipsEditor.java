package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * This class represents the Glips editor
 *
 */
public class GlipsEditor extends TextEditor {
	private GlipsColorProvider colorManager = new GlipsColorProvider();

	/*
	 * the content outline page of the Glips editor
	 */
	private GlipsContentOutlinePage fOutlinePage;

	// constructor
	/**
	 * Creates a new GlipsEditor instance
	 */
	public GlipsEditor() {
		super();
		// The configuration shares the colour provider that dispose releases, so the colours are
		// released together with this editor.
		setSourceViewerConfiguration(new GlipsConfiguration(colorManager));
		setDocumentProvider(new GlipsDocumentProvider(this));
	}

	// overridden
	public void dispose() {
		colorManager.dispose();

		((GlipsDocumentProvider) getDocumentProvider()).dispose();
		super.dispose();
	}

	public Object getAdapter(Class required) {
		if (IContentOutlinePage.class.equals(required)) {
			// There is one outline page per editor, created on first request; the outline update
			// thread also fetches it here.
			if (fOutlinePage == null) {
				fOutlinePage = new GlipsContentOutlinePage(getDocumentProvider(),
						this);
			}
			return fOutlinePage;
		}

		return super.getAdapter(required);
	}
}
