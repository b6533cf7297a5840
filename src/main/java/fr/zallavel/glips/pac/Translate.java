/*
 * Offers decode and encode entry points for the licence store; both throw
 * UnsupportedOperationException on every input, so callers only ever get the exception.
 */
package fr.zallavel.glips.pac;

/**
 * The encoding of the licence store kept by Settings. The vendor's cipher is not part of these
 * sources and none replaces it: both directions refuse, Settings catches the refusal, so the
 * store stays empty and the local rights stay off.
 */
public final class Translate {
	/**
	 * The class has only static methods and is never instantiated.
	 */
	private Translate() {
	}

	/**
	 * @param value the encoded store
	 * @return never
	 * @throws UnsupportedOperationException always
	 */
	public static byte[] decode(byte[] value) {
		throw new UnsupportedOperationException("licence store decoding is not available"); //$NON-NLS-1$
	}

	/**
	 * @param value the store
	 * @return never
	 * @throws UnsupportedOperationException always
	 */
	public static byte[] encode(byte[] value) {
		throw new UnsupportedOperationException("licence store encoding is not available"); //$NON-NLS-1$
	}
}
