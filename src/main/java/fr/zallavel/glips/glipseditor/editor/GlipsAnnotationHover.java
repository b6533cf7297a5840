/*
 * Supplies the text of the hovered line as hover information. Before that, it prints every
 * annotation in the viewer's model, and the attribute count of each marker-backed one, to standard
 * output.
 */
package fr.zallavel.glips.glipseditor.editor;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.MarkerAnnotation;

public class GlipsAnnotationHover implements IAnnotationHover
{
	/**
	 * Prints the annotations of the viewer and the attribute count of
	 * their markers to the console; the line is not used.
	 */
	private void getJavaAnnotationsForLine(ISourceViewer viewer, int line)
	{
		IDocument document = viewer.getDocument();

		IAnnotationModel model = viewer.getAnnotationModel();
		if (model == null)
			return;

		//the iterator for the annotations
		Iterator e = model.getAnnotationIterator();
		while (e.hasNext())
		{
			Object o = e.next();
			System.out.println(o.toString());
			if (o instanceof MarkerAnnotation)
			{
				MarkerAnnotation ma = (MarkerAnnotation) o;
				IMarker marker = ma.getMarker();
				// A failure reading the marker's attributes is swallowed, so the hover text is
				// still produced.
				try
				{
					Map properties = marker.getAttributes();
					System.out.println(properties.size());

				}
				catch (Exception e1)
				{
				}

			}

		}
	}

	public String getHoverInfo(final ISourceViewer sourceViewer,
			int lineNumber)
	{
		IDocument document = sourceViewer.getDocument();
		getJavaAnnotationsForLine(sourceViewer, lineNumber);

		try
		{
			// The region covers the line's text without its delimiter; an out-of-range line number
			// throws BadLocationException, and null is returned instead of hover text.
			IRegion region = document.getLineInformation(lineNumber);
			final String contents = document.get(region.getOffset(), region
					.getLength());
			return contents;
		}
		catch (BadLocationException e)
		{
			return null;
		}
	}
}
