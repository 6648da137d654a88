package fr.lorlero.ibmc.paradise.core.features;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.ParadiseFeature;
import fr.lorlero.ibmc.paradise.core.utils.Residue;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawing of a secondary structure: the x/y place of its residues.
 */
public class SecondaryStructureDisplay extends ParadiseFeature {

	private static final long serialVersionUID = 1L;

	private final SecondaryStructure secondaryStructure;
	private final List<Residue2D> residues2D = new ArrayList<Residue2D>();

	SecondaryStructureDisplay(String name, SecondaryStructure secondaryStructure, List<Molecule> molecules) {
		super(name);
		this.secondaryStructure = secondaryStructure;
		for (Molecule m : molecules) addLocation(m, new Location(1, m.getLength()));
		addParentFeature(secondaryStructure);
	}

	void addResidue2D(Residue2D residue2D) {
		residues2D.add(residue2D);
	}

	public SecondaryStructure getSecondaryStructure() {
		return secondaryStructure;
	}

	/**
	 * Returns a new list of the placed residues.
	 */
	public List<Residue2D> getResidues2D() {
		return new ArrayList<Residue2D>(residues2D);
	}

	/**
	 * The place of the residue, or null if the drawing does not place it.
	 */
	public Residue2D getResidue2D(Residue residue) {
		for (Residue2D r : residues2D) {
			if (r.getResidues().contains(residue)) return r;
		}
		return null;
	}

}
