package fr.zallavel.glips.remote.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Implementations are registered under the "class" attribute of the deferredActions extension
 * point. DeferredActionJob creates each one, calls setActivePart and selectionChanged, and then
 * runs the first for which both checks pass.
 */
public interface IDeferredAction extends IObjectActionDelegate {
	/**
	 * Checks whether this action can be run deferred on the given files.
	 *
	 * @param usedFilesSelection
	 * @return true if the action can be run deferred, false otherwise
	 */
	public boolean isDeferredRunEnabled(IStructuredSelection usedFilesSelection);
	
	/**
	 * Checks if the given binary name is the one handled by this action.
	 * 
	 * @param binaryName
	 * @return true if the names match
	 */
	public boolean isBinaryName(String binaryName);
	
	/**
	 * Runs the action in deferred mode.
	 * 
	 * @param action
	 * @param targetPart
	 * @param checkerLogFilename 
	 * @param selection 
	 */
	public void runDeferred(IAction action, IWorkbenchPart targetPart, String checkerLogFilename, ISelection selection);
}
