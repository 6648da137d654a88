/*
 * Holds the x/y place of one residue in a drawing. Built with its residue and coordinates, it
 * annotates that single position and hangs under its display; only the coordinates change
 * afterwards, through setCoordinates.
 */
package fr.lorlero.ibmc.paradise.core.features;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.ParadiseFeature;
import fr.lorlero.ibmc.paradise.core.utils.Residue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The place of one residue in the drawing of a secondary structure.
 */
public class Residue2D extends ParadiseFeature {

	private static final long serialVersionUID = 1L;

	private final Residue residue;
	private double x;
	private double y;

	Residue2D(SecondaryStructureDisplay parent, Residue residue, double x, double y) {
		super("Residue 2D");
		this.residue = residue;
		this.x = x;
		this.y = y;
		addLocation(residue.getMolecule(), new Location(residue.getAbsolutePosition()));
		// Only the link to the parent is made here; the display lists this residue when
		// FeatureFactory.createResidue2D calls addResidue2D.
		addParentFeature(parent);
	}

	/**
	 * Returns a new collection holding the residue.
	 */
	public Collection<Residue> getResidues() {
		List<Residue> residues = new ArrayList<Residue>();
		residues.add(residue);
		return residues;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setCoordinates(double x, double y) {
		this.x = x;
		this.y = y;
	}

}
