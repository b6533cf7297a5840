package fr.zallavel.glips.core;

import java.io.File;
import java.io.OutputStream;

import org.eclipse.core.runtime.Platform;

/**
 * This is the GLIPS object that reads the usb key serial number and
 * returns it to the caller.
 *
 */
public class USBKey {
	private static final boolean DEBUG = false;

	/**
	 * Private class used inside class USBKey.
	 *
	 */
	private class WriteThread extends Thread {
		private DecryptUsbKey key;
		private OutputStream os;

		WriteThread(DecryptUsbKey key, OutputStream os) {
			this.key = key;
			this.os = os;
			// The thread starts itself, so the caller can read the executable's output while this
			// write is still running.
			start();
		}

		@Override
		public void run() {
			key.writeIntArray(os);
		}

	}

	/**
	 * looks for the usb key
	 *
	 * @return the absolute path of the key executable if found, null otherwise
	 *         the USB key is detected on the personal computer by
	 *         looking on the removable drives (i.e. all except A: and B:)
	 *         the ITRISKEYS directory is expected to contain the executable.
	 */
	private String getAbsolutePath() {
		String result = null;
		String execName = null;
		File[] drives = null;
		// On other operating systems drives stays null and the result is null.
		if (Platform.getOS().equals(Platform.OS_LINUX)) {
			execName = "itriskeys";
			drives = new File("/media").listFiles();
		} else {
			if (Platform.getOS().equals(Platform.OS_WIN32)) {
				execName = "itriskeys.exe";
				drives = File.listRoots();
			}
		}
		if (drives != null) {
			for (int i = 0; i < drives.length; i++) {
				// Upper-cased so the test ignores case; any path containing A: or B: is skipped.
				String dn = drives[i].getAbsolutePath().toUpperCase();
				if (dn.indexOf("A:") == -1 && dn.indexOf("B:") == -1
						&& drives[i].isDirectory()) {
					File file = new File(drives[i], "ITRISKEYS");
					if (file.exists()) {
						file = new File(file, execName);
						result = file.getAbsolutePath();
						// Stops at the first drive holding ITRISKEYS; the executable inside is not
						// checked for existence.
						i = drives.length;
					}
				}
			}
		}
		return result;
	}

	/**
	 * searches for the local usb key and returns the key serial number
	 *
	 * @return
	 */
	public char[] getUsbKeySn() {
		char[] usbKeySn = new char[0];
		try {
			String execName = getAbsolutePath();
			// A null path makes exec throw. That and any other failure leave the empty array as
			// the result.
			Process p = Runtime.getRuntime().exec(execName);
			int RANDOM_LENGTH = 256;
			int SEED_LENGTH = 63;
			DecryptUsbKey dku = new DecryptUsbKey(RANDOM_LENGTH, SEED_LENGTH);
			// Both objects use the same lengths; dku works on the data read back and dku2 on the
			// data sent to the executable.
			DecryptUsbKey dku2 = new DecryptUsbKey(RANDOM_LENGTH, SEED_LENGTH);
			// sends the second key's data to the key executable
			new WriteThread(dku2, p.getOutputStream());
			dku.readIntArray(p.getInputStream(), RANDOM_LENGTH);
			char[] seed = dku.getKey(SEED_LENGTH);
			usbKeySn = dku.decryptBuffer(seed);
			seed = dku2.decryptBuffer(usbKeySn);
			// the serial number must be terminated by an ascii 0
			usbKeySn = removeTrailingZeroes(seed);
		} catch (Exception e) {

		}
		return usbKeySn;
	}

	/**
	 * Keeps characters up to the first 0: {'A','B',0,'C'} gives {'A','B'}. With no 0 the whole
	 * array is copied.
	 */
	private char[] removeTrailingZeroes(char[] key) {
		int size = 0;
		boolean loop = true;
		while (loop) {
			if (size < key.length) {
				if (key[size] == 0) {
					loop = false;
				} else
					size++;
			} else
				loop = false;
		}
		char[] returnValue = new char[size];
		for (int i = 0; i < size; i++) {
			returnValue[i] = key[i];
		}
		return returnValue;
	}

}
