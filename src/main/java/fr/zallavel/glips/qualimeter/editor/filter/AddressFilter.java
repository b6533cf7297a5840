/*
 * Stores a sign, a memory plan and two address bounds. getFilterPostfix writes them out, and
 * create reads them back. create takes the tokens in a fixed order from a FilterScanner. On any
 * failure it restores the scanner's saved position and returns null.
 */
package fr.zallavel.glips.qualimeter.editor.filter;

import java.util.regex.Pattern;

/**
 * Filter on an address range of a memory plan, written as AddressFilterSubPart writes it: the
 * sign, "@", the memory plan, then "(min,max)". For example "+@%MW(0,100)".
 * 
 */
public class AddressFilter extends AbstractFilter {
	/**
	 * the address marker pattern
	 */
	static Pattern atPattern = Pattern.compile("@"); //$NON-NLS-1$

	/**
	 * the comma pattern
	 */
	static Pattern commaPattern = Pattern.compile(","); //$NON-NLS-1$

	/**
	 * the memory plan
	 */
	private String memplan;

	/**
	 * the lowest address
	 */
	private int min;

	/**
	 * the highest address
	 */
	private int max;

	/**
	 * constructor
	 */
	AddressFilter(boolean include, String memplan, int min, int max) {
		// Type 3 selects AddressFilterSubPart in EditFilterDialog.
		super(3, include);
		this.memplan = memplan;
		this.min = min;
		this.max = max;
	}

	/**
	 * @see AbstractFilter#getFilterPostfix()
	 */
	@Override
	String getFilterPostfix() {
		return "@" + memplan + "(" + min + "," + max + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Build and return an AddressFilter maybe null
	 * 
	 * @param scanner
	 *          the scanner on the message to be read
	 * @return the built filter, or null with the scanner restored
	 * @throws FilterPatternException
	 */
	static AbstractFilter create(FilterScanner scanner)
			throws FilterPatternException {
		AddressFilter returnValue = null;
		// The snapshot is handed back to restore if any later step throws, whether from a missing
		// token or a bad number.
		FilterScanner save = scanner.save();
		try {
			boolean include = scanner.read(plusMinusPattern).equals("+"); //$NON-NLS-1$
			scanner.read(atPattern);
			// Every stop pattern except the last can never match, so the memory plan runs up to
			// the first match of openPattern.
			String memplan = scanner.nextToken(neverTruePattern, neverTruePattern,
					neverTruePattern, neverTruePattern, AttributeFilter.openPattern, false, false);
			scanner.read(AttributeFilter.openPattern);
			// trim allows spaces around the numbers; e.g. "+@%MW( 0 , 100 )" gives min 0 and max
			// 100, while "+@%MW(a,100)" fails parseInt and create returns null.
			int min = Integer.parseInt(scanner.nextToken(neverTruePattern, neverTruePattern,
					neverTruePattern, neverTruePattern, commaPattern, false, false).trim());
			scanner.read(commaPattern);
			int max = Integer.parseInt(scanner.nextToken(neverTruePattern, neverTruePattern,
					neverTruePattern, neverTruePattern, AttributeFilter.closePattern, false, false).trim());
			scanner.read(AttributeFilter.closePattern);
			// min is not compared with max, so a range such as (100,0) is kept as written.
			returnValue = new AddressFilter(include, memplan, min, max);
		} catch (Exception e) {
			scanner.restore(save);
		}
		return returnValue;
	}

	/**
	 * @return the memory plan
	 */
	public String getMemplan() {
		return memplan;
	}

	/**
	 * @return the lowest address
	 */
	public int getMin() {
		return min;
	}

	/**
	 * @return the highest address
	 */
	public int getMax() {
		return max;
	}
}
