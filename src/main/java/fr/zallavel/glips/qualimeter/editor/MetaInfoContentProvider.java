/*
 * Supplies the meta information table with the attributes of a RulesDocument's root element. The
 * editorStatus attribute is never listed. inputChanged removes the rows built from the old input,
 * logging any failure, and then adds the rows built from the new input.
 */
package fr.zallavel.glips.qualimeter.editor;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

/**
 * this class provides the table contents for the meta information view
 *
 * 
 */
public class MetaInfoContentProvider implements IStructuredContentProvider {

	@Override
	public void dispose() {}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		if (oldInput != null) {
			Object[] elements = getElements(oldInput);

			if (elements != null) {
				try {
					((TableViewer) viewer).remove(elements);
				}
				catch (Exception e) {
					PluginLog.logError(e.getLocalizedMessage(), e);
				}
			}
		}

		if (newInput != null) {
			Object[] elements = getElements(newInput);

			if (elements != null) {
				((TableViewer) viewer).add(elements);
			}
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		ArrayList<Attr> nodes = new ArrayList<Attr>();

		// Any other input, such as an Element, yields an empty array.
		if (inputElement instanceof RulesDocument) {
			NamedNodeMap attrs = ((RulesDocument)inputElement).getDocumentElement().getAttributes();

			for (int i = 0; i < attrs.getLength(); i++) {
				Attr attribute = (Attr)attrs.item(i);
				//we don't want to display the editorStatus attribute
				if(!"editorStatus".equals(attribute.getName())) {
					nodes.add(attribute);
				}
			}
		}
		// Returns a typed Attr array, so callers can cast its items to Attr without checking.
		return nodes.toArray(new Attr[nodes.size()]);
	}
}
