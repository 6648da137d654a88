package fr.lorlero.ibmc.paradise;

/**
 * Thrown when a biological symbol is not known: a residue that is no nucleotide, or an
 * interaction edge or orientation outside the accepted letters.
 */
public class BiologicalSymbolException extends Exception {

	/**
	 * Exception is Serializable; a fixed id keeps its serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public BiologicalSymbolException(String message) {
		super(message);
	}

}
