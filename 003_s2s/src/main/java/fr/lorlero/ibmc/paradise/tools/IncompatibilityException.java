package fr.lorlero.ibmc.paradise.tools;

/**
 * Raised when something answers at the platform address but an agent container can't join it.
 */
public class IncompatibilityException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * No cause is kept; the message names the address that failed.
	 */
	public IncompatibilityException(String message) {
		super(message);
	}
}
