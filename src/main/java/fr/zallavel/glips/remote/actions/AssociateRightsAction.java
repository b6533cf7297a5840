/*
 * Lets the user pick one of the actions supported for the selected program's type and then grant a
 * right key to that action's tool. The workbench first calls selectionChanged to store the
 * selection, then run. run builds a PLCProgram from the first selected element and fills actions
 * by the program's type. It then opens a blocking ListDialog that uses this same object as content
 * and label provider. After OK with one chosen action, run collects the keys available for the
 * action's tool and associates the key the user picks with the program.
 */
package fr.zallavel.glips.remote.actions;

import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.core.IasSupportedFeatures;
import fr.zallavel.glips.pac.Message;
import fr.zallavel.glips.remote.AssociateRights;
import fr.zallavel.glips.remote.EclipseGlipsAuthenticator;
import fr.zallavel.glips.remote.RemotePlugin;

import java.util.Vector;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.ListDialog;

public class AssociateRightsAction implements IObjectActionDelegate,
IStructuredContentProvider, ILabelProvider {

	/**
	 * the structured selection
	 */
	IStructuredSelection selection;

	/**
	 * the target part
	 */
	IWorkbenchPart targetPart;

	/**
	 * the action related to this delegate
	 */
	IAction action;
	/**
	 * Title of the message shown by handleException when run fails.
	 */
	private static final String CAPTION = "error";
	private IasSupportedFeatures structure = 
		IasSupportedFeatures.getInstance();
	private Vector<IasSupportedFeatures.Tool> tools;
	/**
	 * Rebuilt on each run before the dialog opens, because getElements reads it while the dialog
	 * builds its list.
	 */
	private Vector<IasSupportedFeatures.Action> actions;

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.action = action;
		this.targetPart = targetPart;
	}

	/**
	 * Throws ClassCastException if the first element is not an IResource, and NullPointerException
	 * if no selection was stored; run's catch turns both into a logged error.
	 */
	private IResource getSelectedFile() {
		return (IResource) selection.getFirstElement();
	}

	public void run(IAction action) {
		try {
			PLCProgram program = new PLCProgram(getSelectedFile(),
					new EclipseGlipsAuthenticator(), null);
			// Tools and actions are both looked up by the same program type string.
			tools = structure.getSupportedToolsByType(program.getType());
			actions = structure.getSupportedActionsByType(program.getType());
			ListDialog dialog = new ListDialog(new Shell());
			dialog.setAddCancelButton(true);
			dialog.setContentProvider(this);
			dialog.setLabelProvider(this);
			// The input object is only a placeholder, since getElements ignores it and returns
			// actions.
			dialog.setInput(this);
			dialog.setBlockOnOpen(true);
			dialog.setMessage("message");
			dialog.setTitle("message");
			dialog.open();
			int n = dialog.getReturnCode();
			// A return code of 0 is the JFace OK code; Cancel or closing the dialog gives a
			// nonzero code and skips the association.
			if (n == 0) { //the Ok button was pressed
				Object[] selection = dialog.getResult();
				if (selection.length == 1) {
					String toolName = structure.getToolFromAction(
							(IasSupportedFeatures.Action) selection[0]).getName();
					AssociateRights associate = new AssociateRights(
							((IasSupportedFeatures.Action) selection[0]).getExec());
					associate.getAvailableKeys(program, toolName);
					// With zero available keys nothing is associated and no message is shown.
					if(associate.getAvailableKeysCount() != 0) {
						String rightkey = associate.selectRightKey();
						// A null key skips the association.
						if (rightkey != null) {
							program.associate(
									program.getKey(), toolName, rightkey);
						}
					}
				}
			}
		} catch (Exception e) {
			// Every checked or runtime exception from the whole run, including bad casts, ends
			// here.
			handleException(e);
		}
	}

	/**
	 * Logs the exception at ERROR severity under the plugin id, then shows e.toString() to the
	 * user with an error icon.
	 */
	private void handleException(Exception e) {
		RemotePlugin.getDefault().getLog().
		log(new Status(IStatus.ERROR, "fr.zallavel.glips.remote", IStatus.OK, "", e));
		new Message(CAPTION, e.toString(), SWT.ICON_ERROR);
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		this.action = action;
		this.selection = (IStructuredSelection)selection;
	}

	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.IContentProvider#dispose()
	public void dispose() {
	}

	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
	public void addListener(ILabelProviderListener listener) {
	}

	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
	public void removeListener(ILabelProviderListener listener) {
	}

	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	public Image getImage(Object element) {
		return null;
	}


	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	public String getText(Object element) {
		// A Tool is labelled by its name and an Action by its function; any other element gets a
		// null label.
		String text = null;
		if (element instanceof IasSupportedFeatures.Tool) {
			text = ((IasSupportedFeatures.Tool) element).getName();
		}
		if (element instanceof IasSupportedFeatures.Action) {
			text = ((IasSupportedFeatures.Action) element).getFunction();
		}
		return text;
	}

	// (non-Javadoc)
	// @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	public Object[] getElements(Object inputElement) {
		return actions.toArray();
	}
}
