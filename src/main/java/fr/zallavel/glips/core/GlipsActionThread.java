package fr.zallavel.glips.core;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.IWorkbenchPart;

/**
 * GLIPSActionThread monitors the output of a GQP action process. It logs the errors identified on the GLIPS's ACTION
 * data stream and opens an editor if the action has generated a file.
 */
public class GlipsActionThread extends Thread
{
	/**
	 * The GQP runner thread.
	 */
	private ActionProcess gqp;

	/**
	 * The errors counter.
	 */
	private int errorCount = 0;

	/**
	 * The workbench part.
	 */
	private IWorkbenchPart targetPart;

	/**
	 * the progress monitor.
	 */
	private CumulativeProgressMonitor monitor;

	/**
	 * The prefix of the lines that are taken into account for the log.
	 */
	private static final String logPrefix = "error=";

	/**
	 * Builds the log.
	 */
	private LogBuilder logBuilder;

	/**
	 * The file to open on the editor after the action.
	 */
	private String fileToOpen;

	/**
	 * The system dependent line separator String.
	 */
	private static String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * the GQPActionThread constructor.
	 * 
	 * @param gqp The GQP runner thread to run
	 * @param configuration The runner configuration
	 * @param title The name of the job to run
	 * @param monitor The progress monitor
	 */
	public GlipsActionThread(ActionProcess gqp, ILaunchConfiguration configuration, String title,
			IProgressMonitor monitor)
	{
		super(title);

		try
		{
			// Null when the configuration names no file to open.
			fileToOpen = configuration.getAttribute("org.eclipse.ui.externaltools.ATTR_FILE_TO_OPEN", (String) null);

			String logFileName = configuration.getAttribute("org.eclipse.ui.externaltools.ATTR_LOG_FILE", "");
			IFile logFile = logFileName.length() == 0 ? null
					: ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(logFileName));

			String command = configuration.getAttribute("org.eclipse.ui.externaltools.ATTR_COMMAND", "");
			logBuilder = new LogBuilder(command, logFile);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}

		this.gqp = gqp;
		this.monitor = new CumulativeProgressMonitor(monitor);
		// Started with the caller's monitor before the thread runs, so the log is ready for the
		// first line.
		logBuilder.start(monitor);
		// The thread starts itself, and the constructor returns while the output is being
		// processed.
		start();
	}

	/**
	 * Reads a line of a data stream.
	 * 
	 * @return the line
	 */
	private String readLine(InputStream stream)
	{
		// CR and LF both end a line and empty lines are skipped, so CRLF yields one line. Tabs are
		// kept and other control bytes become spaces. Returns null at end of stream or on error.
		String result = null;
		try
		{
			StringBuffer line = new StringBuffer(256);
			boolean eol = false;

			int value = 0;
			while (!eol)
			{
				value = stream.read();
				switch (value)
				{
					case -1:
					{
						eol = true;
						if (line.length() != 0)
							result = line.toString();
					}
						break;
					case 9: // tab character
					{
						line.append((char) value);
					}
						break;
					case 13: // carriage return
					case 10: // line feed
					{
						if (line.length() != 0)
						{
							eol = true;
							result = line.toString();
						}
					}
						break;
					default:
					{
						if (value < 32)
							line.append(' ');
						else
							line.append((char) value);
					}
				}
			}
		}

		catch (Exception e)
		{
			result = null;
		}

		return result;
	}

	/**
	 * Waits the end of the GQP runner's thread.
	 * 
	 * @param stream The stream that is verified as long as the end of the GQP runner's thread is not reached
	 */
	private void waitEnd(InputStream stream)
	{
		String line = readLine(stream);
		monitor.beginTask(null, 100);

		while (line != null)
		{
			line = line.trim();

			// Lines the monitor consumes as progress are not logged.
			if (!monitor.takeIntoAccount(line))
			{
				this.updateLog(line);
			}

			if (monitor.isCanceled())
			{
				line = null;
			}
			else
			{
				line = readLine(stream);
			}
		}

		// notifying two empty error lines to the log builder
		updateLog(logPrefix);
		updateLog(logPrefix);

	}

	/**
	 * Updates the LogBuilder with line that begin with the logPrefix.
	 * 
	 * @param line The line to take into account for the log
	 */
	private void updateLog(String line)
	{
		// Only lines that start exactly with "error=" reach the log. Lines are trimmed first, so
		// leading blanks do not block a match.
		if (line.startsWith(logPrefix))
		{
			logBuilder.takeIntoAccount(line);
		}
	}

	/**
	 * Executes the GQP runner's thread.
	 */
	public void run()
	{
		AbortThread abortThread = new AbortThread(gqp, monitor);
		monitor.setTaskName("");
		monitor.subTask("");

		InputStream stream = gqp.getMergedStream();

		// When already cancelled, the stream is not read, but the log is still terminated below.
		if (!monitor.isCanceled())
		{
			// waiting the end of the qgp's stream thread
			waitEnd(stream);
		}

		try
		{
			// Failures are only reported, so the abort thread is always stopped and awaited
			// afterwards.
			logBuilder.terminate(monitor);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		abortThread.askTerminate();

		while (!abortThread.isTerminated())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		// No editor opens when cancelled or when no file is configured.
		if (!monitor.isCanceled() && fileToOpen != null && fileToOpen.length() != 0)
		{
			// opening a file editor
			FileToOpen.openEditor(fileToOpen);
		}
	}
}
