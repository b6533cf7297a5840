/*
 * Presents a command running behind an HTTP reply URL as a Process whose standard output is
 * fetched over the network. A background read thread copies bytes from the HTTP response into a
 * ring buffer, and the stream's read() takes them out. A watchdog thread ends a read that has
 * blocked for more than 20 seconds; the stream then reconnects, sending as "&offset=" the count of
 * bytes already handed out so the server resumes from there. Writing 'q' to the output stream
 * calls destroy(). The error stream is always at end, and waitFor() and exitValue() return 0
 * without waiting.
 */
package fr.zallavel.glips.apis.internal;

import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.PLCProgram;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

/**
 * This class describes a remote process. Used  to make a Process for methods
 * which make Glips send command line to the daemon.
 * 
 */
public class RemoteProcess extends Process {

	/**
	 * Debug state.
	 */
	private static final boolean DEBUG = false;

	private InputStream connectionInputStream = null;

	private RemoteInputStream remoteInputStream;

	private RemoteErrorStream remoteErrorStream;

	private HttpURLConnection connection;

	private URL replyFile;

	private PLCProgram program;

	/**
	 * Number of read() calls on the input stream so far, sent as the resume position on every
	 * reconnect.
	 */
	private long offset = 0;

	/**
	 * Total time in milliseconds that resetConnection keeps retrying: 2 * 60 * 1000 = 120000, that
	 * is two minutes.
	 */
	private long CONNECTIONTIMEOUT = 2 * 60 * 1000;	

	/**
	 * Constructor.
	 */
	public RemoteProcess(PLCProgram program, URL url) throws IOException {
		this.program = program;
		replyFile = url;

		// Must be set before the input stream is built, because that constructor starts both
		// threads and they use this monitor.
		lock = new Object();
		// This opens the first connection through getCurrentInputStream, so program and replyFile
		// must already be assigned.
		remoteInputStream = new RemoteInputStream();
		remoteErrorStream = new RemoteErrorStream();
	}

	public OutputStream getOutputStream() {
		return myOutputStream;
	}

	public InputStream getInputStream() {
		return remoteInputStream;
	}

	public InputStream getErrorStream() {
		return remoteErrorStream;
	}

	public int waitFor() {
		return 0;
	}

	public int exitValue() {
		return 0;
	}

	public void destroy() {
		if (remoteInputStream != null) {
			// Setting eof first makes a doRead that is under way return -1 instead of
			// reconnecting.
			remoteInputStream.eof = true;
			remoteInputStream.timeOutThread.finish();
			remoteInputStream.readThread.finish();
		}
		if (connection != null) {
			connection.disconnect();
		}
	}

	private RemoteOutputStream myOutputStream = new RemoteOutputStream();

	private class RemoteOutputStream extends OutputStream {
		public void write(int b) {
			// Any other byte is ignored.
			if (((char) b) == 'q') {
				destroy();
			}
		}
	}

	/**
	 * Disconnects on its own thread so the caller is not held up while the connection shuts down.
	 */
	private class CloseConnectionThread extends Thread {
		private HttpURLConnection connection;

		private CloseConnectionThread(HttpURLConnection connection) {
			super("GLIPS close connection thread");

			this.connection = connection;
			start();
		}

		public void run() {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {

				}
			}
		}
	}

	private void closeConnection() {
		if (connection != null) {
			new CloseConnectionThread(connection);
		}
		// Cleared at once, even while the disconnect thread is still running, so later code opens
		// a fresh connection.
		connection = null;
	}

	private void openConnection() throws KeyManagementException,
			NoSuchAlgorithmException, MalformedURLException, IOException,
			HTTPStatusException, ParserConfigurationException {
		// Cleared before anything that can throw, so a failed attempt leaves it null and the next
		// getCurrentInputStream tries again.
		connectionInputStream = null;
		closeConnection();
		URL url = program.getReplyFile(this.replyFile, this.replyFile.getFile() + "&offset=" + offset);

		connection = program.sendGetRequest(url);

		connectionInputStream = connection.getInputStream();
	}

	private void sleep(long sleepTime) {
		long startTime = System.currentTimeMillis();
		long currentTime = startTime;

		// Sleeps in tenths and checks the clock each time, so an interrupt cannot end the wait
		// early.
		while (currentTime - startTime < sleepTime) {
			try {
				Thread.sleep(sleepTime / 10);
			} catch (InterruptedException e) {
			}
			currentTime = System.currentTimeMillis();
		}
	}

	private void resetConnection() throws KeyManagementException,
			NoSuchAlgorithmException, MalformedURLException, IOException,
			HTTPStatusException, ParserConfigurationException {
		long waitBetweenConnectionTry = 2500;
		long startTime = System.currentTimeMillis();
		long currentTime = startTime;

		// Each failure doubles the pause, giving 5, 10, 20, 40 and 80 s. After the fifth failure
		// about 155 s have passed, which is more than 120 s, so the loop stops.
		while ((currentTime - startTime) < CONNECTIONTIMEOUT) {
			try {
				openConnection();
				return;
			} catch (Exception e) {
				waitBetweenConnectionTry *= 2;
				sleep(waitBetweenConnectionTry);
			}
			currentTime = System.currentTimeMillis();
		}

		// One last try outside the catch, so its exception reaches the caller.
		openConnection();

	}

	private InputStream getCurrentInputStream() throws IOException {
		if (connectionInputStream == null) {
			try {
				resetConnection();
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		return connectionInputStream;
	}

	Object lock;

	private class RemoteInputStream extends InputStream {

		/**
		 * Ring buffer with size + 1 slots; one slot stays empty so that full and empty can be told
		 * apart. For size 3 it holds three values, and it is full when writeIndex is 3 and
		 * readIndex is 0.
		 */
		private class ReadBuffer {
			private int[] buffer;
			private int readIndex = 0;
			private int writeIndex = 0;

			private int size;

			private ReadBuffer(int size) {
				this.size = size;
				buffer = new int[size + 1];

				this.reset();
			}

			private boolean isEmpty() {
				if (readIndex == writeIndex) {
					return true;
				}

				return false;
			}

			private boolean isFull() {
				if (writeIndex + 1 == readIndex) {
					return true;
				}

				if (writeIndex == size) {
					if (readIndex == 0) {
						return true;
					}
				}

				return false;
			}

			private int nextIndex(int i) {
				if (i == size) {
					return 0;
				}

				return i + 1;
			}

			private synchronized int pop() throws Exception {
				if (isEmpty()) {
					throw new Exception();
				}

				int val = buffer[readIndex];

				boolean wasFull = isFull();

				readIndex = nextIndex(readIndex);

				// Wakes the read thread, which may be waiting because the buffer was full.
				if (wasFull) {
					try {
						lock.notifyAll();
					} catch (Exception e) {
					}
				}

				return val;
			}

			private synchronized void push(int val) throws Exception {
				if (isFull()) {
					throw new Exception();
				}

				buffer[writeIndex] = val;

				boolean wasEmpty = isEmpty();

				writeIndex = nextIndex(writeIndex);

				// Wakes a reader that may be waiting for data.
				if (wasEmpty) {
					try {
						lock.notifyAll();
					} catch (Exception e) {
					}
				}
			}

			private synchronized void reset() {
				readIndex = 0;
				writeIndex = 0;
			}
		}

		private class TimeOutThread extends Thread {
			private static final long TIMEOUT = 20000;
			private boolean done = false;

			private TimeOutThread() {
				super("GLIPS Remote Process WatchDog Thread");
				start();
			}

			private void finish() {
				done = true;
			}

			public void run() {
				while (!done) {
					try {
						Thread.sleep(1000);

						try {
							lock.notifyAll();
						} catch (Exception e) {
						}
					} catch (InterruptedException e) {
					}

					// A start time of 0 means no blocking read is in progress.
					long readStartTime = readThread.getReadStartTime();

					long currentTime = System.currentTimeMillis();

					if (readStartTime != 0) {
						// When this fires, the next read() throws, and doRead reconnects.
						if (currentTime - readStartTime > TIMEOUT) {
							readThread.finish();
						}
					}
				}
			}
		}

		private class ReadThread extends Thread {
			private boolean done = false;
			private long readStartIime = 0;

			private ReadBuffer readBuffer;
			private InputStream is;

			private ReadThread(InputStream is) {
				super("Glips Remote Process Read Thread");

				this.is = is;
				readBuffer = new ReadBuffer(1000000);

				start();
			}

			public long getReadStartTime() {
				return readStartIime;
			}

			private void setStartTime() {
				readStartIime = System.currentTimeMillis();
			}

			private void resetStartTime() {
				readStartIime = 0;
			}

			private void finish() {
				synchronized (lock) {
					resetStartTime();
					done = true;
					lock.notifyAll();
				}
			}

			public int read() throws IOException {
				// Waits in 100 ms slices until data arrives or the thread is finished.
				while (readBuffer.isEmpty() && (!done)) {
					try {
						lock.wait(100);
					} catch (Exception e) {
					}
				}

				if (!done) {
					int val = -1;
					try {
						val = readBuffer.pop();
					} catch (Exception e) {
						resetStartTime();
						done = true;
						throw new IOException();
					}

					return val;
				} else {
					// A finished thread always throws; doRead takes this as the signal to
					// reconnect.
					throw new IOException();
				}
			}

			public void run() {
				while (!done) {
					if (readBuffer.isFull()) {
						try {
							lock.wait(100);
						} catch (Exception e) {
						}
					}

					if (!done) {
						// Stamps the time around the blocking is.read() so the watchdog can
						// measure how long it has been blocked.
						setStartTime();
						int val = -1;

						try {
							val = is.read();
							// The end-of-stream -1 is pushed like a byte, so doRead sees it and
							// sets eof.
							readBuffer.push(val);
						} catch (Exception e) {
							done = true;
						}

						resetStartTime();
					}
				}
			}
		}

		TimeOutThread timeOutThread;
		ReadThread readThread;

		boolean eof = false;

		RemoteInputStream() throws IOException {
			readThread = new ReadThread(getCurrentInputStream());
			// The watchdog reads the readThread field each second, so after a reconnect it watches
			// the new thread.
			timeOutThread = new TimeOutThread();
		}

		private int doRead() throws IOException {
			int read = -1;
			while (!eof) {
				try {
					//event if for the moment one has just to check if 
					//the read state is ok. However, we might try to process 
					//this "read"
					read = readThread.read();
					// At end of stream both threads are stopped and the connection is closed, so
					// later calls return -1 at once.
					if (read == -1) {
						eof = true;
						timeOutThread.finish();
						readThread.finish();
						closeConnection();
					}
					return read;

				} catch (Exception e) {
					if (eof) {
						return -1;
					}
					//event to create a new connection
					try {
						readThread.finish();
						// Reconnects using the current offset. Bytes that the old thread buffered
						// but that were never read are dropped with it, which is why offset counts
						// bytes handed out rather than bytes received.
						resetConnection();
						readThread = new ReadThread(getCurrentInputStream());
					} catch (Exception e1) {
						timeOutThread.finish();
						readThread.finish();
						throw new IOException(e1);
					}
				}
			}
			return read;
		}

		public int read() throws IOException {
			int ret = doRead();
			// For example, after 500 reads a reconnect asks for "&offset=500".
			offset++;
			return ret;
		}
	}

	private class RemoteErrorStream extends InputStream {
		RemoteErrorStream() {
		}

		public int read() throws IOException {
			return -1;
		}
	}

}
