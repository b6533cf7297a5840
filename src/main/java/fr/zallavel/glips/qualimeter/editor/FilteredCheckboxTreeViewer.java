/*
 * Replaces the tree viewer that FilteredTree builds with a CheckboxTreeViewer and keeps the filter
 * refresh job, so callers can reach that job, e.g. to join it after setting the filter text.
 * FilteredTree calls both overrides from inside its own constructor.
 */
package fr.zallavel.glips.qualimeter.editor;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * A filtered tree whose viewer is a {@link CheckboxTreeViewer}, and which gives access to the job
 * that refreshes the tree when the filter text changes.
 */
public class FilteredCheckboxTreeViewer extends FilteredTree {

	/**
	 * the refresh job; set while the super constructor runs, so it has no initialiser
	 */
	private WorkbenchJob refreshJob;

	/**
	 * Constructor
	 * 
	 * @param parent the parent composite
	 * @param treeStyle the style of the tree
	 * @param filter the filter of the tree
	 */
	public FilteredCheckboxTreeViewer(Composite parent, int treeStyle, PatternFilter filter) {
		// This call builds all the controls and runs doCreateTreeViewer and doCreateRefreshJob
		// before the constructor returns.
		super(parent, treeStyle, filter, true, true);
	}

	/**
	 * Creates the viewer as a CheckboxTreeViewer
	 */
	@Override
	protected TreeViewer doCreateTreeViewer(Composite parent, int style) {
		// Callers can cast getViewer() to CheckboxTreeViewer because this is the only viewer
		// created.
		return new CheckboxTreeViewer(parent, style);
	}

	/**
	 * Keeps the refresh job the tree creates
	 */
	@Override
	protected WorkbenchJob doCreateRefreshJob() {
		// Returns the same job the superclass would make, so filtering works as in a plain
		// FilteredTree.
		refreshJob = super.doCreateRefreshJob();
		return refreshJob;
	}

	/**
	 * @return the job refreshing the tree after a filter change
	 */
	public Job getRefreshJob() {
		return refreshJob;
	}
}
