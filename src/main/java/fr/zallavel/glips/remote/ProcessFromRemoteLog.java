/*
 * Presents a stream of log content, opened from a workspace file or given directly, as a
 * java.lang.Process so that code which consumes process output can read it. Reading the input
 * stream yields the log bytes. The error stream never yields data; its read blocks until the
 * process is destroyed and then reports end of stream. Writing the byte 'q' to the output stream
 * calls destroy, which sets the terminated flag and wakes every thread waiting on this object's
 * monitor in waitFor. The exit value is always 0.
 */
package fr.zallavel.glips.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Represents a process from remote log
 *
 */
public class ProcessFromRemoteLog extends Process {

	/**
	 * Handed out as-is by getInputStream; this class never reads or closes it.
	 */
	private InputStream inputStream;
	private OutputStream outputStream = new AbortStream();
	private InputStream errorStream = new ErrorStream();
	private boolean terminated = false;
	private IProgressMonitor monitor;
	
	/**
	 * Stands in for process stdin: every byte except 'q' is discarded.
	 */
	private class AbortStream extends OutputStream {

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(int)
		 */
		public void write(int b) throws IOException {
			if(b == 'q') {
				destroy();

			}
		}
		
		
	}
	
	/**
	 * Stands in for stderr: it has no content, so its only job is to block a reader until destroy.
	 */
	private class ErrorStream extends InputStream {

		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		public int read() {
			// Re-checks after each return from waitFor, because wait can return without destroy
			// having run and an interrupt is swallowed here; only the terminated flag ends the
			// loop.
			while(!isTerminated()) {
				try {
					waitFor();
				} catch (InterruptedException e) {	
				}
			}
			return -1;
		}
		
	}
	
	/**
	 * getContents opens the file stream now, so a CoreException surfaces from the constructor
	 * rather than on the first read.
	 */
	public ProcessFromRemoteLog(IFile stream, IProgressMonitor monitor) throws CoreException {
		this.monitor = monitor;
		this.inputStream = stream.getContents();
	}
	
	public ProcessFromRemoteLog(InputStream stream, IProgressMonitor monitor) throws CoreException {
		this.monitor = monitor;
		this.inputStream = stream;
	}

	/* (non-Javadoc)
	 * @see java.lang.Process#getOutputStream()
	 */
	public OutputStream getOutputStream() {
		return outputStream;
	}

	/* (non-Javadoc)
	 * @see java.lang.Process#getInputStream()
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/* (non-Javadoc)
	 * @see java.lang.Process#getErrorStream()
	 */
	public InputStream getErrorStream() {
		return errorStream;
	}

	/* (non-Javadoc)
	 * @see java.lang.Process#waitFor()
	 */
	public synchronized int waitFor() throws InterruptedException {
		// A single check, so one wake-up returns even without termination; callers needing a real
		// end must loop as ErrorStream does. wait releases the monitor so the synchronized destroy
		// can enter.
		if(!isTerminated()) {
			wait();
		}
		return exitValue();
	}

	/* (non-Javadoc)
	 * @see java.lang.Process#exitValue()
	 */
	public int exitValue() {
		// Fixed at 0 whether the process ended through 'q' or through a direct destroy call.
		return 0;
	}

	/* (non-Javadoc)
	 * @see java.lang.Process#destroy()
	 */
	public synchronized void destroy() {
		// The flag is set before notifyAll so that every woken waiter sees termination when it
		// re-checks.
		setTerminated(true);
		try {
			// notifyAll requires holding the monitor, which the synchronized modifier guarantees
			// here.
			notifyAll();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isTerminated() {
		return terminated;
	}

	private void setTerminated(boolean terminated) {
		this.terminated = terminated;
	}

}
