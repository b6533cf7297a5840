package fr.zallavel.glips.qualimeter.result.editor;

import org.eclipse.core.runtime.Status;

/**
 * The class to use to send informations to the plugin log
 * 
 * 
 */
public final class PluginLog {

	/**
	 * Logs an information
	 * @param text the text to log to the plugin log
	 */
	public static void logInfo(String text) {

		// Every entry uses the plugin id as its source. EditorPlugin.getDefault() must be
		// non-null, which means the plugin must be activated before logging.
		EditorPlugin.getDefault().getLog().log(new Status(Status.INFO, "fr.zallavel.glips.qualimeter.result.editor", text));
	}

	/**
	 * Logs a warning
	 * @param text the text to log to the plugin log
	 */
	public static void logWarning(String text) {

		EditorPlugin.getDefault().getLog().log(new Status(Status.WARNING, "fr.zallavel.glips.qualimeter.result.editor", text));
	}

	/**
	 * Logs an error
	 * @param text the text to log to the plugin log
	 */
	public static void logError(String text) {

		EditorPlugin.getDefault().getLog().log(new Status(Status.ERROR, "fr.zallavel.glips.qualimeter.result.editor", text));
	}

	/**
	 * Logs an error with its exception
	 * @param text the text to log to the plugin log
	 * @param exception the exception to log
	 */
	public static void logError(String text, Exception exception) {

		// The exception is attached to the status so its stack trace appears in the log entry.
		EditorPlugin.getDefault().getLog().log(new Status(Status.ERROR, "fr.zallavel.glips.qualimeter.result.editor", text, exception));
	}

	/**
	 * Logs a debug message when the plugin is in debug mode
	 * @param text the text to log to the plugin log
	 */
	public static void logDebug(String text) {

		// Debug messages are written only while the plugin is debugging. They are logged at INFO
		// severity and marked with a "DEBUG > " prefix.
		if (EditorPlugin.getDefault().isDebugging()) {

			EditorPlugin.getDefault().getLog().log(new Status(Status.INFO, "fr.zallavel.glips.qualimeter.result.editor", "DEBUG > " + text));
		}
	}
}
