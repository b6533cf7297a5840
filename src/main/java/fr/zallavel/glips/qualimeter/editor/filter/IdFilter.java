package fr.zallavel.glips.qualimeter.editor.filter;

import java.util.regex.Pattern;

/**
 * Class of ID Filters
 * 
 */
public class IdFilter extends AbstractFilter {
	/**
	 * the id
	 */
	String id;

	/**
	 * the pattern
	 */
	static Pattern poundPattern = Pattern.compile("#"); //$NON-NLS-1$

	/**
	 * constuctor
	 * 
	 * @param include
	 * @param id
	 */
	IdFilter(boolean include, String id) {
		// Type 2 selects IdFilterSubPart in EditFilterDialog.
		super(2, include);
		this.id = id;

	}

	/**
	 * set the id
	 * 
	 * @param id
	 */
	void setId(String id) {
		this.id = id;
	}

	/**
	 * suffix of the string representation of this filter
	 * 
	 * @return # + id
	 */
	@Override
	String getFilterPostfix() {
		return "#" + id; //$NON-NLS-1$
	}

	/**
	 * getter of the id
	 * 
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Build and return an IdFilter maybe null
	 * 
	 * @param scanner
	 *          the scanner on the message to be read
	 * @return the built filter
	 * @throws FilterPatternException
	 */
	static AbstractFilter create(FilterScanner scanner)
			throws FilterPatternException {
		IdFilter returnValue = null;

		// safe the scanner of the entry value
		FilterScanner save = scanner.save();

		try {
			// The expected form is a sign, then "#", then an id read up to, but not including, the
			// next token matching plusMinusPattern. The id may not be empty.
			boolean include = scanner.read(plusMinusPattern).equals("+"); //$NON-NLS-1$

			// read the # char
			scanner.read(poundPattern);
			String id = scanner.nextToken(neverTruePattern, neverTruePattern,
					neverTruePattern, neverTruePattern, plusMinusPattern, true,
					false);
			returnValue = new IdFilter(include, id);
		} catch (Exception e) {
			// On any failure the scanner is put back and null is returned, so the next creator can
			// try the same text.
			scanner.restore(save);
		}

		return returnValue;
	}

}
