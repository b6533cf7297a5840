/*
 * Tracks a local-mode licence state and a usage log, both kept in the shared Settings singleton,
 * and reconciles them with a remote server on Windows. The UUID constructor binds or checks the
 * stored GUUID and sets OK. add() appends a timestamped line of quoted fields to DATA, persists
 * it, then runs internalSynchronize. That method flushes DATA to the server when online, fetches
 * rights when local mode is requested and not enabled, and can warn that NEXTUPDATE is near.
 * isLocal synchronises first, then answers from the stored rights and the online state.
 */
package fr.zallavel.glips.pac;

import fr.zallavel.glips.apis.HTTPStatusException;
import fr.zallavel.glips.apis.PLCProgram;
import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.remote.AutomationSquareAccess;
import fr.zallavel.glips.remote.EclipseGlipsAuthenticator;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;

public class Helper {

	static private final boolean DEBUG = false;
		
	/**
	 * Key names under which Settings stores each piece of state; the digits are only names, not
	 * values.
	 */
	static public final String OK = "1";
	static public final String RIGHTS = "2";
	static public final String NEXTUPDATE = "3";
	static public final String GUUID = "4";
	static public final String USER = "5";
	static public final String ENABLED = "6";
	static public final String DATA = "7";
	static public final String LASTUPDATE = "8";
	static public final String LOCALPROGRAMCOUNTER = "9";
	
	/**
	 * Durations in milliseconds. WARNING is 40 days, so isWarning becomes true once fewer than 40
	 * days remain before NEXTUPDATE.
	 */
	static public final long MILLISECOND = 1;
	static public final long SECOND = MILLISECOND * 1000; // in millisec
	static public final long MINUTE = SECOND * 60;
	static public final long HOUR = MINUTE * 60;
	static public final long DAY = HOUR * 24;
	static public final long WARNING = DAY * 40;
	
	/**
	 * Validity granted by updateRights: NEXTUPDATE is set to the current time plus 15 days.
	 */
	static private final long OFFLINEPERIOD = DAY * 15;
	
	static private final String EMPTY = "";
	/**
	 * internalAdd wraps each field in double quotes, replaces inner double quotes with single
	 * quotes, and joins fields with semicolons.
	 */
	static private final String FIELD_DELIMITER = "\"";
	static private final String FIELD_SEPARATOR = ";";
	static private final String FIELD_SUBSTITUTE = "'";
	
	static private final String ZERO = "0";
	static private final String LOCALCODEPREFIX = "L";
	
	static private final String TIMEMISMATCH = "time mismatch";
	static private final String PROGRAMCODECHANGED = "PROGRAMCODECHANGED";
	
	static private final String STRINGSEPARATOR = " ";
	
	private Settings settings;
	/**
	 * Captured at construction, so isEnabled(Date), isWarning and getMarging measure against the
	 * creation time, not the call time.
	 */
	private Date date = new Date();
	
	private boolean onLine = false;
	private boolean javaTimeOk = false;
		
	/**
	 * With force true (activation), the UUID is stored as GUUID and OK set true only when no GUUID
	 * is stored yet; otherwise OK becomes false. With force false, OK becomes false when the
	 * stored GUUID differs, and this path never sets it true.
	 */
	public Helper(UUID uuid, boolean force) {
		settings = Settings.getInstance(false); // false signifie que le fichier n'est pas recharge de l'exterieur
		if (force) {
			// True if we are in an activation procedure
			String prev = settings.getProperty(GUUID);
			if (prev.length() == 0) {
				settings.setProperty(GUUID, uuid.toString());
				settings.setProperty(OK, true);
			} else {
				settings.setProperty(OK, false);
			}
		} else {
			String next = settings.getProperty(GUUID);
			if (!next.equals(uuid.toString())) {
				settings.setProperty(OK, false);
			}
		}
		// A null name makes Settings store every property to the registry instead of setting one,
		// so the OK change is persisted.
		settings.setProperty(null, null); // ecrit les proprietes dans la cle
	}
	
	
	public Helper() {
		settings = Settings.getInstance(false); // false signifie que le fichier n'est pas recharge de l'exterieur
	}
	
	
	public boolean isEnabled() {
		boolean netResult = settings.getBooleanProperty(ENABLED);
		return netResult;
	}
	
	
	
	/**
	 * Settings returns "" for an absent key, so a DATA key that was never set counts as empty.
	 */
	public boolean isEmpty() {
		int len = settings.getProperty(DATA).length();
		boolean netResult = (len == 0);
		return netResult;
	}


	public boolean isOnLine() {
		Synchronize s;
		if (AutomationSquareAccess.localModeRequested() | !isEmpty()) {
			s = new Synchronize();
			onLine = s.done();
			javaTimeOk = s.ok();
		} else {
			onLine = false;
			javaTimeOk = false;
		}
		// Clock check: if the stored LASTUPDATE is later than now, a time-mismatch line with both
		// values is logged and RIGHTS is cleared, which makes isAllowed false. A missing or
		// unparsable LASTUPDATE leaves old at 0, so the current time is simply recorded.
		long old = 0;
		try {
			old = settings.getLongProperty(LASTUPDATE);
		} catch (Exception e) {

		}
		long current = new Date().getTime();
		if (old <= current) {
			settings.setProperty(LASTUPDATE, current);
		} else { // time ran backward
			String[] item = {TIMEMISMATCH, old + STRINGSEPARATOR + current};
			add(item);
			settings.setProperty(RIGHTS, EMPTY);
		}
		return onLine;
	}
	
	
	/**
	 * The argument is ignored; the construction time is compared with NEXTUPDATE, and an unset
	 * NEXTUPDATE makes getLongProperty throw NumberFormatException.
	 */
	public boolean isEnabled(Date unused) {
		long next = settings.getLongProperty(NEXTUPDATE);
		long current = date.getTime();
		boolean netResult = current < next;
		return netResult;
	}
	
	
	public boolean isWarning() {
		long marging = settings.getLongProperty(NEXTUPDATE) - WARNING;
		long current = date.getTime();
		boolean netResult = current > marging;
		return netResult;

	}

	
	/**
	 * Remaining time before NEXTUPDATE in the given unit, or 0 once it has passed; integer
	 * division truncates, so 36 hours left with unit DAY gives 1.
	 */
	public long getMarging(long unit) {
		long next = settings.getLongProperty(NEXTUPDATE);
		long current = date.getTime();
		long marging = 0;
		if (current < next) {
			marging = next - current;
		}
		return marging / unit;
	}
	
	/**
	 * All three must hold: ENABLED is true, NEXTUPDATE is still ahead, and the address occurs as a
	 * substring of the stored RIGHTS string.
	 */
	public boolean isAllowed(String address) {
		boolean netResult = false;
		if (isEnabled()) {
			if (getMarging(Helper.MILLISECOND) > 0) {
				if (settings.getProperty(RIGHTS).contains(address)) {
					netResult = true;
				}
			}
		}
		return netResult;
	}
	
	
	/**
	 * Local program codes are "L" followed by one or more digits, as produced by getLocalCode.
	 */
	private static Pattern localCodePattern = Pattern.compile(LOCALCODEPREFIX + "[0-9]+");
	
	/**
	 * The counter starts from 0 when missing or unparsable, is incremented, and falls back to 0 if
	 * it overflows to a negative value. It is padded to 5 digits: counter 42 gives "L00042";
	 * values above 99999 simply get longer, e.g. "L100000".
	 */
	public String getLocalCode() {
		int value = 0;
		try {
			value = settings.getIntegerProperty(LOCALPROGRAMCOUNTER);
		} catch (Exception e) {}
		value++;
		if (value < 0) {
			value = 0;
		}
		settings.setProperty(LOCALPROGRAMCOUNTER, value);
		return LOCALCODEPREFIX + padd(Integer.toString(value), ZERO, EMPTY, 6 - LOCALCODEPREFIX.length());
	}

	/**
	 * Adds prefix and suffix around value until it reaches length; with both empty the loop is
	 * skipped so it cannot run forever.
	 */
	private String padd(String value, String prefix, String suffix, int length) {
		if (prefix.length() + suffix.length() > 0) {
			while (value.length() < length) {
				value = prefix + value + suffix;
			}
		}
		return value;
	}

	private String internalAdd(String log, String entry) {
		if (log.length() != 0) {
			log += FIELD_SEPARATOR;
		}
		log += FIELD_DELIMITER + entry.replaceAll(FIELD_DELIMITER, FIELD_SUBSTITUTE) + FIELD_DELIMITER;			
		return log;
	}
	
	
	/**
	 * Calendar.MONTH is zero-based, so the switch shifts it to 1..12; milliseconds are divided by
	 * 100 to keep only the tenths digit, e.g. 987 ms gives 9.
	 */
	private String format(Calendar c, int symbol, int length, String prefix, String suffix) {
		String result = EMPTY;
		int value = c.get(symbol);
		if (symbol == Calendar.MONTH) {
			switch (value) {
				case 0: value = 1; break;
				case 1: value = 2; break;
				case 2: value = 3; break;
				case 3: value = 4; break;
				case 4: value = 5; break;
				case 5: value = 6; break;
				case 6: value = 7; break;
				case 7: value = 8; break;
				case 8: value = 9; break;
				case 9: value = 10; break;
				case 10: value = 11; break;
				case 11: value = 12; break;
				default: break;
			}
		} else if (symbol == Calendar.MILLISECOND) {
			value = value / 100;
		}
		result = padd("" + value, prefix, suffix, length);
		return result;
}

	
	/**
	 * The timestamp is the year then two-digit month, day, hour, minute, second and one tenths
	 * digit, so 09:05:07.450 contributes "0905074" after the date part.
	 */
	private String getPrefix() {
		Calendar c = Calendar.getInstance();
		String time = c.get(Calendar.YEAR)+"";
		time += format(c, Calendar.MONTH, 2, "0", "");
		time += format(c, Calendar.DAY_OF_MONTH, 2, "0", "");
		time += format(c, Calendar.HOUR_OF_DAY, 2, "0", "");
		time += format(c, Calendar.MINUTE, 2, "0", "");
		time += format(c, Calendar.SECOND, 2, "0", "");
		time += format(c, Calendar.MILLISECOND, 1, "0", "");
		// The prefix is the quoted timestamp, then the quoted GUUID, then a separator, so the
		// caller's fields follow directly.
		String result = internalAdd(EMPTY, time);
		result = internalAdd(result, settings.getProperty(GUUID));
		result = result + FIELD_SEPARATOR;
		return result;
	}
	
	
	private void addLine(String info) {
		// Settings appends this to DATA with a trailing newline, so each call adds one log line;
		// the null call then persists it.
		String newLine = getPrefix() + info;
		Settings settings = Settings.getInstance(false);
		settings.setProperty(DATA, newLine);
		settings.setProperty(null, null);
	}

	
	/**
	 * Each array element becomes one quoted field, e.g. {"a", "b\"c"} yields "a";"b'c" after the
	 * prefix.
	 */
	public void add(String[] data) {
		String info = EMPTY;
		for (int index=0; index<data.length; index++) {
			info = internalAdd(info, data[index]);
		}
		addLine(info);
		internalSynchronize(false, true);
	}	


	/**
	 * Does nothing off Windows. netEmpty is true when there is pending DATA or the check was
	 * skipped; only then, and only when online, is the log flushed. The warning box appears only
	 * when alert is set, the rights are enabled, fewer than 40 days remain and the server is
	 * unreachable.
	 */
	private void internalSynchronize(boolean alert, boolean checkEmpty) {
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			boolean netEmpty = true;
			if (checkEmpty) {
				netEmpty = !isEmpty();
			}
			if (netEmpty) {
				if (isOnLine()) {
					flush();
				}
			}
			if (AutomationSquareAccess.localModeRequested()) {
				if (!isEnabled()) {
					updateRights();
				}
			}
			if (isEnabled()) {
				if (isWarning()) {
					if (alert) {
						if (!isOnLine()) {
							new Message(Messages.Helper_caption, Messages.Helper_caption1 + " " + getMarging(DAY) + " " + Messages.Helper_caption0, SWT.ICON_WARNING);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Runs only when online, when the last clock probe succeeded, and when rights are not yet
	 * enabled. On success it grants 15 days, stores the returned rights and persists; any network
	 * or parsing failure leaves the state unchanged.
	 */
	private void updateRights() {
		if (isOnLine() && javaTimeOk && !settings.getBooleanProperty(ENABLED)) {
			String server = GlipsPlugin.getGlipsServer();
			try {
				String version = PLCProgram.getLocalRights(server, settings.getProperty(GUUID), new EclipseGlipsAuthenticator(), new AutomationSquareAccess());
				settings.setProperty(NEXTUPDATE, new Date().getTime() + OFFLINEPERIOD);
				settings.setProperty(RIGHTS, version);
				settings.setProperty(ENABLED, true);
				settings.setProperty(null, null);
			} catch (KeyManagementException e) {
			} catch (NoSuchAlgorithmException e) {
			} catch (IOException e) {
			} catch (ParserConfigurationException e) {
			} catch (HTTPStatusException e) {
			}
		}
	}
	
	
	/**
	 * On a successful send DATA is cleared and ENABLED reset to false, so the next synchronisation
	 * in local mode fetches fresh rights; on failure the log is kept for the next attempt.
	 */
	private void flush() {
		if (isOnLine()) {
			if (settings.getBooleanProperty(ENABLED)) {
				String guuid = settings.getProperty(GUUID);
				String server = GlipsPlugin.getGlipsServer();
				try {
					if (PLCProgram.sendData(server, guuid, settings.getProperty(DATA), new EclipseGlipsAuthenticator(), new AutomationSquareAccess())) {
						settings.setProperty(DATA, null);
						settings.setProperty(ENABLED, false);
						settings.setProperty(null, null); // needed to actually writes the previous request.
					}
				} catch (KeyManagementException e) {
				} catch (NoSuchAlgorithmException e) {
				} catch (IOException e) {
				} catch (ParserConfigurationException e) {
				} catch (HTTPStatusException e) {
				}
			}
		}
	}
	
	
	/**
	 * Synchronising first may flush the log and refresh rights before the check; the address
	 * counts as local only if it is allowed and the server is offline.
	 */
	public boolean isLocal(String address) {
		boolean netLocal = false;
		if (Platform.getOS().equals(Platform.OS_WIN32)) { // only win32 implementation of local mode
			synchronize(false, true);
			if (isAllowed(address)) {
				if (!isOnLine()) {
					netLocal = true;
				}
			}
		} 
		return netLocal;
	}


	/**
	 * Each call builds a new Helper, but all instances share the Settings singleton.
	 */
	public static void synchronize(boolean alert, boolean checkEmpty) {
		Helper helper = new Helper();
		helper.internalSynchronize(alert, checkEmpty);
	}
	
	
	public boolean isLocalCode(String programCode) {
		boolean netResult = false;
		if (localCodePattern.matcher(programCode).matches()) { // il s'agit bien d'un code local
			netResult = true;
		}		
		return netResult;
	}

	
	public void changeProgramCode(String oldCode, String newCode) {
		String[] item = {PROGRAMCODECHANGED, oldCode, newCode};
		add(item);
	}
}
