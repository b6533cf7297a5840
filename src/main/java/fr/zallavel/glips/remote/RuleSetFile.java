/*
 * Immutable pair of a rule set's file name and its path on the server, both set once by the
 * constructor and only read back.
 */
package fr.zallavel.glips.remote;

/**
 * A rule set file of the server: its name and its path on the server.
 */
public class RuleSetFile {
	private final String filename;
	private final String path;

	/**
	 * @param filename the file name, e.g. "a.gqr"
	 * @param path the path on the server, e.g. "r/std/a.gqr"
	 */
	public RuleSetFile(String filename, String path) {
		this.filename = filename;
		this.path = path;
	}

	/**
	 * @return the file name
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * @return the path on the server
	 */
	public String getPath() {
		return path;
	}
}
