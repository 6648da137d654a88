package fr.lorlero.ibmc.paradise.core.features;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.utils.Residue;

import java.util.ArrayList;
import java.util.List;

/**
 * Unpaired residues of one molecule, from its 5' end to its 3' end.
 */
public class SingleStrand extends StructuralDomain {

	private static final long serialVersionUID = 1L;

	private final Molecule molecule;

	SingleStrand(String name, SecondaryStructure parent, Molecule molecule, Location location) {
		super(name);
		this.molecule = molecule;
		addLocation(molecule, location);
		addParentFeature(parent);
	}

	/**
	 * The lowest position of the strand.
	 */
	public int get5PrimeEnd() {
		// The 5' end is the start of the location on the one molecule the strand lies on.
		return getFullLocation(molecule).getStart();
	}

	/**
	 * The highest position of the strand.
	 */
	public int get3PrimeEnd() {
		return getFullLocation(molecule).getEnd();
	}

	@Override
	public List<Residue> getResidues() {
		List<Residue> residues = new ArrayList<Residue>();
		for (int p : getFullLocation(molecule).getPositions()) residues.add(new Residue(p, molecule));
		return residues;
	}

}
