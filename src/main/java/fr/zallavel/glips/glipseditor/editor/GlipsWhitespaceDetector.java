/*
 * Counts every character Java treats as whitespace, tabs and line breaks included, as space
 * between tokens.
 */
package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * Detects the white space of a Glips document
 *
 */
public class GlipsWhitespaceDetector implements IWhitespaceDetector
{
	@Override
	public boolean isWhitespace(char c)
	{
		return Character.isWhitespace(c);
	}
}
