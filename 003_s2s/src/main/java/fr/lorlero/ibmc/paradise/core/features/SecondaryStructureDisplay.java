package fr.lorlero.ibmc.paradise.core.features;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.ParadiseFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawing of a secondary structure: the x/y place of its residues.
 */
public class SecondaryStructureDisplay extends ParadiseFeature {

	private static final long serialVersionUID = 1L;

	private final List<Residue2D> residues2D = new ArrayList<Residue2D>();

	SecondaryStructureDisplay(String name, SecondaryStructure secondaryStructure, List<Molecule> molecules) {
		super(name);
		// The molecules are passed in rather than taken from the structure, so a copy can sit on
		// target molecules.
		for (Molecule m : molecules) addLocation(m, new Location(1, m.getLength()));
		addParentFeature(secondaryStructure);
	}

	void addResidue2D(Residue2D residue2D) {
		residues2D.add(residue2D);
	}

	/**
	 * Returns a new list of the placed residues.
	 */
	public List<Residue2D> getResidues2D() {
		return new ArrayList<Residue2D>(residues2D);
	}

}
