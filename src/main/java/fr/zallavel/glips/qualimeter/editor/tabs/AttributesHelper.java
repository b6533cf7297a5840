/*
 * Loads a map from attribute names to descriptions out of a semicolon-separated CSV packaged in
 * the plugin bundle. When the JVM's user.language is fr, it or de, the language-specific file is
 * read instead of the generic one. The constructor does all the reading, and the getters only
 * expose the resulting map. Read failures are logged, which leaves the map empty or partly filled.
 */
package fr.zallavel.glips.qualimeter.editor.tabs;

import fr.zallavel.glips.qualimeter.editor.EditorPlugin;
import fr.zallavel.glips.qualimeter.editor.PluginLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class AttributesHelper {
	private static final String ATTRIBUTES_RELATIVE_PATH = "resources/"; //$NON-NLS-1$
	private static final String ATTRIBUTES_CSV_NAME = "attributes"; //$NON-NLS-1$
	private static final String ATTRIBUTES_EXTENSION = ".csv"; //$NON-NLS-1$
	private static final String UNDERSCORE = "_"; //$NON-NLS-1$
	/**
	 * Captured once, when the class is loaded.
	 */
	private static final String LANGUAGE = System.getProperty("user.language"); //$NON-NLS-1$

	private Map<String, String> attributesHelper;

	public AttributesHelper() {
		attributesHelper = new HashMap<String, String>();
		try {
			String attributeRelativePath;
			// For example, user.language "de" gives "resources/attributes_de.csv", while "en"
			// gives "resources/attributes.csv".
			if (StringUtils.equalsIgnoreCase(LANGUAGE, "fr")
					|| StringUtils.equalsIgnoreCase(LANGUAGE, "it")
					|| StringUtils.equalsIgnoreCase(LANGUAGE, "de")) {
				attributeRelativePath = new StringBuilder(
						ATTRIBUTES_RELATIVE_PATH).append(ATTRIBUTES_CSV_NAME)
						.append(UNDERSCORE).append(LANGUAGE)
						.append(ATTRIBUTES_EXTENSION).toString();
			} else
				attributeRelativePath = new StringBuilder(
						ATTRIBUTES_RELATIVE_PATH).append(ATTRIBUTES_CSV_NAME)
						.append(ATTRIBUTES_EXTENSION).toString();

			URL url = EditorPlugin.getDefault().getBundle()
					.getEntry(attributeRelativePath);
			URLConnection connection = url.openConnection();
			InputStream inputStream = connection.getInputStream();
			// This readLines overload decodes with the platform default charset.
			List<String> lines = IOUtils.readLines(inputStream);
			for (String line : lines) {
				if (!"".equals(line)) { //$NON-NLS-1$
					// StringUtils.split merges adjacent separators and drops empty tokens, so
					// "name;;desc" yields two fields and "name;" yields one.
					String[] elements = StringUtils.split(line, ";"); //$NON-NLS-1$
					// Lines without exactly two fields are skipped. For a repeated name, the first
					// line wins.
					if (elements.length == 2
							&& !attributesHelper.containsKey(elements[0])) {
						attributesHelper.put(elements[0], elements[1]);
					}
				}
			}
		} catch (MalformedURLException e) {
			PluginLog.logError(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			PluginLog.logError(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns the live map, so changes made by the caller affect later lookups.
	 */
	public Map<String, String> getAttributesHelper() {
		return attributesHelper;
	}

	/**
	 * Returns null for names absent from the CSV.
	 */
	public String getAttributeDescription(String attributeName) {
		return attributesHelper.get(attributeName);
	}

}
