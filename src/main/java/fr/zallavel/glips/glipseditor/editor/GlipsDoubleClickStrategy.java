/*
 * Expands the caret offset left and right over identifier characters, using the same word rule as
 * the keyword scanner, and selects the run it finds.
 */
package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * Double click selects the identifier or keyword under the caret
 *
 */
public class GlipsDoubleClickStrategy implements ITextDoubleClickStrategy
{
	private final GlipsToken.KeywordDetector detector = new GlipsToken.KeywordDetector();

	@Override
	public void doubleClicked(ITextViewer viewer)
	{
		IDocument document = viewer.getDocument();
		int start = viewer.getSelectedRange().x;
		int end = start;
		try
		{
			// Walks back while the previous character is a word part; a click between two spaces
			// leaves start equal to end, so the selection becomes empty at the caret.
			while (start > 0 && detector.isWordPart(document.getChar(start - 1)))
				start--;
			while (end < document.getLength() && detector.isWordPart(document.getChar(end)))
				end++;
			viewer.setSelectedRange(start, end - start);
		}
		catch (BadLocationException e)
		{
			// the document changed meanwhile: no selection
		}
	}
}
