package fr.lorlero.ibmc.paradise.core.io;

/**
 * Thrown when a file cannot be read as the format its reader expects.
 */
public class FileParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause carries the reader's own error; no message of its own is added.
	 */
	public FileParsingException(Throwable cause) {
		super(cause);
	}

}
