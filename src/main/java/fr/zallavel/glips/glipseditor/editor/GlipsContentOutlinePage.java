/*
 * Shows a GlipsToken tree in the Eclipse outline and links it to the editor. setInput stores the
 * root and, once the tree viewer exists, shows the tree fully expanded. createControl sets up the
 * content and label providers, then replays the stored root. Selecting a node moves the editor
 * selection to the token's offset and length.
 */
package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * The outline of a Glips document: the GlipsToken tree of its units, parameters, variables,
 * with clauses and labels. Selecting a node selects its text in the editor.
 *
 */
public class GlipsContentOutlinePage extends ContentOutlinePage
{
	private final GlipsEditor glipsEditor;

	/**
	 * The last root given, kept so that a tree set before createControl is shown when the control
	 * is built.
	 */
	private GlipsToken input;

	/**
	 * Creates a new GlipsContentOutlinePage instance
	 *
	 * @param documentProvider the document provider of the editor (the tree comes from setInput)
	 * @param glipsEditor the editor that shows the selected nodes
	 */
	public GlipsContentOutlinePage(IDocumentProvider documentProvider, GlipsEditor glipsEditor)
	{
		this.glipsEditor = glipsEditor;
	}

	@Override
	public void createControl(Composite parent)
	{
		super.createControl(parent);
		TreeViewer viewer = getTreeViewer();
		viewer.setContentProvider(new ITreeContentProvider()
		{
			@Override
			public Object[] getElements(Object root)
			{
				// The root's children form the top level, so the root token itself never appears
				// as a row.
				return getChildren(root);
			}

			@Override
			public Object[] getChildren(Object node)
			{
				return ((GlipsToken) node).getChildren().toArray();
			}

			@Override
			public Object getParent(Object node)
			{
				return ((GlipsToken) node).getParent();
			}

			@Override
			public boolean hasChildren(Object node)
			{
				return !((GlipsToken) node).getChildren().isEmpty();
			}
		});
		viewer.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object node)
			{
				GlipsToken token = (GlipsToken) node;
				String name = token.getName();
				// Labels depend on the token's type string: a variable x shows as x, an identifier
				// L as <<L>>, and an inOutParameter p as p : in out.
				switch (token.getStringType())
				{
				case "variable":
					return name;
				case "identifier":
					return "<<" + name + ">>";
				case "inParameter":
					return name + " : in";
				case "outParameter":
					return name + " : out";
				case "inOutParameter":
					return name + " : in out";
				default:
					// Any other type t with name n shows as "t n", or just "n" when t and n are
					// equal.
					return token.getStringType().equals(name) ? name
							: token.getStringType() + " " + name;
				}
			}
		});
		setInput(input);
	}

	/**
	 * Shows a new tree; before the control exists it is kept for createControl
	 *
	 * @param root the compilationUnit root
	 */
	public void setInput(GlipsToken root)
	{
		input = root;
		TreeViewer viewer = getTreeViewer();
		// A null root leaves the shown tree in place. A viewer that is not yet created or already
		// disposed only gets the root stored.
		if (root != null && viewer != null && !viewer.getControl().isDisposed())
		{
			viewer.setInput(root);
			// Every node is expanded after each update, so the whole tree is visible.
			viewer.expandAll();
		}
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{
		// super forwards the event to the page's own selection listeners.
		super.selectionChanged(event);
		Object node = ((IStructuredSelection) event.getSelection()).getFirstElement();
		// An empty selection gives null and leaves the editor as it is; only the first selected
		// node counts.
		if (node != null)
			glipsEditor.selectAndReveal(((GlipsToken) node).getOffset(),
					((GlipsToken) node).getLength());
	}
}
