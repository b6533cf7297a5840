package fr.zallavel.glips.apis.eclipse;

/**
 * An exception that is thrown when a .programdata is missing.
 */
public final class ProgramdataNotfoundException extends Exception {

	private static final long serialVersionUID = 2729577555729519042L;

	@Override
	public String getMessage() {
		// The message is fixed; the exception carries no details.
		return ".programdata file not found";
	}

	@Override
	public String getLocalizedMessage() {
		// Always French, whatever the default locale.
		return "fichier .programdata non trouvé";
	}

}
