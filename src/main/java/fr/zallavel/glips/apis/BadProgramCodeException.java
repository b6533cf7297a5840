/*
 * Signals a program code the server does not know. Its message comes from the Messages bundle, so
 * a missing key shows as the key wrapped in '!'.
 */
package fr.zallavel.glips.apis;

/**
 * An exception thrown when the server does not know the program code: its program data is no
 * program description.
 */
public class BadProgramCodeException extends Exception
{
	private static final long serialVersionUID = -3355108229271232016L;

	/**
	 * Constructor
	 */
	public BadProgramCodeException()
	{
		super(Messages.getString("BadProgramCodeException.0")); //$NON-NLS-1$
	}
}
