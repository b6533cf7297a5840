package fr.zallavel.glips.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Implementation of a Process using 2 InputStreamToMerge
 *
 */
public class ActionProcess extends Process {

    /**
     * Hands out the bytes of both sources in the order they were buffered. Bytes only arrive while
     * other threads keep reading the two InputStreamToMerge instances.
     */
    private class MergedInputStream extends InputStream {

        private ArrayList inputStreamList=new ArrayList();

        MergedInputStream(InputStreamToMerge inputStream, InputStreamToMerge errorStream) {
            if(inputStream!=null) {
                inputStreamList.add(inputStream);
            }

            if(errorStream!=null) {
                inputStreamList.add(errorStream);
            }
        }

        private boolean isEndOfStreamReached() {
            boolean returnValue=true;

            // Counts as end of stream only when every source has reached its end. An empty list
            // counts as ended straight away.
            for(int i=inputStreamList.size();i!=0;) {
                i--;
                if(!((InputStreamToMerge)inputStreamList.get(i)).isEndOfStreamReached()) {
                    returnValue=false;
                    i=0;
                }
            }

            return returnValue;
        }

        private int remove() throws InterruptedException {
            int returnValue=-1;
            synchronized (synchro) {
                // The condition is checked again after each wake-up, because a notify can come
                // from either producer.
                while((buffer.size()==0)&&(!isEndOfStreamReached())) {
                    readerWaiting=true;
                    synchro.wait();
                }
                if(buffer.size()!=0) {
                    returnValue=((Integer) buffer.remove(0)).intValue();
                    // A writer blocked at more than 10000 entries resumes only after the buffer
                    // drops below 9000. The gap avoids waking it for every byte.
                    if((buffer.size()<9000)&&(writerWaiting)) {
                        writerWaiting=false;
                        synchro.notifyAll();
                    }
                }
            }

            return returnValue;
        }

        @Override
		public int read() throws IOException {
            int returnValue = -1;
            try {
				returnValue = remove();
			} catch (InterruptedException e) {
				// Interruption while waiting is reported to the stream caller as an IOException.
				throw new IOException();
			}
            return returnValue;
        }
    }

    /**
     * Passes through reads of the wrapped stream and copies each byte into the shared buffer for
     * the merged stream.
     */
    private class InputStreamToMerge extends InputStream {
        private InputStream inputStream;
        private boolean endOfStreamReached=false;

        InputStreamToMerge(InputStream inputStream) {
            this.inputStream=inputStream;
        }

        @Override
		public int read() throws IOException {
            int returnValue=inputStream.read();

            // Only byte values are buffered. A -1 marks the end and wakes a waiting reader so it
            // can return -1.
            if((returnValue>=0)&&(returnValue<=255)){
                add(returnValue);
            }
            else if(returnValue==-1) {
                synchronized (synchro) {
                    endOfStreamReached=true;
                    if(readerWaiting) {
                        readerWaiting=false;
                        synchro.notify();
                    }
                }
            }
            return returnValue;
        }

        private void add(int c) {
            synchronized (synchro) {
                buffer.add(new Integer(c));

                // The byte is already buffered at this point. After that, the thread reading this
                // source blocks until the merged reader has drained the buffer.
                while(buffer.size()>10000) {
                    writerWaiting=true;
                    try {
                        synchro.wait();
                    }
                    catch (InterruptedException e) {
                        // After an interrupt the flag is cleared, and the loop keeps waiting while
                        // the buffer is still too large.
                        writerWaiting=false;
                        e.printStackTrace();
                    }
                }

                if(readerWaiting) {
                    readerWaiting=false;
                    synchro.notify();
                }
            }
        }

        protected boolean isEndOfStreamReached() {
            return endOfStreamReached;
        }
    }

    /**
     * The wrapped Process
     */
    private Process process;

    /**
     * The chars buffer read by the merged InputStream
     */
    private ArrayList buffer;

    private boolean readerWaiting=false;
    private boolean writerWaiting=false;
    /**
     * One lock is shared by both producers and the merged reader. The two flags record who is
     * waiting, so that a single notify reaches the right thread.
     */
    private Object synchro=new Object();

    /**
     * the input stream to merge
     */
    private InputStreamToMerge inputStream=null;

    /**
     * the error stream to merge
     */
    private InputStreamToMerge errorStream=null;

    /**
     * the merged stream
     */
    private MergedInputStream mergedStream=null;

    /**
     * Constructor
     *
     * @param process the wrapped Process
     */
    public ActionProcess(Process process) {
        this.process=process;
        buffer=new ArrayList();
    }

    /**
     * Returns the OutputStream of the wrapped Process
     * @return the OutputStream of the wrapped Process
     */
    @Override
	public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

    /**
     * Returns the InputStreamToMerge attached to the InputStream of the wrapped Process
     *
     * @return the InputStreamToMerge attached to the InputStream of the wrapped Process
     */
    @Override
	public synchronized InputStream getInputStream() {
        // Created lazily and cached, so getMergedStream works on the same wrapper. Two wrappers
        // reading one process stream would split its bytes.
        if(inputStream==null) {
            inputStream=new InputStreamToMerge(process.getInputStream());
        }
        return inputStream;
    }

    /**
     * Returns the InputStreamToMerge attached to the ErrorStream of the wrapped Process
     *
     * @return the InputStreamToMerge attached to the ErrorStream of the wrapped Process
     */
    @Override
	public synchronized InputStream getErrorStream() {
        if(errorStream==null) {
            errorStream=new InputStreamToMerge(process.getErrorStream());
        }
        return errorStream;
    }

    /**
     * Returns the MergedInputStream of both wrapped Process input and error streams
     *
     * @return the MergedInputStream of both wrapped Process input and error streams
     */
    public synchronized InputStream getMergedStream() {
        if(mergedStream==null) {
            // Creates whichever wrapper is missing, so the merged stream always covers both stdout
            // and stderr.
            if(errorStream==null) {
                errorStream=new InputStreamToMerge(process.getErrorStream());
            }
            if(inputStream==null) {
                inputStream=new InputStreamToMerge(process.getInputStream());
            }
            mergedStream=new MergedInputStream(inputStream, errorStream);
        }
        return mergedStream;
    }

    //-----------------------------
    //methods inherited from Process
    //-----------------------------

    /**
     * @see Process#waitFor()
     * @return see the doc
     * @throws InterruptedException see the doc
     */
    @Override
	public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    /**
     * @see Process#exitValue()
     * @return see the doc
     */
    @Override
	public int exitValue() {
        return process.exitValue();
    }

    /**
     * @see Process#destroy()
     */
    @Override
	public void destroy() {
        process.destroy();
    }
}
