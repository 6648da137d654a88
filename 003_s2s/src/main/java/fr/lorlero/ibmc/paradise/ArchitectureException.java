package fr.lorlero.ibmc.paradise;

/**
 * Thrown when a structure cannot be built as asked, for example a helix whose two strands differ in
 * length.
 */
public class ArchitectureException extends Exception {

	/**
	 * Exception is Serializable; a fixed id keeps its serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public ArchitectureException(String message) {
		super(message);
	}

}
