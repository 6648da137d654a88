package fr.lorlero.ibmc.paradise.core.utils;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.ParadiseID;

import java.io.Serializable;

/**
 * One residue of a molecule, given by its position counted from 1. Two residues are equal when
 * they sit at the same position of the same molecule (same ParadiseID).
 */
public class Residue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int absolutePosition;
	private final Molecule molecule;

	public Residue(int absolutePosition, Molecule molecule) {
		this.absolutePosition = absolutePosition;
		this.molecule = molecule;
	}

	public int getAbsolutePosition() {
		return absolutePosition;
	}

	public Molecule getMolecule() {
		return molecule;
	}

	/**
	 * The molecule's own ParadiseID instance.
	 */
	public ParadiseID getMoleculeId() {
		return molecule.getParadiseID();
	}

	/**
	 * The residue letter in the molecule's sequence.
	 */
	public char getSymbol() {
		return molecule.getSymbol(absolutePosition);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Residue)) return false;
		Residue r = (Residue)o;
		// Residues of two Molecule objects whose ParadiseIDs are equal count as equal, whatever
		// else differs between the objects.
		return r.absolutePosition == absolutePosition && r.getMoleculeId().equals(getMoleculeId());
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal residues always hash alike.
		return 31 * getMoleculeId().hashCode() + absolutePosition;
	}

	@Override
	public String toString() {
		// Symbol then position: an A at position 12 prints as "A12".
		return "" + getSymbol() + absolutePosition;
	}

}
