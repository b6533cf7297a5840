package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fef line parsee
 * 
 *  
 */
public class LineChecker {

    /**
     * Used only by matches; getParameters relies on the separators alone.
     */
    Pattern pattern;

    String[] separators;

    /**
     * Creates a new line checker
     * 
     * @param patternString
     * @param separators
     */
    public LineChecker(String patternString, String[] separators) {
        this.pattern = Pattern.compile(patternString);
        this.separators = separators;
    }

    /**
     * Creates a new line checker
     * 
     * @param patternString
     * @param flags
     * @param separators
     */
    public LineChecker(String patternString, int flags, String[] separators) {
        this.pattern = Pattern.compile(patternString, flags);
        this.separators = separators;
    }

    /**
     * Returns the obtained parameters
     * 
     * @param input
     * @return
     */
    public String[] getParameters(String input) {
        // n separators give n-1 parameters, so at least one separator is required. For example,
        // {"A(", ",", ")"} on "A(x,y)" gives {"x", "y"}. Text after the last separator is ignored.
        String[] parameters = new String[separators.length - 1];
        int position, oldPosition;
        oldPosition = 0;

        // check for first
        if (!input.startsWith(separators[0], oldPosition))
            return null;
        oldPosition += separators[0].length();

        for (int i = 1; i < separators.length; i++) {
            // Takes the first occurrence after the previous separator, so a parameter cannot
            // contain the separator that follows it. A missing separator returns null.
            position = input.indexOf(separators[i], oldPosition);
            if (position == -1) {
                return null;
            } else {
                parameters[i - 1] = input.substring(oldPosition, position);
                oldPosition = position + separators[i].length();
            }
        }
        return parameters;
    }

    /**
     * Returns if the input matches
     * 
     * @param matchString
     *            the match string
     * @return if the string matches
     */
    boolean matches(String matchString) {
        // The whole input must match, not just a part of it.
        Matcher m = pattern.matcher(matchString);
        return m.matches();
    }
}
