/*
 * Creates SWT colours on demand from the RGB constants and caches one Color per RGB value until
 * dispose releases them all.
 */
package fr.zallavel.glips.glipseditor.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Provides the colours of the Glips editor; dispose releases them
 *
 */
public class GlipsColorProvider
{
	/** colour of the (* *) comments */
	public static final RGB MULTI_LINE_COMMENT = new RGB(63, 127, 95);

	/** colour of the -- comments */
	public static final RGB SINGLE_LINE_COMMENT = new RGB(63, 127, 95);

	/** colour of the (** *) documentation */
	public static final RGB GLIPSDOC_DEFAULT = new RGB(63, 95, 191);

	/** colour of the keywords */
	public static final RGB KEYWORD = new RGB(127, 0, 85);

	/** colour of the strings and characters */
	public static final RGB STRING = new RGB(42, 0, 255);

	/** colour of the other code */
	public static final RGB DEFAULT = new RGB(0, 0, 0);

	/**
	 * RGB compares by its components, so the two comment constants, both (63, 127, 95), share one
	 * Color.
	 */
	private final Map<RGB, Color> colors = new HashMap<>();

	/**
	 * Releases the colours given out
	 */
	public void dispose()
	{
		// Colours handed out before dispose become unusable; a later getColor creates new ones.
		colors.values().forEach(Color::dispose);
		colors.clear();
	}

	/**
	 * @param rgb one of the constants of this class
	 * @return the colour, shared until dispose
	 */
	public Color getColor(RGB rgb)
	{
		// Display.getCurrent() is the display of the calling thread, so this must be called on the
		// UI thread.
		return colors.computeIfAbsent(rgb, c -> new Color(Display.getCurrent(), c));
	}
}
