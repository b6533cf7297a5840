package fr.zallavel.glips.qualimeter.editor;

import org.eclipse.core.runtime.Status;

  /**
<p>
   This class is used to store the logged messages in the log of the Eclipse plugin.
   </p>
 */
public final class PluginLog
{
	/**
	 * the method used to log an information
	 * @param message the message to log
	 */
	public static void logInfo(final String message)
	{
		// Every method needs EditorPlugin.getDefault() to be non-null, that is, the plugin must be
		// active; all entries carry the same plugin id.
		EditorPlugin.getDefault().getLog().log(new Status(Status.INFO,
				"fr.zallavel.glips.qualimeter.editor", message));
	}
	
	/**
	 * the method used to log a warning
	 * @param message the message to log
	 */
	public static void logWarning(final String message)
	{
		EditorPlugin.getDefault().getLog().log(new Status(Status.WARNING,
				"fr.zallavel.glips.qualimeter.editor", message));
	}
	
	/**
	 * the method used to log an error
	 * @param message the message to log
	 */
	public static void logError(final String message)
	{
		EditorPlugin.getDefault().getLog().log(new Status(Status.ERROR,
				"fr.zallavel.glips.qualimeter.editor", message));
	}
	
	/**
	 * the method used to log an error due to an exception
	 * @param message the message to log
	 * @param exception the exception which causes this error
	 */
	public static void logError(final String message,final Exception exception)
	{
		EditorPlugin.getDefault().getLog().log(new Status(Status.ERROR,
				"fr.zallavel.glips.qualimeter.editor", message,exception));
	}
	
	/**
	 * the method used when a message 
	 * has to be logged in debugging mode
	 * @param message the message to log
	 */
	public static void logDebug(final String message)
	{
		// Outside debugging mode the message is dropped; otherwise it is logged at INFO level with
		// a "DEBUG > " prefix.
		if(EditorPlugin.getDefault().isDebugging())
		{
			EditorPlugin.getDefault().getLog().log(new Status(Status.INFO,
					"fr.zallavel.glips.qualimeter.editor", "DEBUG > "+message));
		}
	}
}
