package fr.lorlero.ibmc.paradise.core.features;

import fr.lorlero.ibmc.paradise.core.ParadiseFeature;
import fr.lorlero.ibmc.paradise.core.utils.Residue;

import java.util.List;

/**
 * A run of residues with one structural role: a helix or a single strand.
 */
public abstract class StructuralDomain extends ParadiseFeature {

	private static final long serialVersionUID = 1L;

	StructuralDomain(String name) {
		super(name);
	}

	/**
	 * Returns a new list of the residues of the domain, each strand from 5' to 3'.
	 */
	public abstract List<Residue> getResidues();

	/**
	 * The number of residues.
	 */
	public int getLength() {
		// Builds the whole residue list on each call, and so does contains().
		return getResidues().size();
	}

	public boolean contains(Residue r) {
		return getResidues().contains(r);
	}

}
