package fr.zallavel.glips.core;

/**
 * Memorizes the current instance of IProcessListener.
 *
 * The only attribute must be accessed
 * using the ProcessListener Classname only (read/write).
 *
 */
public abstract class ProcessListener implements IProcessListener {
	/**
	 * The active `IProcessListener` instance
	 */
	private static IProcessListener pl;

	/**
	 * Modifies the value of this ProcessListener static
	 * variable with its parameter.
	 * The returned value is not significant.
	 * @param aProcessListener
	 * @return the string "1"
	 */
	public static String setDefault(IProcessListener aProcessListener) {
		// One static slot is shared by all callers. Setting it replaces the previous listener, and
		// null clears it.
		pl = aProcessListener;
		return "1";
	}

	/**
	 * pl must have been previously set by the caller.
	 * The argument is ignored.
	 * @param s
	 * @return static variable of this class.
	 */
	public static IProcessListener getDefault(String s) {
		// Returns null if nothing was set or if the slot was cleared.
		return pl;
	}
	
}
