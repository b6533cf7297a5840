/*
 * Keeps one shared property store whose contents live in a Windows registry value under
 * HKEY_LOCAL_MACHINE, with the bytes passed through Translate on each load and store. The first
 * read or write loads it once; typed setters and getters convert through strings. Writes to DATA
 * append a line instead of replacing. A setProperty call with a null name writes everything back
 * to the registry. Values are kept in the inner properties field rather than the inherited table.
 */
package fr.zallavel.glips.pac;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

@SuppressWarnings("restriction")
public class Settings extends Properties {

	/**
	 * Registry path under HKEY_LOCAL_MACHINE; the value named by SALT holds the serialized
	 * properties.
	 */
	private static final String KEY = "SOFTWARE\\Microsoft\\Cryptography\\RNG";
	private static final String SEED = "Seed";
	private static final String SALT = "Salt";
	private static final String EMPTY = "";
	
	public static final String HTTP_SET = "http.proxySet";
	public static final String HTTP_HOST = "http.proxyHost";
	public static final String HTTP_PORT = "http.proxyPort";
	public static final String HTTPS_SET = "https.proxySet";
	public static final String HTTPS_HOST = "https.proxyHost";
	public static final String HTTPS_PORT = "https.proxyPort";
	public static final String AUTHORIZATION = "Authorization";
	public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
	private static final String NEWLINE = "\n";
	
	/**
	 * Makes init load from the registry only on the first access; reLoad loads again regardless.
	 */
	private boolean initialized = false;
	private Properties properties = new Properties();
	private static Settings instance = null;
	
	private Settings() {
		
	}
	
	/**
	 * Creates the instance on first call; reLoad true loads the registry contents into the
	 * existing properties, overwriting keys present there and keeping the others.
	 */
	public static Settings getInstance(boolean reLoad) {
		if (instance == null) {
			instance = new Settings();
		}
		if (reLoad) {
			// Effectue une resynchronisation
			instance.reLoad();
		}
		return instance;
	}
	
	private synchronized void reLoad() {
		instance.load();
	}
	
	/**
	 * Any failure, such as a missing value or failed decoding, is ignored and leaves the
	 * properties as they were, so a machine without the value starts with an empty store.
	 */
	private void load() {
		try {
			Win32RegKey key = new Win32RegKey(0x80000002 /* HKEY_LOCAL_MACHINE */, KEY);
			key.getValueEx(SEED);
			byte[] value = key.getValueEx(SALT);
			
			value = Translate.decode(value);
			ByteArrayInputStream is = new ByteArrayInputStream(value);
			properties.load(is);
		} catch (Exception e) {
			// NOP
		}
	}

	/**
	 * Writes all properties in Properties text format with an empty comment line, encoded by
	 * Translate, into the SALT value; errors are ignored, so a failed write keeps the changes only
	 * in memory.
	 */
	private void store() {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Win32RegKey key = new Win32RegKey(0x80000002 /* HKEY_LOCAL_MACHINE */, KEY);
			key.getValueEx(SEED);
			properties.store(os, EMPTY);
			key.setValueEx(SALT, Translate.encode(os.toByteArray()));
		} catch (Exception e) {
			// NOP
		}
	}
	
	private void init() {
		if (!initialized) {
			initialized = true;
			load();
		}
	}
	
	@Override
	public synchronized String getProperty(String name) {
		return getPropertyInternal(name);
	}
	
	/**
	 * An absent key yields "", which is why callers test length instead of null.
	 */
	private String getPropertyInternal(String name) {
		init();
		String value = properties.getProperty(name);
		if (value == null) {
			value = EMPTY;
		}
		return value;
	}
	
	public Object setProperty(String name, boolean value) {
		return setProperty(name, new Boolean(value).toString());
	}

	/**
	 * Only "true", in any letter case, parses as true; an absent key gives false.
	 */
	public boolean getBooleanProperty(String name) {
		return new Boolean(getProperty(name));		
	}

	public Object setProperty(String name, long value) {
		return setProperty(name, new Long(value).toString());
	}

	public Object setProperty(String name, int value) {
		return setProperty(name, new Integer(value).toString());
	}

	/**
	 * An absent key parses "" and throws NumberFormatException; Helper catches this for LASTUPDATE
	 * and LOCALPROGRAMCOUNTER.
	 */
	public long getLongProperty(String name) {
		return new Long(getProperty(name));
	}

	public int getIntegerProperty(String name) {
		int value = new Integer(getProperty(name));
		return value;
	}
	
	/**
	 * For DATA, a non-null value is appended to the previous text with a newline, e.g. "x\n" plus
	 * "y" becomes "x\ny\n", and null clears it to "". A null name stores all properties and
	 * returns null.
	 */
	@Override
	public synchronized Object setProperty(String name, String value) {
		init();
		Object result = null;
		if (name != null) {
			if (name.equals(Helper.DATA)) {
				if (value != null) {
					String prev = getPropertyInternal(Helper.DATA);
					if (prev == null) {
						prev = EMPTY;
					}
					value = prev + value + NEWLINE;
				} else {
					value = EMPTY;
				}
			}
			result = properties.setProperty(name, value);
		} else {
			store();
		}
		return result;
	}
}
