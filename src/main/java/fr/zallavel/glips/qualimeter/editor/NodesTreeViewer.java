package fr.zallavel.glips.qualimeter.editor;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PatternFilter;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class is the Qualimeter rule's GUI tree viewer. It handles the
 * tree viewer and its content provider, label provider, keyboard inputs,
 * DnD, drop Target...
 *
 */
public class NodesTreeViewer {
	/**
	 * This field indicates if the method is called for debug
	 */
	private static final boolean DEBUG=false;

	/**
	 * a text widget to show the values of the selection file path
	 */
	private StyledText text;

	/**
	 * the tree viewer to show the nodes properties
	 */
	private CheckboxTreeViewer treeViewer;

	/**
	 * the document containing the nodes
	 */
	private RulesDocument document;

	/**
	 * the content provider of the tree viewer
	 */
	private NodesTreeContentProvider contentProvider;

	/**
	 * the label provider of the tree viewer
	 */
	private DecoratingLabelProvider labelProvider;

	/**
	 * the context menu of the tree viewer
	 */
	private NodesTreeContextMenu contextMenu;

	/**
	 * the listener about the elements selected
	 */
	private SelectionChangedListener selectionChangedListener;

	/**
	 * the attributes viewer
	 */
	private AttributesTableViewers attributesViewers;

	/**
	 * the check state listener of the tree viewer
	 */
	private NodesTreeViewerCheckStateListener nodesTreeViewerCheckStateListener;

	/**
	 * the listener of the tree viewer
	 */
	private NodesTreeViewerListener nodesTreeViewerListener;

	/**
	 * the constructor
	 *
	 * @param parent the parent which contains the tree viewer
	 * @param treeDocument      the document which represents the tree which will
	 *                          be viewed in the tree viewer
	 * @param attributesViewers the attributes viewer
	 * @param text the text widget where the file path must be displayed
	 */
	public NodesTreeViewer(final Composite parent,
						   final RulesDocument treeDocument, final AttributesTableViewers attributesViewers,
						   final StyledText text) {
		//the initialisation of the variables
		document=treeDocument;
		this.attributesViewers=attributesViewers;
		this.text=text;

		contentProvider=new NodesTreeContentProvider();
		labelProvider=new DecoratingLabelProvider(new NodesTreeLabelProvider(),
				PlatformUI.getWorkbench().getDecoratorManager()
						.getLabelDecorator());

		// Shows an element when one of its attribute values matches the filter words, or when any
		// descendant does. Children come from the content provider, so the search follows the same
		// children the tree shows.
		final PatternFilter filter = new PatternFilter() {
			@Override
			protected boolean isParentMatch(final Viewer viewer, final Object element) {
				if (isAttributesMatche(element)) {
					return true;
				}

				// Every element given to this filter must be a DOM Element, otherwise this cast
				// throws ClassCastException.
				if (((Element) element).hasChildNodes()) {
					Object[] children = contentProvider.getChildren(element);
					if (children != null && children.length > 0) {
						boolean parentMatch = false;
						for (int i = 0; i < children.length; i++) {
							// Stops at the first matching child, so a subtree is walked only until
							// a hit is found.
							parentMatch = isParentMatch(viewer, children[i]);

							// If a child matches the filter, we want to show the parent
							if (parentMatch) {
								return true;
							}
						}
					}
				}

				return false;
			}

			// Only attribute values are tested with PatternFilter.wordMatches; element names and
			// text content never make an element match.
			private boolean isAttributesMatche(final Object object) {
				if (!(object instanceof Element)) {
					return false;
				}
				Element element = (Element) object;

				NamedNodeMap attrs = element.getAttributes();
				if (attrs != null) {
					for (int i = 0; i < attrs.getLength(); i++) {
						Node item = attrs.item(i);
						if (item instanceof Attr) {
							if (wordMatches(((Attr) item).getValue())) {
								return true;
							}
						}
					}
				} else {
					return false;
				}

				return false;
			}
		};

		final FilteredCheckboxTreeViewer filteredCheckboxTree = new FilteredCheckboxTreeViewer(parent,
				SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL, filter);
		/*
		 * workaround for ctrl+v in the filter field
		 */
		filteredCheckboxTree.getFilterControl().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Runs on key release when Ctrl is held and the key code is 'v'. The whole filter
				// text is replaced by the clipboard text rather than inserted at the caret, and
				// clipboard content that is not text is ignored.
				if ((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode == 'v') {
					org.eclipse.swt.dnd.Clipboard cb = new org.eclipse.swt.dnd.Clipboard(Display.getDefault());
					Object text = cb.getContents(org.eclipse.swt.dnd.TextTransfer.getInstance());
					if (text instanceof String) {
						filteredCheckboxTree.getFilterControl().setText((String) text);
					}
					// The clipboard holds native resources, so a new one is created and disposed
					// on each paste.
					cb.dispose();
				}
			}
		});
		/*
		 * refresh des erreurs après filtre
		 */
		filteredCheckboxTree.getFilterControl().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A one-shot listener is added on every modification and removes itself when the
				// refresh job ends. The elements are re-checked only if the job finished with OK
				// status; a refresh that ends with any other status does not re-check.
				filteredCheckboxTree.getRefreshJob().addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(IJobChangeEvent event) {
						filteredCheckboxTree.getRefreshJob().removeJobChangeListener(this);
						if (Status.OK_STATUS.equals(event.getResult())) {
							document.checkElements(null);
						}
					}
				});
			}
		});

		TreeViewer viewer = filteredCheckboxTree.getViewer();
		// The check-state provider and check listener below need the filtered tree's viewer to be
		// a CheckboxTreeViewer, so this cast must hold.
		treeViewer=(CheckboxTreeViewer) viewer;
		document.setTreeViewer(treeViewer);

		//a drop target is created for Drag and Drop
		final Transfer[] transferTypes=new Transfer[]{TextTransfer.getInstance()};
		// Only plain text drops are accepted, as move, copy or default operations.
		final int operations=DND.DROP_MOVE|DND.DROP_COPY|DND.DROP_DEFAULT;
		final DropTarget dTarget=new DropTarget(treeViewer.getTree(),
				operations);
		dTarget.setTransfer(transferTypes);

		// Both providers must be set before setInput below, because setInput makes the viewer
		// query the content provider at once.
		treeViewer.setLabelProvider(labelProvider);
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setCheckStateProvider(new ICheckStateProvider() {
			/**
			 * Return whether the checkbox should have a gray check.
			 * <br>enabled if the element is enabled, its parent is not the root node
			 * and the parent is not checked or is itself grayed
			 * @return true if gray check should be enabled
			 */
			@Override
			public boolean isGrayed(final Object element) {
				// Because isGrayed recurses on the parent, one unchecked ancestor below the root
				// grays every enabled element under it. Direct children of the document element
				// are never grayed.
				if (element instanceof Element &&
						"true".equals(((Element) element).getAttribute("enabled"))
						&& ((Element) element).getParentNode() != null
						&&(!((Element) element).getParentNode().equals(document.getDocumentElement()))
						&&(!isChecked(((Element) element).getParentNode()) || isGrayed(((Element) element).getParentNode()))) {
					return true;
				}
				return false;
			}

			/**
			 * Return whether the checkbox should be checked.
			 * @return true if checked
			 */
			@Override
			public boolean isChecked(final Object element) {
				// Only the exact string "true" checks the box, so a missing or differently written
				// attribute shows as unchecked.
				if (element instanceof Element &&
						"true".equals(((Element) element).getAttribute("enabled"))) {
					return true;
				}
				return false;
			}
		});
		treeViewer.setInput(document);

		//the context menu
		contextMenu=new NodesTreeContextMenu(treeViewer, document);

		//the listener
		selectionChangedListener=new SelectionChangedListener();

		nodesTreeViewerCheckStateListener=new NodesTreeViewerCheckStateListener();

		nodesTreeViewerListener=new NodesTreeViewerListener();
	}

	/**
	 * A listener for selection changed events of the tree so that an element selected
	 * is indicated in another viewer of attributes (table viewer) and a text
	 * widget.
	 *
	 */
	private class SelectionChangedListener implements
			ISelectionChangedListener {
		/**
		 * The constructor
		 */
		public SelectionChangedListener() {
			//this listener is added to the tree view
			treeViewer.addPostSelectionChangedListener(this);
		}

		/**
		 * the listener method
		 */
		@Override
		public void selectionChanged(final SelectionChangedEvent event) {
			// The tree viewer's selections are structured, so this cast holds for every event it
			// sends.
			final IStructuredSelection selection=(IStructuredSelection) event.getSelection();

			//the selection contains one element
			if(selection.size() == 1) {
				Node selectedNode = (Node) selection.getFirstElement();

				//the attributes viewer
				attributesViewers.setInput(selectedNode);

				//the text in the file text widget
				String selectedNodeValue = null;
				if (selectedNode != null) {
					// The text widget shows the value of the first child only. An element whose
					// first child is text shows that text; if the first child is an element or
					// there is none, the value is null and the widget is cleared.
					selectedNode = selectedNode.getFirstChild();
				}
				if (selectedNode != null) {
					selectedNodeValue = selectedNode.getNodeValue();
				}
				if(selectedNodeValue != null) {
					if(text != null) {
						text.setText(selectedNodeValue);
					}
				} else {
					if (text != null) {
						text.setText("");
					}
				}
			} else {
				// With zero or several elements selected, the attribute table and the text are
				// emptied, but the document still receives the whole selection below.
				attributesViewers.setInput(null);

				if(text != null)
					text.setText("");
			}

			//the selected node changed
			document.elementsSelectedChanged(selection);
		}

		/**
		 * the listener is disposed
		 */
		public void dispose() {
			//the listener is removed
			treeViewer.removePostSelectionChangedListener(this);
		}
	}

	/**
	 * Keeps the "enabled" attribute in step with the checkboxes and asks the document to re-check
	 * elements when related elements change.
	 */
	private class NodesTreeViewerCheckStateListener implements ICheckStateListener {
		public NodesTreeViewerCheckStateListener() {
			//this listener is added to the tree view
			treeViewer.addCheckStateListener(this);
		}
		/**
		 * handle the enable node change
		 * <br>- disable the other elements of the group if the element is enabled
		 *
		 */
		@Override
		public void checkStateChanged(CheckStateChangedEvent event) {
			boolean needCheckElement = false;
			if(event.getElement() instanceof Element) {
				Element element = (Element) event.getElement();
				boolean oldEnabledAttribute = true;
				boolean newEnabledAttribute = event.getChecked();
				String newEnabledAttributeString = "true";
				if(!newEnabledAttribute) {
					newEnabledAttributeString = "false";
				}
				// Here only the exact value "false" means disabled, so a missing attribute counts
				// as enabled, while the check-state provider shows it unchecked.
				if(element.getAttribute("enabled").equals(new String("false"))) {
					oldEnabledAttribute = false;
				}
				// An element with a non-empty enabledIds cannot be toggled from its checkbox. The
				// new state is forced back to the old one, so no attribute changes, but a re-check
				// is still requested.
				if(element.getAttribute("enabledIds").length() != 0){
					newEnabledAttribute = oldEnabledAttribute;
					needCheckElement = true;
				}

				// Acts only on a real change. The attribute is written first; enabling then
				// disables the rest of the group, and both that and a linked enable request a
				// re-check.
				if(((oldEnabledAttribute ^ newEnabledAttribute) == true)) {
					document.changeAttribute(element,
						"enabled", newEnabledAttributeString);
					if(newEnabledAttribute) {
						document.disableAllElementsInGroup(element);
						needCheckElement = true;
					}
					if(document.enableLinkedElement(element)) {
						needCheckElement = true;
					}
				}

			}
			// Runs at most once per event, however many branches asked for it.
			if (needCheckElement) {
				document.checkElements(null);
			}
		}

		/**
		 * the listener is disposed
		 */
		public void dispose() {
			//the listener is removed
			treeViewer.removeCheckStateListener(this);
		}
	}

	/**
	 *
	 * a listener of the tree viewer
	 *
	 */
	private class NodesTreeViewerListener implements ITreeViewerListener {
		/**
		 * the constructor
		 */
		public NodesTreeViewerListener() {
			treeViewer.addTreeListener(this);
		}

		/**
		 * Collapsing needs no re-check; only expansion checks the expanded element.
		 */
		@Override
		public void treeCollapsed(final TreeExpansionEvent event) {}

		/**
		 * the method executed when an element of the tree is expanded
		 */
		@Override
		public void treeExpanded(final TreeExpansionEvent event) {
			//if it's necessary, the view is refreshed
			document.checkElements(event.getElement());
		}
	}

	/**
	 * destroys this class
	 */
	public void dispose() {
		//the selection changed listener should be removed before the current object
		selectionChangedListener.dispose();

		nodesTreeViewerCheckStateListener.dispose();

		//the context menu
		contextMenu.dispose();
	}

	/**
	 * the method used to refresh the tree viewer and its label decorators
	 */
	public void refresh() {
		//the work which is performed in a ui thread
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Queued with asyncExec, so when refresh is called on the UI thread the tree
				// refresh below runs first and the decorator update follows. The id must match the
				// declared decorator id.
				PlatformUI.getWorkbench().getDecoratorManager().update("fr.zallavel.glips.qualimeter.editor.decorator.errors");
			}
		});

		//the tree viewer is refreshed
		treeViewer.refresh();
	}
}
