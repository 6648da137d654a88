package fr.lorlero.ibmc.paradise.core;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identifies a molecule across copies: a molecule read back from a message or a file keeps the
 * identifier of the original, and two identifiers are equal when their texts are.
 */
public final class ParadiseID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	/**
	 * Creates a new identifier, unique to this one.
	 */
	public ParadiseID() {
		this.id = UUID.randomUUID().toString();
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash both use only the text, so an identifier read back from a message
		// equals and hashes like the original.
		return o instanceof ParadiseID && ((ParadiseID)o).id.equals(this.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}

}
