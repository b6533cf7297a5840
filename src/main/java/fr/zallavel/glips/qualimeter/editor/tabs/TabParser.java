/*
 * Builds a map from node type name to its tabs by reading tabs.csv through FilesUtilityHandler.
 * That helper prefers a copy in the plugin state location over the one packaged in the bundle. The
 * whole parse happens in the constructor.
 */
package fr.zallavel.glips.qualimeter.editor.tabs;

import fr.zallavel.glips.qualimeter.editor.EditorPlugin;
import fr.zallavel.glips.qualimeter.editor.utils.FilesUtilityHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public final class TabParser {

	private static final String TABS_CSV = "/resources/tabs.csv";
	private final static Logger LOGGER = Logger.getLogger(TabParser.class.getName());
	private Map<String, TabNodeType> nodeTypes;

	public TabParser() {
		nodeTypes = new HashMap<String, TabNodeType>();
		InputStream inputStream = null;
		try {
			inputStream = FilesUtilityHandler.getFile(TABS_CSV);
			List<String> lines = IOUtils.readLines(inputStream);
			for (String line : lines) {
				if (!"".equals(line)) { //$NON-NLS-1$
					String[] elements = StringUtils.split(line, ";"); //$NON-NLS-1$
					// Each line is nodeType;attribute;tab. For example, "Block;name;General" puts
					// attribute name into tab General of node type Block. Lines without three
					// non-empty fields are skipped.
					if (elements.length == 3) {
						TabNodeType tabNodeType = nodeTypes.get(elements[0]);
						if (tabNodeType == null) {
							tabNodeType = new TabNodeType(elements[0]);
							nodeTypes.put(elements[0], tabNodeType);
						}
						// The argument order differs from the CSV column order: the third field is
						// the tab name and the second is the attribute.
						tabNodeType.addTab(elements[2], elements[1]);
					}
				}
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,
					new StringBuilder("Failed to open tabs csv file '").append(EditorPlugin.getDefault().getBundle().getEntry(TABS_CSV).getPath()).append("'").toString(),
					e);
		} finally {
			// closeQuietly also accepts null and ignores close errors.
			IOUtils.closeQuietly(inputStream);
		}
	}

	public Map<String, TabNodeType> getNodesType() {
		return nodeTypes;
	}
}
