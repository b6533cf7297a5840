/*
 * Adapts the plugin's own progress interface to an Eclipse IProgressMonitor, so the request code
 * needs no Eclipse types. Each call is forwarded unchanged, or dropped when no Eclipse monitor was
 * given.
 */
package fr.zallavel.glips.apis.eclipse;

import fr.zallavel.glips.apis.IProgressMonitor;

/**
 * Forwards the progress of the server requests to an Eclipse progress monitor, which may be
 * null.
 */
public class ProgressMonitor implements IProgressMonitor {
	/**
	 * the Eclipse progress monitor (may be null)
	 */
	private final org.eclipse.core.runtime.IProgressMonitor monitor;

	/**
	 * @param monitor the Eclipse progress monitor, or null
	 */
	public ProgressMonitor(org.eclipse.core.runtime.IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * @see fr.zallavel.glips.apis.IProgressMonitor#beginTask(java.lang.String, int)
	 */
	@Override
	public void beginTask(String name, int totalWork) {
		// A null monitor makes every call a no-op, as in NullProgressMonitor.
		if (monitor != null) {
			monitor.beginTask(name, totalWork);
		}
	}

	/**
	 * @see fr.zallavel.glips.apis.IProgressMonitor#subTask(java.lang.String)
	 */
	@Override
	public void subTask(String name) {
		if (monitor != null) {
			monitor.subTask(name);
		}
	}
}
