package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.jface.text.DefaultAutoIndentStrategy;

/**
 * Auto-indentation of the Glips code: a new line keeps the indentation of the previous one
 *
 */
@SuppressWarnings("deprecation")
public class GlipsAutoIndentStrategy extends DefaultAutoIndentStrategy
{
}
