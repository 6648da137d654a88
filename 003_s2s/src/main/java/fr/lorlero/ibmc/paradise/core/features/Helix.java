package fr.lorlero.ibmc.paradise.core.features;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.utils.Residue;

import java.util.ArrayList;
import java.util.List;

/**
 * Two paired strands, on one molecule or on two. Strand 1 and strand 2 run antiparallel: the
 * 5' end of strand 1 pairs with the 3' end of strand 2.
 */
public class Helix extends StructuralDomain {

	private static final long serialVersionUID = 1L;

	private final Molecule[] strandMolecules;
	private final Location[] strands;
	private final List<BaseBaseInteraction> baseBaseInteractions;

	Helix(String name, SecondaryStructure parent, Molecule m1, Location l1, Molecule m2, Location l2) {
		super(name);
		this.strandMolecules = new Molecule[] {m1, m2};
		this.strands = new Location[] {new Location(l1), new Location(l2)};
		this.baseBaseInteractions = new ArrayList<BaseBaseInteraction>();
		addLocation(m1, l1);
		addLocation(m2, l2);
		addParentFeature(parent);
	}

	/**
	 * Strand is 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
	 */
	Molecule getStrandMolecule(int strand) {
		return strandMolecules[strand];
	}

	Location getStrand(int strand) {
		return new Location(strands[strand]);
	}

	void addBaseBaseInteraction(BaseBaseInteraction interaction) {
		baseBaseInteractions.add(interaction);
	}

	/**
	 * Only drops the pair from this helix's list; removing it from the molecules is left to
	 * SecondaryStructure.
	 */
	void removeBaseBaseInteraction(BaseBaseInteraction interaction) {
		baseBaseInteractions.remove(interaction);
	}

	/**
	 * The 5' ends of strand 1 and strand 2.
	 */
	public Residue[] get5PrimeEnds() {
		// Each 5' end is the start of its strand's location on that strand's molecule, which may
		// differ between the two strands.
		return new Residue[] {new Residue(strands[0].getStart(), strandMolecules[0]), new Residue(strands[1].getStart(), strandMolecules[1])};
	}

	/**
	 * The 3' ends of strand 1 and strand 2.
	 */
	public Residue[] get3PrimeEnds() {
		return new Residue[] {new Residue(strands[0].getEnd(), strandMolecules[0]), new Residue(strands[1].getEnd(), strandMolecules[1])};
	}

	/**
	 * The 5' end of the strand that ends with the given 3' end, or null if it is no 3' end of
	 * this helix.
	 */
	public Residue get5PrimeEnd(Residue threePrimeEnd) {
		Residue[] threePrimeEnds = get3PrimeEnds();
		for (int i = 0; i < 2; i++) {
			// Either strand's 3' end matches; the index then picks the 5' end of that same strand.
			if (threePrimeEnds[i].equals(threePrimeEnd)) return get5PrimeEnds()[i];
		}
		return null;
	}

	/**
	 * Returns a new list of the base pairs of the helix.
	 */
	public List<BaseBaseInteraction> getBaseBaseInteractions() {
		return new ArrayList<BaseBaseInteraction>(baseBaseInteractions);
	}

	@Override
	public List<Residue> getResidues() {
		List<Residue> residues = new ArrayList<Residue>();
		for (int i = 0; i < 2; i++) {
			// Strand 1 comes first, then strand 2, so the list holds both strands' residues, twice
			// a strand's length.
			for (int p : strands[i].getPositions()) residues.add(new Residue(p, strandMolecules[i]));
		}
		return residues;
	}

}
