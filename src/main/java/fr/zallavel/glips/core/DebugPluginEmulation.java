package fr.zallavel.glips.core;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * emulation of the org.eclipse.debug.core plugin
 *
 */
public class DebugPluginEmulation implements IProcess {

    /**
     * Class responsible to read data
     */
    private class InputStreamThread extends Thread {
        /**
         * the stream where to read data
         */
        private InputStream stream;

        /**
         * Constructor
         * 
         * @param stream the stream where to read data
         */
        InputStreamThread(InputStream stream) {
            super("DebugPluginProcessEmulation InputStream Thread");
            this.stream = stream;
            // The thread starts as soon as it is constructed.
            start();
        }
        
        @Override
        public void run() {
            int c = 1;
            
            // Reads until end of stream or an IOException and discards the data. Draining keeps
            // the child process from blocking on a full pipe.
            while((c >= 0)&&(c <= 255)) {
                try {
                	c = stream.read();
                } 
                catch (IOException e) {
                	c = -1;
                }
            }
        }
    }
    
    /**
     * the input stream pump
     */
    private InputStreamThread inputStreamThread = null;
            
    /**
     * the error stream pump
     */
    private InputStreamThread errorStreamThread = null;
    
	/**
	 * Constructor
	 * 
	 * @param process the Process to wrap
	 */
	DebugPluginEmulation(Process process) {
		// Both streams get their own thread, so output on either one cannot stall the other.
		inputStreamThread=new InputStreamThread(process.getInputStream());
		errorStreamThread=new InputStreamThread(process.getErrorStream());
	}

	/**
	 * Creates a new emulated IProcess wrapping the given Process
	 * 
	 * @param launch the launcher
	 * @param process the process to wrap
	 * @param cmd the command
	 * @return a new IProcess
	 */
	@SuppressWarnings("unchecked")
	public static IProcess newProcess(ILaunch launch, Process process, String cmd) {
		// The launch and the command are not used, and the returned process is not attached to any
		// launch.
		return new DebugPluginEmulation(process);
	}
	
	//----------------------------------------------
	//methods inherited from IProcess 
	//----------------------------------------------

	public String getLabel() {
		return null;
	}

	public ILaunch getLaunch() {
		return null;
	}

	public IStreamsProxy getStreamsProxy() {
		return null;
	}

	public void setAttribute(String key, String value) {
	}

	public String getAttribute(String key) {
		return null;
	}

	public int getExitValue() throws DebugException {
		// Always 0, whatever the wrapped process returned.
		return 0;
	}

    @SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter) {
		return null;
	}

    //----------------------------------------------
    //methods inherited from ITerminate 
    //----------------------------------------------
    
    public boolean canTerminate() {
		return false;
	}

    public boolean isTerminated() {
		// Always false, even after the wrapped process has ended.
		return false;
	}

    public void terminate() throws DebugException {
	}
}
