package fr.lorlero.ibmc.paradise.core.features;

import fr.lorlero.ibmc.paradise.ArchitectureException;
import fr.lorlero.ibmc.paradise.BiologicalSymbolException;
import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.ParadiseFeature;
import fr.lorlero.ibmc.paradise.core.utils.Residue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Creates and copies features. Each new feature is registered with the molecules it annotates and
 * with its parent feature, so callers never add it themselves.
 */
public class FeatureFactory {

	private static final FeatureFactory INSTANCE = new FeatureFactory();

	private FeatureFactory() {
	}

	public static FeatureFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds the feature to every molecule it has a location on. Residue2D is created without this,
	 * so it never reaches the molecules.
	 */
	private static <F extends ParadiseFeature> F register(F feature) {
		for (Molecule m : feature.getMolecules()) m.addFeature(feature);
		return feature;
	}

	/**
	 * An empty secondary structure on the molecules.
	 */
	public SecondaryStructure createSecondaryStructure(String name, Collection<? extends Molecule> molecules) {
		return register(new SecondaryStructure(name, molecules));
	}

	/**
	 * An intramolecular helix. The location holds both strands: its positions, sorted, split in
	 * two halves, the lower one being strand 1.
	 */
	public Helix createHelix(String name, SecondaryStructure parent, Molecule m, Location location) throws ArchitectureException {
		int[] positions = location.getPositions();
		// An odd count cannot split into two equal strands, so it is rejected before any helix
		// exists.
		if (positions.length % 2 != 0) throw new ArchitectureException("The two strands need to have the same length");
		// E.g. positions 3,4,5,18,19,20 give strand 1 = 3..5 and strand 2 = 18..20.
		int half = positions.length / 2;
		return createHelix(name, parent, m, locationOf(positions, 0, half), m, locationOf(positions, half, positions.length));
	}

	/**
	 * A helix made of strand l1 on m1 and strand l2 on m2, paired antiparallel: the i-th residue
	 * of l1 from its 5' end pairs with the i-th residue of l2 from its 3' end. The pairs are cis
	 * Watson-Crick/Watson-Crick.
	 */
	public Helix createHelix(String name, SecondaryStructure parent, Molecule m1, Location l1, Molecule m2, Location l2) throws ArchitectureException {
		Helix h = newHelix(name, parent, m1, l1, m2, l2);
		int[] p1 = l1.getPositions();
		int[] p2 = l2.getPositions();
		// Pairs follow l1, and p2 is read from its end, so l1 = 3..5 with l2 = 18..20 pairs 3-20,
		// 4-19 and 5-18. Equal lengths were already checked in newHelix.
		for (int i = 0; i < p1.length; i++) {
			addPair(new BaseBaseInteraction('W', 'W', 'C', 0, h, new Residue(p1[i], m1), new Residue(p2[p2.length - 1 - i], m2)));
		}
		return h;
	}

	private Helix newHelix(String name, SecondaryStructure parent, Molecule m1, Location l1, Molecule m2, Location l2) throws ArchitectureException {
		if (l1.getLength() != l2.getLength()) throw new ArchitectureException("The two strands need to have the same length");
		// The length check comes first, so a rejected helix never reaches the molecules or the
		// parent.
		Helix h = register(new Helix(name, parent, m1, l1, m2, l2));
		parent.addHelix(h);
		return h;
	}

	private static Location locationOf(int[] positions, int from, int to) {
		Location l = new Location(1, 0);
		for (int i = from; i < to; i++) l = new Location(l, new Location(positions[i]));
		return l;
	}

	public SingleStrand createSingleStrand(String name, SecondaryStructure parent, Molecule m, Location l) {
		SingleStrand ss = register(new SingleStrand(name, parent, m, l));
		parent.addSingleStrand(ss);
		return ss;
	}

	/**
	 * An intramolecular pair: the location holds its two positions, the lower one being
	 * getResidue() (with edge1) and the higher one getPartnerResidue() (with edge2). The parent is
	 * the helix the pair belongs to, or the secondary structure for a tertiary interaction.
	 */
	public BaseBaseInteraction createBaseBaseInteraction(char edge1, char edge2, char orientation, int dominant, ParadiseFeature parent, Molecule m, Location l) throws BiologicalSymbolException {
		// Only the first two positions are read. Extra ones are ignored, and fewer than two throw
		// ArrayIndexOutOfBoundsException.
		int[] positions = l.getPositions();
		return createPair(edge1, edge2, orientation, dominant, parent, new Residue(positions[0], m), new Residue(positions[1], m));
	}

	/**
	 * A pair between position l1 of m1 (getResidue(), edge1) and position l2 of m2
	 * (getPartnerResidue(), edge2).
	 */
	public BaseBaseInteraction createBaseBaseInteraction(char edge1, char edge2, char orientation, int dominant, ParadiseFeature parent, Molecule m1, Location l1, Molecule m2, Location l2) throws BiologicalSymbolException {
		// Only the start of each location is used.
		return createPair(edge1, edge2, orientation, dominant, parent, new Residue(l1.getStart(), m1), new Residue(l2.getStart(), m2));
	}

	private BaseBaseInteraction createPair(char edge1, char edge2, char orientation, int dominant, ParadiseFeature parent, Residue r1, Residue r2) throws BiologicalSymbolException {
		// The codes are checked before the pair is built, so an invalid one leaves nothing
		// registered.
		if (BaseBaseInteraction.EDGES.indexOf(edge1) < 0 || BaseBaseInteraction.EDGES.indexOf(edge2) < 0)
			throw new BiologicalSymbolException("Unknown edge: " + edge1 + edge2 + " (expected one of " + BaseBaseInteraction.EDGES + ")");
		if (BaseBaseInteraction.ORIENTATIONS.indexOf(orientation) < 0)
			throw new BiologicalSymbolException("Unknown orientation: " + orientation + " (expected one of " + BaseBaseInteraction.ORIENTATIONS + ")");
		return addPair(new BaseBaseInteraction(edge1, edge2, orientation, dominant, parent, r1, r2));
	}

	/**
	 * The parent's type decides the list: a Helix parent takes the pair into its pairs, a
	 * SecondaryStructure parent takes it as a tertiary interaction.
	 */
	private static BaseBaseInteraction addPair(BaseBaseInteraction interaction) {
		register(interaction);
		for (Helix h : interaction.getParentFeatures(Helix.class)) h.addBaseBaseInteraction(interaction);
		for (SecondaryStructure ss : interaction.getParentFeatures(SecondaryStructure.class)) ss.addTertiaryInteraction(interaction);
		return interaction;
	}

	/**
	 * An empty drawing of the structure, which becomes the structure's display.
	 */
	public SecondaryStructureDisplay createSecondaryStructureDisplay(String name, SecondaryStructure ss) {
		SecondaryStructureDisplay display = register(new SecondaryStructureDisplay(name, ss, ss.getMolecules()));
		// Replaces any display the structure already had.
		ss.setDisplay(display);
		return display;
	}

	/**
	 * Places a residue of the drawing at x, y.
	 */
	public Residue2D createResidue2D(SecondaryStructureDisplay display, Molecule m, int position, double x, double y) {
		// Not added to the molecule's features; only the display holds it.
		Residue2D r = new Residue2D(display, new Residue(position, m), x, y);
		display.addResidue2D(r);
		return r;
	}

	/**
	 * An alignment of the molecules, one gapped row each ('-' for gaps). Molecule 0 is the
	 * reference, whose secondary structure may be given.
	 */
	public StructuralAlignment createStructuralAlignment(String name, List<? extends Molecule> molecules, List<String> alignedSequences, SecondaryStructure referenceStructure) {
		return register(new StructuralAlignment(name, molecules, alignedSequences, referenceStructure));
	}

	/**
	 * A 3D structure holding the molecules, each under its chain label.
	 */
	public TertiaryStructure createTertiaryStructure(String name, List<? extends Molecule> molecules, List<String> chainLabels) {
		return register(new TertiaryStructure(name, molecules, chainLabels));
	}

	/**
	 * The target with the same ParadiseID as the molecule.
	 */
	private static Molecule target(Collection<Molecule> targets, Molecule m) {
		for (Molecule t : targets) {
			// The first equal target wins. If none matches, IllegalArgumentException is thrown.
			if (t.equals(m)) return t;
		}
		throw new IllegalArgumentException("No target molecule for " + m.getName());
	}

	/**
	 * Copies the structure, its helices with their own pairs, its single strands, its tertiary
	 * interactions and its display onto the targets with the same ParadiseIDs as its molecules
	 * (the source usually comes from a message, so its molecules are other instances). With
	 * select, the copy is also added to the selected features of those targets.
	 */
	public SecondaryStructure copySecondaryStructure(Collection<Molecule> targets, SecondaryStructure src, boolean select) {
		List<Molecule> molecules = new ArrayList<Molecule>();
		// All the structure's molecules are resolved before the copy is created, so a missing one
		// fails with nothing registered. Later lookups for helices or pairs can still fail after
		// the copy is registered.
		for (Molecule m : src.getMolecules()) molecules.add(target(targets, m));
		SecondaryStructure copy = createSecondaryStructure(src.getName(), molecules);
		try {
			for (Helix h : src.getHelices()) {
				// newHelix is used instead of createHelix, so the source pairs are copied as they
				// are rather than regenerated as cis Watson-Crick pairs.
				Helix newHelix = newHelix(h.getName(), copy, target(targets, h.getStrandMolecule(0)), h.getStrand(0), target(targets, h.getStrandMolecule(1)), h.getStrand(1));
				for (BaseBaseInteraction interaction : h.getBaseBaseInteractions()) copyPair(targets, interaction, newHelix);
			}
		}
		catch (ArchitectureException e) {
			// the source helix was built with the same rules
			throw new IllegalStateException(e);
		}
		for (SingleStrand ss : src.getSingleStrands()) {
			// A single strand lies on one molecule, so the first molecule is the only one.
			Molecule m = ss.getMolecules().get(0);
			createSingleStrand(ss.getName(), copy, target(targets, m), ss.getFullLocation(m));
		}
		for (BaseBaseInteraction interaction : src.getTertiaryInteractions()) copyPair(targets, interaction, copy);
		// Copied last, as the display of the copy rather than of src.
		if (src.getDisplay() != null) copySecondaryStructureDisplay(targets, src.getDisplay(), copy);
		if (select) {
			for (Molecule m : molecules) m.addSelectedFeature(copy);
		}
		return copy;
	}

	private static void copyPair(Collection<Molecule> targets, BaseBaseInteraction interaction, ParadiseFeature parent) {
		Residue r = interaction.getResidue();
		Residue p = interaction.getPartnerResidue();
		// Built directly, so createPair's edge and orientation checks are skipped; the codes come
		// from an existing pair.
		addPair(new BaseBaseInteraction(interaction.getEdge1(), interaction.getEdge2(), interaction.getOrientation(), interaction.getDominant(), parent,
				new Residue(r.getAbsolutePosition(), target(targets, r.getMolecule())), new Residue(p.getAbsolutePosition(), target(targets, p.getMolecule()))));
	}

	/**
	 * Copies the drawing onto the targets with the same ParadiseIDs as its molecules, as the
	 * display of ss.
	 */
	public SecondaryStructureDisplay copySecondaryStructureDisplay(Collection<Molecule> targets, SecondaryStructureDisplay src, SecondaryStructure ss) {
		List<Molecule> molecules = new ArrayList<Molecule>();
		for (Molecule m : src.getMolecules()) molecules.add(target(targets, m));
		SecondaryStructureDisplay copy = register(new SecondaryStructureDisplay(src.getName(), ss, molecules));
		for (Residue2D r : src.getResidues2D()) {
			// A Residue2D holds exactly one residue, so the first is the whole.
			Residue residue = r.getResidues().iterator().next();
			createResidue2D(copy, target(targets, residue.getMolecule()), residue.getAbsolutePosition(), r.getX(), r.getY());
		}
		ss.setDisplay(copy);
		return copy;
	}

}
