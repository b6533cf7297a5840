package fr.zallavel.glips.apis.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class LogReader {
	
	private BufferedReader inputReader=null;
	
	private Vector<IStreamListener> listeners=new Vector<IStreamListener>();

	public LogReader(InputStream logInputStream) {
		// No charset is given, so the platform default charset decodes the bytes.
		inputReader = new BufferedReader(
				new InputStreamReader(logInputStream));		
	}

	public void addListeners(IStreamListener listener) {
		listeners.add(listener);
	}

	/**
	 * Splits the line at tabs into key=value attributes
	 */
	private Map<String, String> getAttributes(String buffer) {
		Map<String, String> attributesMap = new HashMap<String, String>();
		// Fields without '=' are dropped. Only the first '=' splits, so "msg=a=b" gives key "msg"
		// and value "a=b". For a repeated key, the last field wins.
		String[] attributes = buffer.split("\t");
		for (int index = 0; index < attributes.length; index++) {
			int equalIndex = attributes[index].indexOf('=');
			if (equalIndex != -1) {
				String key = attributes[index].substring(0, equalIndex);
				String value = attributes[index].substring(equalIndex + 1);

				attributesMap.put(key, value);
			}
		}
		return attributesMap;
	}

	/**
	 * Reads the content of the log file line by line and forwards every line
	 * to the listeners
	 * 
	 * @throws IOException
	 */
	public void readStream() throws IOException {
		String buffer = inputReader.readLine();
		while (buffer != null) {

			buffer.split("\t");
			dispatch(buffer);
			buffer = inputReader.readLine();
			System.out.println(buffer);
		}
		// Listeners are told only after a normal end of stream. An IOException from readLine skips
		// this.
		performFinish();
	}

	/**
	 * Notify the event listeners with the finish event
	 */
	private void performFinish() {
		for (int index=0; index<listeners.size();index++) {
			listeners.get(index).performFinish();
		}		
	}

	/**
	 * Notify the event listeners with this line feed
	 * @param buffer
	 */
	private void dispatch(String buffer) {
		Map<String, String> attributes = getAttributes(buffer);		
		for (int index=0; index<listeners.size();index++) {
			// Every listener gets the same map instance, and the value notify returns is ignored.
			listeners.get(index).notify(buffer,attributes);
		}
	}


}
