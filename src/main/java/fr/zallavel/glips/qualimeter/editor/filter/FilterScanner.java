package fr.zallavel.glips.qualimeter.editor.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Scanner for the Filter Language
 * 
 */
public class FilterScanner {
	private List<String> bufferTokenized;

	String string;

	private void init(String string) {

		this.string = string;

		// tokenize the string
		bufferTokenized = new ArrayList<String>();
		// The third argument returns every delimiter as its own token, and runs of other
		// characters form one token. For example, "+#ab" gives "+", "#", "ab".
		StringTokenizer st = new StringTokenizer(string, " &é~\"#'{([-|`_\\^@)]=}+¨$£¤%*µ,?;.:/!§", true); //$NON-NLS-1$
		String next;
		while (st.hasMoreTokens()) {
			next = st.nextToken();
			// If escape char, append the next token
			if (next.equals("\\") && st.hasMoreTokens()) { //$NON-NLS-1$
				next += st.nextToken();
			}
			bufferTokenized.add(next);
		}

	}

	/**
	 * Index of the next token, from 0 to the token count. At the count, the scanner is at the end.
	 */
	private int position = 0;

	/**
	 * Constructor
	 */
	public FilterScanner(String string) {
		init(string);
	}

	/**
	 * Clone method
	 */
	@Override
	public FilterScanner clone() {
		// The copy tokenizes the same string again, and only the position is carried over.
		FilterScanner filterScanner2 = new FilterScanner(string);
		filterScanner2.position = this.position;
		return filterScanner2;
	}

	/**
	 * Does this object contain any more tokens?
	 * 
	 * @return boolean true if more tokens exist
	 */
	public boolean hasNext() {
		if (position < bufferTokenized.size())
			return true;
		return false;
	}

	/**
	 * Read a token if it matches the pattern. Move to the next token on
	 * success.
	 * 
	 * @param pattern
	 *          : the pattern used for check the token
	 * @return String : the first token in this input stream
	 */
	public String read(Pattern pattern) throws EndOfFilterException,
			PatternNotMatchedException, FilterPatternException {
		String returnValue = ""; //$NON-NLS-1$
		// Peek by reading then stepping back. On a mismatch the position is left unchanged.
		String token = readAsString();
		unread();
		if (pattern.matcher(token).matches()) {
			returnValue = read();
		} else
			throw new PatternNotMatchedException();

		return returnValue;
	}

	/**
	 * Read a token (throw an error if there is no more token). Move to the next
	 * token on success.
	 * 
	 * @return String : the first token in this input stream
	 */
	public String read() throws EndOfFilterException {
		String returnValue = ""; //$NON-NLS-1$
		if (hasNext()) {
			returnValue = bufferTokenized.get(position);
			position++;
		} else
			throw new EndOfFilterException();

		return returnValue;
	}

	/**
	 * Move back to the previous token (throw an error if at the beginning).
	 */
	public void unread() throws FilterPatternException {
		if (position > 0)
			position--;
		else
			throw new FilterPatternException("unread internal error"); //$NON-NLS-1$
	}

	public void rewind() {
		position = 0;
	}

	public FilterScanner save() {
		return clone();
	}

	public void restore(FilterScanner filterScanner)
			throws FilterPatternException {
		// A position is only meaningful for the same token list, so scanners built on another
		// string are refused.
		if (this.string.equals(filterScanner.string)) {
			this.position = filterScanner.position;
		} else{
			throw new FilterPatternException("restore different filters: " + this.string + " & " + filterScanner.string); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public String nextToken(Pattern escapeCharacters,
			Pattern enterGroupCharacters, Pattern exitGroupCharacters,
			Pattern lastCharacters, Pattern nextTokenCharacters,
			boolean eofAllowed, boolean nullTokenAllowed)
			throws FilterPatternException, EndOfFilterException, FilterException,
			NullTokenException {
		// The saved copy lets each failure path below put the position back where the call
		// started.
		FilterScanner scanner = save();

		String returnValue = ""; //$NON-NLS-1$

		String c;

		boolean terminated = false;

		int level = 0;

		try {
			while (!terminated) {
				if (hasNext()) {
					c = readAsString();

					// Gestion des caracteres d'echappement
					if (escapeCharacters.matcher(c).matches()) {
						returnValue += c;
						if (hasNext()) {
							c = readAsString();
						} else
							terminated = true;
					}

					// Group characters nest. An exit character at level 0 is pushed back and ends
					// the token. A last character is kept and ends it. A next-token character is
					// pushed back and ends it.
					if (enterGroupCharacters.matcher(c).matches()) {
						level++;
						returnValue += c;
					} else if (exitGroupCharacters.matcher(c).matches()) {
						if (level > 0) {
							level--;
							returnValue += c;
						} else {
							unread();
							terminated = true;
						}
					} else if (lastCharacters.matcher(c).matches()) {
						terminated = true;
						returnValue += c;
					} else if (nextTokenCharacters.matcher(c).matches()) {
						unread();
						terminated = true;
					} else {
						returnValue += c;
					}
				} else {
					terminated = true;
				}
			}
		} catch (EndOfFilterException e) {
			if (!eofAllowed) {
				restore(scanner);
				throw new EndOfFilterException();
			}
		} catch (FilterPatternException e) {
			restore(scanner);
			throw new FilterPatternException(e.getMessage());
		}

		// Unbalanced groups give FilterException with the position restored.
		if (level != 0) {
			restore(scanner);
			throw new FilterException();
		}

		// An empty token fails unless the caller allows it.
		if ((nullTokenAllowed == false) && (returnValue.length() == 0)) {
			restore(scanner);
			throw new NullTokenException();
		}

		return returnValue;
	}

	private String readAsString() throws EndOfFilterException {
		return read();
	}

	/**
	 * Peek without moving; returns "" at the end.
	 */
	public String next() {
		String next = ""; //$NON-NLS-1$
		if (hasNext()) {
			try {
				next = read();
				unread();
			} catch (Exception e) {
			}
		}
		return next;
	}
}
