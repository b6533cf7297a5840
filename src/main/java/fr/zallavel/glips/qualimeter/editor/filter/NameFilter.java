package fr.zallavel.glips.qualimeter.editor.filter;

import java.util.regex.Pattern;

/**
 * Base class of the name filters
 * 
 */
public abstract class NameFilter extends AbstractFilter {
    /**
     * the filter
     */
    String name;

    /**
     * the star pattern
     */
    protected static Pattern starPattern = Pattern.compile("[*]"); //$NON-NLS-1$

    /**
     * constructor
     * 
     * @param name
     */
    NameFilter(String name) {
        super(name);
        // name keeps everything after the first character, while the full string goes to the
        // superclass constructor.
        this.name = name.substring(1);
    }

    /**
     * set the filter
     * 
     * @param name
     */
    void setFilter(String name) {
        this.name = name;
    }

    /**
     * suffix of the string representation of this filter
     * 
     * @return filter
     */
    @Override
    String getFilterPostfix() {
        return name;
    }

    /**
     * Build and return a RegExpNameFilter maybe null
     * 
     * @param scanner
     *            the scanner on the message to be read
     * @return the built filter
     * @throws FilterPatternException
     */
    static AbstractFilter create(FilterScanner scanner)
            throws FilterPatternException {
        // The result is a RegExpNameFilter; its getFilterType of 1 selects NameFilterSubPart in
        // EditFilterDialog.
        RegExpNameFilter returnValue = null;

        // safe the scanner of the entry value
        FilterScanner save = scanner.save();

        try {
            boolean include = scanner.read(plusMinusPattern).equals("+"); //$NON-NLS-1$

            String next = scanner.next();
            // Text at the end, or starting with ^ ! @ # ( or [, is left to the other creators. The
            // throw is caught below and the scanner is restored.
            if (next.matches("^[\\^\\!\\@\\#\\(\\[]?$")) //$NON-NLS-1$
                throw new FilterPatternException(""); //$NON-NLS-1$

            // Reads up to and including a "*" token, or up to the next plus/minus token. The
            // second call then skips whatever remains before that sign. For example, "+ab*cd-x"
            // gives name "ab*" and drops "cd".
            String name = scanner
                    .nextToken(neverTruePattern, neverTruePattern,
                            neverTruePattern, starPattern, plusMinusPattern,
                            true, false);

            scanner
                    .nextToken(neverTruePattern, neverTruePattern,
                            neverTruePattern, neverTruePattern,
                            plusMinusPattern, true, true);

            name = convertToRegExp(name);

            returnValue = new RegExpNameFilter(include, name);
        } catch (Exception e) {
            scanner.restore(save);
        }

        return returnValue;
    }

    /**
     * Convert name in format GLIPS to RegExp
     * 
     * @param name
     *            PLC Checker Name
     * @return RegExp name
     */
    protected static String convertToRegExp(String name) {
        // The backslash is escaped first, so the backslashes added by the later replacements are
        // not doubled.
        name = name.replaceAll("(\\\\)", "\\\\\\\\"); // \ == \\ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-4$ //$NON-NLS-5$
        name = name.replaceAll("(\\.)", "\\\\."); // . == \. //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-4$ //$NON-NLS-5$
        name = name.replaceAll("(\\[)", "\\\\["); // [ == \[ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-4$ //$NON-NLS-5$
        name = name.replaceAll("(\\])", "\\\\]"); // ] == \] //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-4$ //$NON-NLS-5$
        name = name.replaceAll("(\\()", "\\\\("); // ( == \( //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-4$ //$NON-NLS-5$
        name = name.replaceAll("(\\))", "\\\\)"); // ) == \) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-4$ //$NON-NLS-5$
        name = name.replaceAll("(\\|)", "\\\\|"); // | == \| //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-4$ //$NON-NLS-5$
        // "?" and "*" are replaced last, so the dots they introduce are not escaped. For example,
        // "a.b*?" becomes "a\.b.+.".
        name = name.replaceAll("\\?", "."); // ? == . //$NON-NLS-1$ //$NON-NLS-2$
        name = name.replaceAll("\\*", ".+"); // * == .+ //$NON-NLS-1$ //$NON-NLS-2$

        return name;
    }

    @Override
    public int getFilterType() {
        return 1;
    }

    public String getName() {
        return name;
    }

}
