/*
 * Takes the text a URL drop delivers and opens its first line as a URL. It parses the XML that
 * comes back and passes each element child of the root to the rules document's doAdd. Network or
 * parse errors are logged and nothing is added; rules added before a failure inside the loop stay
 * added.
 */
package fr.zallavel.glips.qualimeter.editor.actions;

import fr.zallavel.glips.qualimeter.editor.PluginLog;
import fr.zallavel.glips.qualimeter.editor.RulesDocument;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Drop listener of the rules editor for URLs: the rules of the rules file a dropped URL names
 * are added, one by one, as last children of the selected node, or at the end of the document
 * when nothing is selected.
 */
public class URLTransferDropTargetListener extends DropTargetAdapter {

	/**
	 * the document receiving the rules
	 */
	private RulesDocument document;

	/**
	 * Constructor
	 * 
	 * @param document the document receiving the rules
	 */
	public URLTransferDropTargetListener(RulesDocument document) {
		this.document = document;
	}

	/**
	 * A drop without a chosen operation is taken as a copy
	 */
	@Override
	public void dragEnter(DropTargetEvent event) {
		// Only DROP_DEFAULT is turned into a copy; a move or link the user chose is left as it is.
		if (event.detail == DND.DROP_DEFAULT) {
			event.detail = DND.DROP_COPY;
		}
	}

	/**
	 * Reads the rules file of the dropped URL (its first line) and adds its rules
	 */
	@Override
	public void drop(DropTargetEvent event) {
		if (!(event.data instanceof String)) {
			return;
		}
		// Drop text may hold more than one line, so only the first is used; trim also removes a
		// carriage return left before the line break.
		String url = ((String) event.data).split("\n")[0].trim(); //$NON-NLS-1$
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved in rules files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			Document dropped;
			// The stream is closed as soon as parsing ends, whether or not the parse succeeds.
			try (InputStream inputStream = new URL(url).openStream()) {
				dropped = factory.newDocumentBuilder().parse(inputStream);
			}
			// Only element children of the root are passed on; text and comments between rules are
			// skipped.
			for (Node node = dropped.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					document.doAdd(node, true, false);
				}
			}
		} catch (Exception e) {
			PluginLog.logError(e.getLocalizedMessage(), e);
		}
	}
}
