package fr.lorlero.ibmc.s2s.ssviewer.features;

/**
 * An interaction drawn between two residues of the 2D view
 */
public interface Interaction2D {

	/**
	 * BaseBaseInteraction2D returns null for a residue the display does not place.
	 */
	Residue2D getResidue();

	Residue2D getPartnerResidue();

}
