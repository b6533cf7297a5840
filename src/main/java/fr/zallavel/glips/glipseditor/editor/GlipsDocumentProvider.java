/*
 * Sets up each document the editor opens. A FastPartitioner over GlipsPartitionScanner splits the
 * document into multi-line comment, glipsdoc and default code partitions. A GlipsDocumentListener
 * tied to the editor is then attached to keep the outline in step with the text.
 */
package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * Provides the documents of the Glips editor: partitioned into code, comments and glipsdoc, and
 * watched by a GlipsDocumentListener that keeps the outline up to date
 *
 */
public class GlipsDocumentProvider extends FileDocumentProvider
{
	private final GlipsEditor glipsEditor;

	private GlipsDocumentListener listener;

	/**
	 * Creates a new GlipsDocumentProvider instance
	 *
	 * @param glipsEditor the editor whose outline is updated
	 */
	public GlipsDocumentProvider(GlipsEditor glipsEditor)
	{
		this.glipsEditor = glipsEditor;
	}

	@Override
	protected IDocument createDocument(Object element) throws CoreException
	{
		IDocument document = super.createDocument(element);
		if (document != null)
		{
			IDocumentPartitioner partitioner = new FastPartitioner(new GlipsPartitionScanner(),
					new String[] { GlipsPartitionScanner.GLIPS_MULTILINE_COMMENT,
							GlipsPartitionScanner.GLIPS_DOC });
			// connect hands the document to the partitioner, so it can partition the text and
			// follow later changes.
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
			// The listener of a document created earlier is stopped before the new listener
			// replaces it, so each provider has at most one running.
			dispose();
			listener = new GlipsDocumentListener(glipsEditor);
			document.addDocumentListener(listener);
		}
		return document;
	}

	/**
	 * Stops the outline update thread
	 */
	public void dispose()
	{
		// Does nothing before the first document is created.
		if (listener != null)
			listener.dispose();
	}
}
