package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.paradise.core.ParadiseID;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.GraphicContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one Residue2D for each residue placed by a secondary structure display, found by molecule
 * and absolute position
 */
public class Residues2DRepository {

	private Map<ParadiseID, Map<Integer, Residue2D>> residues;

	/**
	 * Creates the 2D residues of every residue the display places.
	 */
	public Residues2DRepository(SecondaryStructureDisplay display, Mediator mediator, GraphicContext gc) {
		residues = new HashMap<ParadiseID, Map<Integer, Residue2D>>();
		for (fr.lorlero.ibmc.paradise.core.features.Residue2D feature : display.getResidues2D()) {
			// Keyed by the feature's first residue, the same one Residue2D keeps.
			Residue r = feature.getResidues().iterator().next();
			// Each molecule's map is created on first use.
			Map<Integer, Residue2D> molecule = residues.get(r.getMoleculeId());
			if (molecule == null) {
				molecule = new HashMap<Integer, Residue2D>();
				residues.put(r.getMoleculeId(), molecule);
			}
			// A later feature at the same molecule and position replaces the earlier one.
			molecule.put(r.getAbsolutePosition(), new Residue2D(feature, this, mediator, gc));
		}
	}

	/**
	 * Returns the residue of the molecule at the given absolute position, or null if the display
	 * does not place it
	 */
	public Residue2D getResidue(ParadiseID moleculeId, int absolutePosition) {
		Map<Integer, Residue2D> molecule = residues.get(moleculeId);
		// An unknown molecule and an unplaced position both give null.
		return molecule == null ? null : molecule.get(absolutePosition);
	}

	public Residue2D getResidue(Residue residue) {
		return getResidue(residue.getMoleculeId(), residue.getAbsolutePosition());
	}

}
