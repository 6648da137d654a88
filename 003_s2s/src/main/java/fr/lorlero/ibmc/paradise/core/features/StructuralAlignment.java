package fr.lorlero.ibmc.paradise.core.features;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.ParadiseFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * An alignment of molecules: one row per molecule, its sequence with '-' for gaps. The first
 * molecule is the reference, and the reference structure is its secondary structure (may be
 * null).
 */
public class StructuralAlignment extends ParadiseFeature {

	private static final long serialVersionUID = 1L;

	private final List<String> alignedSequences;
	private final SecondaryStructure referenceStructure;

	StructuralAlignment(String name, List<? extends Molecule> molecules, List<String> alignedSequences, SecondaryStructure referenceStructure) {
		super(name);
		this.alignedSequences = new ArrayList<String>(alignedSequences);
		this.referenceStructure = referenceStructure;
		for (Molecule m : molecules) addLocation(m, new Location(1, m.getLength()));
	}

	/**
	 * The row of the molecule, with '-' for gaps, or null if the molecule is not aligned.
	 */
	public String getAlignedSequence(Molecule m) {
		// Rows are matched to molecules by index in getMolecules(), so both lists must share the
		// same order. A molecule found twice gets its first row.
		int index = getMolecules().indexOf(m);
		return index < 0 ? null : alignedSequences.get(index);
	}

	public Molecule getReferenceMolecule() {
		// Throws if the alignment holds no molecule.
		return getMolecules().get(0);
	}

	public SecondaryStructure getReferenceStructure() {
		return referenceStructure;
	}

}
