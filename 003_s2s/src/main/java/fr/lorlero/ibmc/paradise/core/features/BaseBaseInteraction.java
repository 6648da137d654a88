package fr.lorlero.ibmc.paradise.core.features;

import fr.lorlero.ibmc.paradise.BiologicalSymbolException;
import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.ParadiseFeature;
import fr.lorlero.ibmc.paradise.core.utils.Residue;

import java.util.ArrayList;
import java.util.List;

/**
 * A pair between two bases. Each base meets the other by one edge ('W' Watson-Crick, 'H'
 * Hoogsteen, 'S' sugar, '?' unknown), and the two glycosidic bonds are cis ('C') or trans ('T')
 * ('?' unknown). A pair whose parent is a helix is a secondary interaction; one whose parent is the
 * secondary structure itself is a tertiary interaction.
 */
public class BaseBaseInteraction extends ParadiseFeature {

	private static final long serialVersionUID = 1L;

	/**
	 * The allowed codes are checked in FeatureFactory.createPair, not in the constructor, so
	 * copyPair passes the source codes through unchecked.
	 */
	static final String EDGES = "WHS?";
	static final String ORIENTATIONS = "CT?";

	private final Residue residue;
	private final Residue partnerResidue;
	private final char edge1;
	private final char edge2;
	private final char orientation;
	private final int dominant;
	private final List<String> atomAtomInteractions;

	BaseBaseInteraction(char edge1, char edge2, char orientation, int dominant, ParadiseFeature parent, Residue residue, Residue partnerResidue) {
		super("Base-base interaction");
		this.edge1 = edge1;
		this.edge2 = edge2;
		this.orientation = orientation;
		this.dominant = dominant;
		this.residue = residue;
		this.partnerResidue = partnerResidue;
		this.atomAtomInteractions = new ArrayList<String>();
		addLocation(residue.getMolecule(), new Location(residue.getAbsolutePosition()));
		addLocation(partnerResidue.getMolecule(), new Location(partnerResidue.getAbsolutePosition()));
		addParentFeature(parent);
	}

	public Residue getResidue() {
		return residue;
	}

	public Residue getPartnerResidue() {
		return partnerResidue;
	}

	/**
	 * The edge of getResidue() in the pair.
	 */
	public char getEdge1() {
		return edge1;
	}

	/**
	 * The edge of getPartnerResidue() in the pair.
	 */
	public char getEdge2() {
		return edge2;
	}

	public char getOrientation() {
		return orientation;
	}

	public int getDominant() {
		return dominant;
	}

	/**
	 * True for a pair that belongs to a helix.
	 */
	public boolean isSecondaryInteraction() {
		return !getParentFeatures(Helix.class).isEmpty();
	}

	/**
	 * Works out the hydrogen bonds of the pair, as "atom of the residue-atom of the partner".
	 * Cis Watson-Crick/Watson-Crick pairs A-U, G-C and G-U get their bonds; other pairs get none.
	 * @throws BiologicalSymbolException if a base is no A, C, G or U (T is read as U)
	 */
	public void generateAtomAtomInteractions() throws BiologicalSymbolException {
		// Both bases are checked before the edge test, so an unknown symbol throws even for a pair
		// that gets no bonds, and the previous list is kept.
		char b1 = base(residue);
		char b2 = base(partnerResidue);
		atomAtomInteractions.clear();
		if (edge1 != 'W' || edge2 != 'W' || orientation != 'C') return;
		String[] bonds = bonds(b1, b2);
		boolean reversed = false;
		// Only one order of each pair is listed. For C-G, U-A or U-G the table is read the other
		// way and each bond is written with this residue's atom first, e.g. C-G gives N3-N1, O2-N2
		// and N4-O6.
		if (bonds == null) {
			bonds = bonds(b2, b1);
			reversed = true;
		}
		if (bonds == null) return;
		// Table entries come in twos, so every table must have an even length.
		for (int i = 0; i < bonds.length; i += 2) {
			atomAtomInteractions.add(reversed ? bonds[i + 1] + "-" + bonds[i] : bonds[i] + "-" + bonds[i + 1]);
		}
	}

	private static char base(Residue r) throws BiologicalSymbolException {
		char b = Character.toUpperCase(r.getSymbol());
		if (b == 'T') b = 'U';
		if ("ACGU".indexOf(b) < 0) throw new BiologicalSymbolException("Unknown nucleotide '" + r.getSymbol() + "' at position " + r.getAbsolutePosition());
		return b;
	}

	/**
	 * Bonded atoms as pairs (atom of b1, atom of b2), or null when this order is not listed.
	 */
	private static String[] bonds(char b1, char b2) {
		if (b1 == 'G' && b2 == 'C') return new String[] {"N1", "N3", "N2", "O2", "O6", "N4"};
		if (b1 == 'A' && b2 == 'U') return new String[] {"N6", "O4", "N1", "N3"};
		if (b1 == 'G' && b2 == 'U') return new String[] {"O6", "N3", "N1", "O2"};
		return null;
	}

	/**
	 * The hydrogen bonds found by the last generateAtomAtomInteractions(), e.g. "N1-N3".
	 */
	public List<String> getAtomAtomInteractions() {
		// A copy, so callers cannot change the stored bonds.
		return new ArrayList<String>(atomAtomInteractions);
	}

}
