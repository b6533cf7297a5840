/*
 * Reads a process's output as UTF-8 lines and hands each line to every registered listener: the
 * progress monitor first, then a log builder when a log file is given, then any listeners added
 * later. An optional modifier's prefix lines are fed to the listeners before the stream and its
 * suffix lines after it. run starts the listeners, reads until end of stream or cancel, waits for
 * an abort thread, terminates the listeners, and opens the result file unless canceled. Listeners
 * must be added before run, since each one is started only once, at its start.
 */
package fr.zallavel.glips.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public class GlipsActionManager
{
	private final boolean DEBUG = false;
	private ArrayList listeners;
	private InputStream input;
	private ErrorStreamReaderThread errorStreamReaderThread;
	private OutputStream output;
	private CumulativeProgressMonitor monitor;
	private String fileToOpen;
	private IGlipsProcessStreamModifier modifier;
	private static final String CharSet = "UTF-8";

	public GlipsActionManager(String actionLabel, InputStream stream, OutputStream output, InputStream errorStream,
			String fileToOpen, IFile logFile, IProgressMonitor progressMonitor)
	{
		modifier = null;
		listeners = new ArrayList();
		this.input = stream;
		this.output = output;
		this.fileToOpen = fileToOpen;
		monitor = new CumulativeProgressMonitor(progressMonitor);
		addListener(monitor);

		if (logFile != null)
		{
			LogBuilder logBuilder = new LogBuilder(actionLabel, logFile);
			addListener(logBuilder);
		}

		if (errorStream != null)
		{
			// The reader thread starts itself, so error output is buffered while run reads the
			// main stream.
			errorStreamReaderThread = new ErrorStreamReaderThread(errorStream);
		}
	}

	public void setModifier(IGlipsProcessStreamModifier modifier)
	{
		this.modifier = modifier;
	}

	public void addListener(IGlipsStreamListener listener)
	{
		listeners.add(listener);
	}

	public void addListeners(IGlipsStreamListener[] listeners)
	{
		if (listeners != null)
		{
			for (int i = 0; i < listeners.length; i++)
			{
				addListener(listeners[i]);
			}
		}
	}

	private void treatModifier(String[] tab)
	{
		if (tab != null)
		{
			for (int i = 0; i < tab.length; i++)
			{
				notifyAllListeners(tab[i]);
			}
		}
	}

	public void run()
	{
		AbortThread abortThread = new AbortThread(output, monitor);
		monitor.setTaskName("");
		monitor.subTask("");

		startAllListeners();

		if (modifier != null)
		{
			treatModifier(modifier.getPrefix());
		}

		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(input, CharSet));
			String line = in.readLine();
			monitor.beginTask(null, 100);

			while (line != null)
			{
				notifyAllListeners(line);

				// On cancel the loop stops without reading the rest of the stream.
				if (monitor.isCanceled())
				{
					line = null;
				} else
				{
					line = in.readLine();
				}
			}
		}
		catch (UnsupportedEncodingException ue)
		{
			ue.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (modifier != null)
		{
			treatModifier(modifier.getSuffix());
		}

		abortThread.askTerminate();

		// Polls every 100 ms so that listeners are terminated only after the abort thread has
		// finished.
		while (!abortThread.isTerminated())
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
		}

		terminateAllListeners();

		if (!monitor.isCanceled())
		{
			FileToOpen.openEditor(fileToOpen);
		}

	}

	private void startAllListeners()
	{
		IGlipsStreamListener listener;

		// The update clause calls start after each next(), so every listener is started in
		// registration order.
		for (Iterator it = listeners.iterator(); it.hasNext(); listener.start(monitor))
		{
			listener = (IGlipsStreamListener) it.next();
		}

	}

	private void notifyAllListeners(String line)
	{
		IGlipsStreamListener listener;

		for (Iterator it = listeners.iterator(); it.hasNext();)
		{
			listener = (IGlipsStreamListener) it.next();

			// A failing listener is reported but does not stop the other listeners or the read
			// loop.
			try
			{
				listener.takeIntoAccount(line);
			}
			catch (Exception ex)
			{
				System.out.println("error notifying " + line);
				ex.printStackTrace();
			}
		}

	}

	private void terminateAllListeners()
	{
		IGlipsStreamListener listener;

		for (Iterator it = listeners.iterator(); it.hasNext(); listener.terminate(monitor))
		{
			listener = (IGlipsStreamListener) it.next();
		}

	}

	private String readLine()
	{
		String result = null;
		try
		{
			StringBuffer line = new StringBuffer(256);
			boolean eol = false;
			int value = 0;

			while (!eol)
			{
				value = input.read();
				switch (value)
				{
					case -1:
						eol = true;
						if (line.length() != 0)
						{
							result = line.toString();
						}
						break;

					case 9: // '\t'
						line.append((char) value);
						break;

					case 10: // '\n'
					case 13: // '\r'
						if (line.length() != 0)
						{
							eol = true;
							result = line.toString();
						}
						break;

					default:
						if (value < 32)
						{
							line.append(' ');
						} else
						{
							line.append((char) value);
						}
						break;
				}
			}
		}
		catch (Exception e)
		{
			result = null;
			e.printStackTrace();
			return result;
		}
		return result;
	}

	public String getErrorString()
	{
		// Stays empty when no error stream was given; otherwise holds whatever the thread has read
		// so far.
		String returnValue = "";

		if (errorStreamReaderThread != null)
		{
			returnValue = errorStreamReaderThread.toString();
		}

		return returnValue;
	}
}
