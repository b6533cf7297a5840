package fr.zallavel.glips.apis.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Listen to every line feed of the stream, look if it matches the pattern, and
 * - if the pattern does match, keep it - if not, discard
 * 
 */
public class PatternStreamListener implements IStreamListener {
	Pattern pattern;

	private Vector<String> lines = new Vector<String>();
	private Vector<Map<String,String>> linesTokenized= new Vector<Map<String,String>>();

	/**
	 * Register the listener with LogReader.addListeners(), only then lines
	 * will be forwarded to it
	 * 
	 * @param regexp
	 *            The regular expression prototype which every line must match
	 *            to be considered interesting
	 */
	public PatternStreamListener(String regexp) {
		pattern = Pattern.compile(regexp);
	}

	Map<String,String> tokenizeLine(String line) {
		return new HashMap<String, String>();
	}

	public boolean notify(String line, Map<String,String> tokens) {
		boolean matched = false;
		// discard all lines that do not match the requirement
		if (pattern.matcher(line).matches()) {
			matched = true;
			lines.addElement(line);
			// The map is stored as given, at the same index as its line in lines.
			linesTokenized.addElement(tokens);
		}
		return matched;
	}

	/**
	 * Gives all lines that followed this prototype
	 * 
	 * @return the set of lines, in sequential order
	 */
	public Vector<String> getLines() {
		// Returns the internal vector itself, so changes made by the caller affect this listener.
		return lines;
	}

	/**
	 * Gives the values of the attribute with a certain name, for all kept
	 * lines which have it
	 * 
	 * @param name
	 */
	public Vector<String> getByTokenName(String name) {
		Vector<String> values=new Vector<String>();
		for (int index = 0; index < linesTokenized.size(); index++) {
			Map<String, String> tokens = linesTokenized.get(index);
			// Kept lines without the attribute are skipped, so positions in the result need not
			// match positions in getLines().
			String value = tokens.get(name);
			if (value != null) {
				values.add(value);
			}
			
		}
		return values;		
	}

	@Override
	public void performFinish() {
		// nothing to do at the end of the stream
	}

	
	
}
