package fr.lorlero.ibmc.paradise.tools;

/**
 * Raised when no platform answers at the address a working session is asked to join.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause keeps the socket error of the failed connect.
	 */
	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
