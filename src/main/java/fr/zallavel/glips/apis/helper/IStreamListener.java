package fr.zallavel.glips.apis.helper;

import java.util.Map;

/**
 * Receives every line of a LogReader stream, then one end-of-stream call.
 */
public interface IStreamListener {
	/**
	 * This function gets called when a new line is ready
	 * @param line
	 * @param tokens 
	 */
	public boolean notify(String line,Map<String,String> tokens);

	/**
	 * This function gets called when the stream has been read completely
	 */
	public void performFinish();


}
