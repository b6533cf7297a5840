package fr.zallavel.glips.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps a log of the exchanges with the remote participant.
 * Copies each line of the stream into a temporary file.
 */
public class StreamLogger implements IGlipsStreamListener {

	private static final String LF = "\n";
	private File f;
	private FileOutputStream os;

	@Override
	public void start(IProgressMonitor monitor) {
		try {
			// A new temporary file is created on each start and is not deleted here, so it remains
			// after terminate.
			f = File.createTempFile("pgi", null);
			os = new FileOutputStream(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean takeIntoAccount(String s) {
		try {
			// LF is used rather than the platform separator, so line ends in the file are always
			// \n.
			s = s + LF;
			os.write(s.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Always false, unlike LogBuilder, which returns true for lines it keeps.
		return false;
	}

	@Override
	public void terminate(IProgressMonitor monitor) {
		try {
			os.flush();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
