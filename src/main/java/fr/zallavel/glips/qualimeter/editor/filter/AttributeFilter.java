/*
 * Holds one attribute-value filter and converts it both ways to its text form. create reads the
 * text through a FilterScanner, step by step, with the patterns of this class and those of
 * RegExpNameFilter. If any step fails, it restores the scanner and returns null, so a caller can
 * try another filter kind from the same position. getFilterPostfix writes the fields back in the
 * same order as create reads them, without the leading sign.
 */
package fr.zallavel.glips.qualimeter.editor.filter;

import java.util.regex.Pattern;

/**
 * Filter on the value of an attribute, written as AttributeFilterSubPart writes it: the sign, "^"
 * (inherited) or "!" (not inherited), the attribute name, "=(", "+" (equal) or "-" (different),
 * the regular expression in "(..)" (ignore case) or "[..]" (case-sensitive), then ")". For
 * example "+^type=(+(INT))".
 * 
 */
public class AttributeFilter extends AbstractFilter {
	/**
	 * the inherited / not inherited pattern
	 */
	static Pattern inheritedPattern = Pattern.compile("[\\^!]"); //$NON-NLS-1$

	/**
	 * the equal sign pattern
	 */
	static Pattern equalPattern = Pattern.compile("="); //$NON-NLS-1$

	/**
	 * the opening parenthesis pattern
	 */
	static Pattern openPattern = Pattern.compile("\\("); //$NON-NLS-1$

	/**
	 * the closing parenthesis pattern
	 */
	static Pattern closePattern = Pattern.compile("\\)"); //$NON-NLS-1$

	/**
	 * true if the attribute is inherited
	 */
	private boolean inherited;

	/**
	 * the attribute name
	 */
	private String attributeName;

	/**
	 * true if the value must match, false if it must not
	 */
	private boolean equal;

	/**
	 * true if the comparison ignores case
	 */
	private boolean ignoreCase;

	/**
	 * the regular expression of the value
	 */
	private String attributeValue;

	/**
	 * constructor
	 */
	AttributeFilter(boolean include, boolean inherited, String attributeName,
			boolean equal, boolean ignoreCase, String attributeValue) {
		// Type 4 selects AttributeFilterSubPart in EditFilterDialog.
		super(4, include);
		this.inherited = inherited;
		this.attributeName = attributeName;
		this.equal = equal;
		this.ignoreCase = ignoreCase;
		this.attributeValue = attributeValue;
	}

	/**
	 * @see AbstractFilter#getFilterPostfix()
	 */
	@Override
	String getFilterPostfix() {
		// Example: not inherited, name "type", different, case-sensitive, value "A.*" give
		// "!type=(-[A.*])"; inherited, equal and ignoring case with "INT" give "^type=(+(INT))".
		return (inherited ? "^" : "!") + attributeName + "=(" + (equal ? "+" : "-") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ (ignoreCase ? "(" + attributeValue + ")" : "[" + attributeValue + "]") + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * Build and return an AttributeFilter maybe null
	 * 
	 * @param scanner
	 *          the scanner on the message to be read
	 * @return the built filter, or null with the scanner restored
	 * @throws FilterPatternException
	 */
	static AbstractFilter create(FilterScanner scanner)
			throws FilterPatternException {
		AttributeFilter returnValue = null;
		// The snapshot lets a failure at any later step put the scanner back where this filter
		// started.
		FilterScanner save = scanner.save();
		try {
			boolean include = scanner.read(plusMinusPattern).equals("+"); //$NON-NLS-1$
			boolean inherited = scanner.read(inheritedPattern).equals("^"); //$NON-NLS-1$
			// The name is read up to the "=", which the next read then consumes along with the "("
			// after it.
			String name = scanner.nextToken(neverTruePattern, neverTruePattern,
					neverTruePattern, neverTruePattern, equalPattern, false, false);
			scanner.read(equalPattern);
			scanner.read(openPattern);
			boolean equal = scanner.read(plusMinusPattern).equals("+"); //$NON-NLS-1$
			// the value is read as RegExpNameFilter reads its expression; it may be empty
			boolean ignoreCase = scanner.read(RegExpNameFilter.openPattern).equals("("); //$NON-NLS-1$
			String value = scanner.nextToken(RegExpNameFilter.escapePattern,
					RegExpNameFilter.openPattern, RegExpNameFilter.closePattern,
					neverTruePattern, RegExpNameFilter.closePattern, false, true);
			// The first read closes the value's own bracket and the second closes the "(" opened
			// after "="; in "+^type=(+(INT))" they consume the last two ")".
			scanner.read(RegExpNameFilter.closePattern);
			scanner.read(closePattern);
			// Arguments follow the constructor order; include goes to AbstractFilter with type 4.
			returnValue = new AttributeFilter(include, inherited, name, equal, ignoreCase, value);
		} catch (Exception e) {
			// Any exception from any step is absorbed here: the caller only sees null and a
			// scanner unchanged from the start.
			scanner.restore(save);
		}
		return returnValue;
	}

	/**
	 * @return true if the attribute is inherited
	 */
	public boolean isInherited() {
		return inherited;
	}

	/**
	 * @return the attribute name
	 */
	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * @return true if the value must match, false if it must not
	 */
	public boolean isEqual() {
		return equal;
	}

	/**
	 * @return true if the comparison ignores case
	 */
	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	/**
	 * @return the regular expression of the value
	 */
	public String getAttributeValue() {
		return attributeValue;
	}
}
