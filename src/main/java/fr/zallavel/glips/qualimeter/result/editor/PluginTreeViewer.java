package fr.zallavel.glips.qualimeter.result.editor;

import fr.zallavel.glips.qualimeter.result.editor.utils.PluginConstants;

import org.apache.commons.lang.WordUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.w3c.dom.Element;

/**
 * The class managing the display of the plugin tree viewer
 * 
 *
 */
public class PluginTreeViewer {

	//the tree viewer
	private TreeViewer treeViewer = null;

	//the label provider
	private DecoratingLabelProvider labelProvider;

	//the content provider
	private PluginContentProvider contentProvider;

	//the plugin part in which this viewer is displayed
	private PluginEditorPart part;
	
	//the context menu for the tree viewer
	private PluginTreeViewerContextMenu contextMenu;

	/**
	 * constructor of the class 
	 * 
	 * @param parent the parent composite
	 * @param pluginPart the plugin part in which this viewer is displayed
	 */
	public PluginTreeViewer(Composite parent, final PluginEditorPart pluginPart) {

		//setting the part
		this.part = pluginPart;

		//creation of the part contents if it was not done
		if (treeViewer == null) {

			//creation of the composite
			Composite toolbarComposite = new Composite(parent, SWT.NONE);
			GridLayoutFactory.fillDefaults().applyTo(toolbarComposite);

			//creation of the tool bar
			ToolBar toolbar = new ToolBar(toolbarComposite, SWT.FLAT);

			//enabling the actions in the tool bar
			toolbar.pack();

			//creation of the tree viewer
			//gets the content provider and the label provider
			contentProvider = new PluginContentProvider(pluginPart);
			// The decorator adds count overlays and counters on top of the base provider's icon
			// and text.
			labelProvider = new DecoratingLabelProvider(new PluginLabelProvider(), new PluginLabelDecorator());

			//creation of the tree viewer
			treeViewer = new TreeViewer(toolbarComposite, SWT.MULTI);

			//setting the label and content providers
			treeViewer.setLabelProvider(labelProvider);
			treeViewer.setContentProvider(contentProvider);

			//setting the layout of the tree
			GridDataFactory.fillDefaults().grab(true, true).applyTo(treeViewer.getControl());

			//setting the selection changed listener
			treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

				public void selectionChanged(SelectionChangedEvent event) {

					//gets the selection
					ISelection selection = event.getSelection();
					Element node = null;
					//if at least one element is selected
					if (((selection instanceof IStructuredSelection)) && (((IStructuredSelection) selection).size() > 0)) {

						if (((IStructuredSelection) selection).size() == 1) {
							// Tree elements are assumed to be DOM Elements supplied by the content
							// provider.
							node = (Element) ((IStructuredSelection) selection).getFirstElement();
							
							//Filters the 'tooltip' information display to error, critical, info and warning elements
							if ("error".equals(node.getNodeName()) || "critical".equals(node.getNodeName()) 
								|| PluginConstants.INFO.equals(node.getNodeName()) || PluginConstants.WARNING.equals(node.getNodeName())) {
								//If it is a watched variable
								if ((node.getAttribute("id").startsWith("s")) && (node.hasAttribute("idref"))
										 && (!"".equals(node.getAttribute("idref")))) {
									//We search for the correlated error 
									node = DocumentParserUtils.getElementById(node.getOwnerDocument(), node.getAttribute("idref"));
								}
								String toolTipMessage = "";
								if ((node.hasAttribute("variable")) && (!"".equals(node.getAttribute("variable")))) {
									// Long values are wrapped at 100 characters so the tooltip
									// stays narrow.
									toolTipMessage += "Variable = "+WordUtils.wrap(node.getAttribute("variable"), 100)+"\n";
								}
								if ((node.hasAttribute("location")) && (!"".equals(node.getAttribute("location")))) {
									toolTipMessage += "Location = "+WordUtils.wrap(node.getAttribute("location"), 100)+"\n";
								}
								if ((node.hasAttribute("str")) && (!"".equals(node.getAttribute("str")))) {
									toolTipMessage += "Str = "+WordUtils.wrap(node.getAttribute("str"), 100)+"\n";
								}
								if ((node.hasAttribute("address")) && (!"".equals(node.getAttribute("address")))) {
									toolTipMessage += "Address = "+WordUtils.wrap(node.getAttribute("address"), 100)+"\n";
								}
								if ((node.hasAttribute("fullname")) && (!"".equals(node.getAttribute("fullname")))) {
									toolTipMessage += "Fullname = "+WordUtils.wrap(node.getAttribute("fullname"), 100)+"\n";
								}
								if ((node.hasAttribute("function")) && (!"".equals(node.getAttribute("function")))) {
									toolTipMessage += "Function = "+WordUtils.wrap(node.getAttribute("function"), 100)+"\n";
								}
								// The tooltip is replaced only when there is something to show.
								// Otherwise the previous tooltip stays on the tree.
								if (!toolTipMessage.equals("")) {
									treeViewer.getTree().setToolTipText(toolTipMessage);
								}
							}
						}

						//adds the total of selected elements in the tree in 
						//the status line
						IEditorActionBarContributor contribution = (pluginPart.getEditorSite().getActionBarContributor());

						// The selection count goes to the status line only when the site's
						// contributor is an EditorActionBarContributor.
						if (contribution instanceof EditorActionBarContributor) {

							((EditorActionBarContributor) contribution).getActionBars().getStatusLineManager().setMessage(
									Messages.getString("PluginTreeViewer.SelectedElements") + ((IStructuredSelection) selection).size());
						}
					}
				}
			});
		}

		reload();
		
		//Creates the tree viewer context menu
		contextMenu = new PluginTreeViewerContextMenu(pluginPart, treeViewer);
	}

	/**
	 * Reload the tree viewer
	 */
	public void reload() {

		// setInput with the workspace makes the viewer rebuild its whole content from the content
		// provider.
		treeViewer.refresh();
		treeViewer.setInput(EditorPlugin.getWorkspace());
	}

	/**
	 * Refresh the tree viewer
	 */
	public void refresh() {

		treeViewer.refresh();
	}

	/**
	 * Disposes the viewer
	 */
	public void dispose() {
		// The context menu and label provider are released first. The tree control itself is
		// disposed with its parent composite. After this, reload() and refresh() would fail on the
		// null viewer.
		contextMenu.dispose();
		labelProvider.dispose();
		labelProvider.setLabelDecorator(null);
		contextMenu = null;
		
		labelProvider = null;
		contentProvider = null;

		treeViewer = null;

		part = null;
		
	}
}
