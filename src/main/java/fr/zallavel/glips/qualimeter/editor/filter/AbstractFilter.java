/*
 * Holds the kind and sign shared by every filter and rebuilds the written form by putting the sign
 * before the postfix each subclass supplies. Subclass parsers read the sign with plusMinusPattern.
 * They pass neverTruePattern for any stop condition a token must never end on.
 */
package fr.zallavel.glips.qualimeter.editor.filter;

import java.util.regex.Pattern;

/**
 * Base class of the filters read from a filter attribute. A filter is written as its sign, "+"
 * to include or "-" to exclude, followed by the postfix of its kind.
 * 
 */
public abstract class AbstractFilter {
	/**
	 * the sign token
	 */
	protected static Pattern plusMinusPattern = Pattern.compile("[+-]"); //$NON-NLS-1$

	/**
	 * a pattern that matches no token
	 */
	protected static Pattern neverTruePattern = Pattern.compile("(?!)"); //$NON-NLS-1$

	/**
	 * the kind of filter, read by EditFilterDialog to choose the sub part
	 */
	private int filterType;

	/**
	 * true if the matching items are included
	 */
	private boolean include;

	/**
	 * constructor
	 * 
	 * @param filterType
	 *          the kind of filter
	 * @param include
	 *          true if the matching items are included
	 */
	AbstractFilter(int filterType, boolean include) {
		this.filterType = filterType;
		this.include = include;
	}

	/**
	 * constructor
	 * 
	 * @param filter
	 *          the filter text, starting with its sign
	 */
	AbstractFilter(String filter) {
		// Any text not starting with "+" counts as exclude; this constructor leaves filterType at
		// 0.
		this.include = filter.startsWith("+"); //$NON-NLS-1$
	}

	/**
	 * suffix of the string representation of this filter
	 * 
	 * @return the text following the sign
	 */
	abstract String getFilterPostfix();

	/**
	 * @return the kind of filter
	 */
	public int getFilterType() {
		return filterType;
	}

	/**
	 * @return true if the matching items are included
	 */
	public boolean isInclude() {
		return include;
	}

	/**
	 * @return the filter as written in the attribute: the sign, then the postfix
	 */
	@Override
	public String toString() {
		// e.g. an exclude address filter with postfix "@%MW(0,100)" gives "-@%MW(0,100)".
		return (include ? "+" : "-") + getFilterPostfix(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
