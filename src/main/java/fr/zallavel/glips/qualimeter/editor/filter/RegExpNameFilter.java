package fr.zallavel.glips.qualimeter.editor.filter;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Filters by name based on regular expressions. 
 *
 */
public class RegExpNameFilter extends AbstractFilter {

	/**
	 * Stored name of filter.
	 */
	String name;
	
	/**
	 * Case sensitive search (defaults to false).
	 */
	boolean ignoreCase = true;
	
	/**
	 * Pattern to escape.
	 */
	protected static Pattern escapePattern = Pattern.compile("[\\\\]");
	
	/**
	 * Open pattern.
	 */
	protected static Pattern openPattern = Pattern.compile("[\\(\\[]");

	/**
	 * Close pattern.
	 */
	protected static Pattern closePattern = Pattern.compile("[\\)\\]]");
	
	//***************************************************************************
	// Constructor
	//***************************************************************************
	
	/**
	 * Contructor with inclusion mode and String filter.
	 * 
	 * @param include if true then matching items are included (otherwise they are excluded)
	 * @param filter the filter.
	 * 
	 * @exception PatternSyntaxException is thrown when filter pattern compile fail.
	 */
	RegExpNameFilter(boolean include, String filter) throws PatternSyntaxException{

		super(1, include);
		// The pattern is stored without being compiled; only setFilter compiles it.
		name = filter;
	}

	/**
	 * Contructor with inclusion mode, case sensitive search parameter and String filter.
	 * 
	 * @param include if true then matching items are included (otherwise they are excluded)
	 * @param caseSensitive defines if the search is case sensitive
	 * @param filter the filter.
	 * 
	 * @exception PatternSyntaxException is thrown when filter pattern compile fail.
	 */
	RegExpNameFilter(boolean include, boolean caseSensitive, String filter) throws PatternSyntaxException {
		super(1, include);
		name = filter;
		// ignoreCase holds the inverse of caseSensitive. The other constructor leaves it true.
		ignoreCase = !caseSensitive;
	}

	//***************************************************************************
	// Methods
	//***************************************************************************
	
	/**
	 * Sets the filter's pattern.
	 * 
	 * @param name the filter's pattern 
	 * @exception PatternSyntaxException is thrown when filter pattern compile fail.
	 */
	void setFilter(String name) throws PatternSyntaxException{
		// Compiling first means an invalid pattern throws before name is replaced, so the old
		// pattern stays.
		Pattern.compile(name);
		this.name = name;
	}

	//***************************************************************************
	// Methods of the super class
	//***************************************************************************

	/**
	 * @see fr.zallavel.glips.qualimeter.editor.filter.AbstractFilter#getFilterPostfix()
	 */
	@Override
	String getFilterPostfix() {
		// "abc" gives "(abc)" when ignoring case and "[abc]" when case-sensitive. create reads the
		// same brackets back.
		if  (ignoreCase) {
			return "(" + name + ")";
		} else {
			return "[" + name + "]";
		}
	}

	//***************************************************************************
	// Static retreiver method
	//***************************************************************************

	/**
	 * Creates and returns the filter using the specified FilterScanner.
	 * @param scanner the scanner which will be used to create the filter.
	 * @return the filter or null if syntax is inconsistent.
	 * @throws FilterPatternException 
	 */
	static AbstractFilter create(FilterScanner scanner) throws FilterPatternException {
		RegExpNameFilter returnValue = null;
		// The position is saved so a failed parse can be rewound, letting the caller try another
		// filter kind from the same place.
		FilterScanner saved = scanner.save();
		try {
			// Any exception in this block, from a read or the constructor, leads to the restore
			// below and a null result.
			boolean include = scanner.read(plusMinusPattern).equals("+");
			boolean caseSensitive = false;
			String regexp;
			
			// Either opening character is accepted; only "[" makes the match case-sensitive.
			if (scanner.read(openPattern).equals("[")) {
				caseSensitive = true;
			}
			regexp = scanner.nextToken(escapePattern, openPattern, closePattern, neverTruePattern, closePattern, false, false);
			// closePattern matches ")" or "]", so either one closes the group whatever opened it.
			scanner.read(closePattern);
			
			returnValue = new RegExpNameFilter(include, caseSensitive, regexp);
		} catch (Exception e) {
			// The null return tells the caller this text is not a regexp name filter.
			scanner.restore(saved);
		} 
		return returnValue;
	}

	//***************************************************************************
	// ---
	//***************************************************************************
	
	public String getName() {
		return name;
	}
	
	public boolean isCaseSensitive() {
		return !ignoreCase;
	}
}
