/*
 * Wraps one registry key, given as a root handle value and a subkey path, and reads or writes its
 * named values through Advapi32Util. The constructor refuses non-Windows systems and only stores
 * the two parts. Each later call resolves the key again from them.
 */
package fr.zallavel.glips.pac;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/**
 * A key of the Windows registry, read and written through jna-platform. Where there is no
 * registry (any other system) the constructor throws.
 */
public class Win32RegKey {
	/**
	 * the root key, e.g. 0x80000002 for HKEY_LOCAL_MACHINE
	 */
	private final int root;

	/**
	 * the path of the key under the root
	 */
	private final String subKey;

	/**
	 * @param root the root key, e.g. 0x80000002 (HKEY_LOCAL_MACHINE)
	 * @param subKey the path of the key under the root
	 * @throws UnsupportedOperationException where there is no Windows registry
	 */
	public Win32RegKey(int root, String subKey) {
		// Checked before any jna class is touched: jna-platform is an optional import.
		if (!System.getProperty("os.name", "").startsWith("Windows")) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new UnsupportedOperationException("no Windows registry on this system"); //$NON-NLS-1$
		}
		this.root = root;
		this.subKey = subKey;
	}

	/**
	 * @param name the value name
	 * @return the value's data (a string value gives its bytes)
	 * @throws RuntimeException when the key or the value does not exist
	 */
	public byte[] getValueEx(String name) {
		// The int root becomes a handle on each call. A string value comes back as a String and is
		// turned into bytes with the platform default charset; any other type is cast to byte[] as
		// it is.
		Object value = Advapi32Util.registryGetValue(new WinReg.HKEY(root), subKey, name);
		if (value instanceof String) {
			return ((String) value).getBytes();
		}
		return (byte[]) value;
	}

	/**
	 * Writes a binary value, creating the key when needed.
	 * 
	 * @param name the value name
	 * @param value the data
	 * @throws RuntimeException when the key cannot be written (e.g. no administrator rights)
	 */
	public void setValueEx(String name, byte[] value) {
		WinReg.HKEY hkey = new WinReg.HKEY(root);
		// The key is created first because a value can only be set under an existing key; an
		// existing key is left unchanged.
		if (!Advapi32Util.registryKeyExists(hkey, subKey)) {
			Advapi32Util.registryCreateKey(hkey, subKey);
		}
		Advapi32Util.registrySetBinaryValue(hkey, subKey, name, value);
	}
}
