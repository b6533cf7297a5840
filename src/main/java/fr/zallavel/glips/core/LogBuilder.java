package fr.zallavel.glips.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Builds a log out of an inputstream.
 * A line matching the log pattern corresponds to logging.
 * The characters after this are organized. This result is written into the log file held in instance variable file.
 *
 */

public class LogBuilder implements IGlipsStreamListener {

	/**
	 * End Of Token is a token of an error line.
	 */
	private final String EOT = "\t";
	/**
	 * Pattern allowing detection of the begining of an error message.
	 */
	private String logPattern = "^error=.*";
	/**
	 * String equivalent to the above pattern.
	 */
	private String stringToReplace = "^error=";
	/**
	 * Replacement string, currently unused.
	 */
	private String replaceString = "";
	/**
	 * Error line pattern
	 */
	private Pattern pattern;
	/**
	 * String buffer for storing the content of the log file.
	 */
	String log = "";
	/**
	 * File associated with this Glips stream listener
	 */
	IFile file;
	/**
	 * operating system symbol to terminate the line whatever the OS
	 */
	private static String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Instance constructor
	 * <br>
	 * Build a pattern to recognize a log line.<br>
	 * Creates a first part with a string indicating the begining and the current date<br>
	 * Creates a second string with a string as the argument<br>
	 * Sets the instance variable file
	 * @param name
	 * @param logFile
	 */
	public LogBuilder(String name, IFile logFile) {
		// matches() needs the whole line to fit, so only lines starting with "error=" are logged.
		pattern = Pattern.compile(logPattern);
		file = logFile;
		// The header line is "!SESSION ", the current date and time, then a row of dashes.
		add( //start and end logging line
				new StringBuilder("!SESSION ")
						.append( DateFormat.getDateTimeInstance().format(new Date()) )
						.append("----------------------------------------------------------------------")
						.toString() ) ;
		add(name);
	}

	/**
	 * Adds the new log line at the end of the log buffer of the instance.
	 * @param s
	 */
	private void add(String s) {
		// Each entry is prefixed, not suffixed, with the separator, so the log starts with an
		// empty line.
		log += LINE_SEPARATOR + s;

	}

	/**
	 * Each call appends two more empty entries, so it should run once per builder.
	 */
	private InputStream getInputStream() {
        //terminate the log with empty lines
        add("");
        add("");
		// getBytes() uses the platform default charset.
		return new ByteArrayInputStream(log.getBytes());
	}

	/**
	 * Adds a log line to the log buffer only if the line matches the pattern. str is
	 * the processed line
	 */
	@Override
	public boolean takeIntoAccount(String str) {
		boolean matched = false;
		Matcher m = pattern.matcher(str);
		if (m.matches()) {
			this.add(formatLine(str));
			matched = true;
		}
		return matched;
	}

	/**
	 * Edits the log trace. arg is a
	 * tab-separated compilation line String. It replaces an
	 * occurrence of a key with its keyvalue
	 *
	 * @param arg
	 * @return
	 */
	private String formatLine(String arg) {
		// Example: "error=E1\tline=4" sets the template from E1, then replaces "{line}" in it with
		// 4. A key placed before the error token is lost, because line is replaced when error is
		// read.
		String[] tokens = arg.split(EOT);
		String line = "";
		for (int i = 0; i < tokens.length; i++) {
			int index = tokens[i].indexOf("=");
			if (index != -1) {
				String key = tokens[i].substring(0, index).trim().toLowerCase();
				String keyvalue = tokens[i].substring(index + 1).trim();
				if (key.equals("error")) {
				    line = GlipsString.getGlipsString(keyvalue);
				} else {
					// quoteReplacement keeps $ and \ in the value literal. Keys are lower-cased,
					// so placeholders must be lower case.
					line = line.replaceAll("\\{" + key + "\\}", Matcher.quoteReplacement(keyvalue));
				}
			}
		}
		return line;
	}

	/**
	 * Called by its container listener.
	 */
	@Override
	public void start(IProgressMonitor monitor) {

	}

	/**
	 * Terminates the process of log building. Write in its log file the content of the instance log buffer. Called only
	 * by its container listener.
	 */
	@Override
	public void terminate(IProgressMonitor monitor) {
		InputStream finput = this.getInputStream();
		try {
			// Appends when the file exists, so successive runs accumulate in one log.
			if (file.exists()) {
				file.appendContents(finput, true, true, monitor);
			} else {
				file.create(finput, true, monitor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
