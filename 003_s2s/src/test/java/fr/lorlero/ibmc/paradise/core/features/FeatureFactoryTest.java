/*
 * Exercises the feature factory on a 15-residue hairpin RNA. The tests create helices, single
 * strands and base-base interactions inside a secondary structure, and check that each is
 * registered on the molecule and on the structure. They check that removal unregisters them, and
 * that bad edge symbols or unknown bases raise errors. A last test checks that a structure read
 * back from serialized bytes is copied onto local molecule instances. JUnit builds a new test
 * instance for each method, so every test starts from an RNA and a structure that have no features
 * yet.
 */
package fr.lorlero.ibmc.paradise.core.features;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.lorlero.ibmc.paradise.ArchitectureException;
import fr.lorlero.ibmc.paradise.BiologicalSymbolException;
import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.ParadiseFeature;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.utils.Residue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The factory as Model2D and the answer behaviours use it.
 */
public class FeatureFactoryTest {

	private final FeatureFactory factory = FeatureFactory.getInstance();
	/**
	 * Positions 1-4 read GGGC and 9-12 read GCCC, so the antiparallel pairs 1-12, 2-11, 3-10 and
	 * 4-9 are all G-C.
	 */
	private final RNA rna = new RNA("hairpin", "GGGCAAAAGCCCAAA");
	private final SecondaryStructure ss = factory.createSecondaryStructure("ss", Arrays.asList(rna));

	/**
	 * Reduces an interaction to its two absolute positions, residue first and partner second, so
	 * the order of pairs can be compared as plain lists.
	 */
	private static List<Integer> pair(BaseBaseInteraction i) {
		return Arrays.asList(i.getResidue().getAbsolutePosition(), i.getPartnerResidue().getAbsolutePosition());
	}

	@Test
	public void helixPairsAntiparallelAndIsRegistered() throws Exception {
		// Model2D hands both strands as one union, the upper strand first.
		Helix h = ss.getFactory().createHelix("Helix", ss, rna, new Location(new Location(9, 12), new Location(1, 4)));
		// The 5' ends are the first residue of each strand, 1 and 9, in position order even though
		// 9-12 was given first; the 3' ends are 4 and 12.
		assertArrayEquals(new Residue[] {new Residue(1, rna), new Residue(9, rna)}, h.get5PrimeEnds());
		assertArrayEquals(new Residue[] {new Residue(4, rna), new Residue(12, rna)}, h.get3PrimeEnds());
		// Residue 12 lies on the strand 9-12, so the 5' end of its strand is 9.
		assertEquals(new Residue(9, rna), h.get5PrimeEnd(new Residue(12, rna)));
		List<List<Integer>> pairs = new ArrayList<List<Integer>>();
		for (BaseBaseInteraction i : h.getBaseBaseInteractions()) {
			pairs.add(pair(i));
			assertTrue(i.isSecondaryInteraction());
			assertTrue(rna.getFeatures(BaseBaseInteraction.class).contains(i));
		}
		// Pairs run antiparallel, with the lowest position of one strand meeting the highest of
		// the other. They come in the order of the first strand.
		assertEquals(Arrays.asList(Arrays.asList(1, 12), Arrays.asList(2, 11), Arrays.asList(3, 10), Arrays.asList(4, 9)), pairs);
		assertEquals(Arrays.asList(h), ss.getHelices());
		assertEquals(Arrays.asList(h), rna.getFeatures(Helix.class));
		// Structure2D3D removes from the list it is given; the structure keeps its pairs.
		ss.getBaseBaseInteractions().clear();
		// Clearing the list that was handed out leaves the four pairs held by the structure, and
		// none of them counts as tertiary.
		assertEquals(4, ss.getBaseBaseInteractions().size());
		assertTrue(ss.getTertiaryInteractions().isEmpty());
		// Removing the helix also removes its four pairs, and the molecule is left with the
		// secondary structure as its only feature.
		ss.removeHelix(h);
		assertTrue(ss.getBaseBaseInteractions().isEmpty());
		assertEquals(Arrays.asList(ss), rna.getFeatures(ParadiseFeature.class));
	}

	@Test(expected = ArchitectureException.class)
	public void helixStrandsOfUnequalLengthAreRefused() throws Exception {
		// Strands of 3 and 4 residues cannot pair one to one, so the factory throws
		// ArchitectureException.
		factory.createHelix("Helix", ss, rna, new Location(1, 3), rna, new Location(9, 12));
	}

	@Test
	public void singleStrandsAndTertiaryPairsAreRegistered() throws Exception {
		SingleStrand strand = factory.createSingleStrand("Single-Strand", ss, rna, new Location(5, 8));
		assertEquals(5, strand.get5PrimeEnd());
		assertEquals(8, strand.get3PrimeEnd());
		assertEquals(4, strand.getLength());
		assertTrue(strand.contains(new Residue(6, rna)));
		// Higher position given first: the lower one still becomes getResidue().
		BaseBaseInteraction bbi = factory.createBaseBaseInteraction('H', 'S', 'T', 1, ss, rna, new Location(new Location(13), new Location(4)));
		assertEquals(Arrays.asList(4, 13), pair(bbi));
		// A pair created on its own rather than through a helix is not a secondary interaction, so
		// the structure lists it among its tertiary interactions.
		assertFalse(bbi.isSecondaryInteraction());
		assertSame(ss, bbi.getParentFeatures(SecondaryStructure.class).get(0));
		assertEquals(Arrays.asList(bbi), ss.getTertiaryInteractions());
		assertEquals(Arrays.asList(strand), rna.getFeatures(SingleStrand.class));
		// Removal through the structure also unregisters the pair from the molecule.
		ss.removeBaseBaseInteraction(bbi);
		assertTrue(rna.getFeatures(BaseBaseInteraction.class).isEmpty());
		ss.removeSingleStrand(strand);
		assertTrue(ss.getSingleStrands().isEmpty());
	}

	@Test
	public void unknownSymbolsRaiseBiologicalSymbolException() throws Exception {
		BaseBaseInteraction gc = factory.createBaseBaseInteraction('W', 'W', 'C', 0, ss, rna, new Location(new Location(1), new Location(4)));
		gc.generateAtomAtomInteractions();
		// Positions 1 and 4 are G and C. With edges W and W, the three generated atom pairs are
		// the G-C hydrogen bonds N1-N3, N2-O2 and O6-N4.
		assertEquals(Arrays.asList("N1-N3", "N2-O2", "O6-N4"), gc.getAtomAtomInteractions());
		try {
			// X is not an edge symbol, so creation itself throws; reaching the next line fails the
			// test.
			factory.createBaseBaseInteraction('X', 'W', 'C', 0, ss, rna, new Location(new Location(1), new Location(4)));
			throw new AssertionError("edge X accepted");
		} catch (BiologicalSymbolException expected) {
		}
		RNA unknown = new RNA("n", "NNGG");
		SecondaryStructure other = factory.createSecondaryStructure("ss", Arrays.asList(unknown));
		try {
			// Position 1 of NNGG is N. The pair is created, but generating its atom pairs throws.
			factory.createBaseBaseInteraction('W', 'W', 'C', 0, other, unknown, new Location(new Location(1), new Location(4))).generateAtomAtomInteractions();
			throw new AssertionError("base N accepted");
		} catch (BiologicalSymbolException expected) {
		}
	}

	@Test
	public void copyMapsAStructureFromAMessageOntoLocalMolecules() throws Exception {
		// The dimer spans two molecules: a helix pairing rna 1-2 with partner 3-4, a strand on rna
		// 3-15, a tertiary pair of rna 5 with partner 1, and one drawn residue at partner position
		// 2.
		RNA partner = new RNA("partner", "GGCC");
		SecondaryStructure dimer = factory.createSecondaryStructure("dimer", Arrays.asList(rna, partner));
		factory.createHelix("Helix", dimer, rna, new Location(1, 2), partner, new Location(3, 4));
		factory.createSingleStrand("Single-Strand", dimer, rna, new Location(3, 15));
		factory.createBaseBaseInteraction('S', 'H', 'C', 0, dimer, rna, new Location(5), partner, new Location(1));
		factory.createResidue2D(factory.createSecondaryStructureDisplay("layout", dimer), partner, 2, 3.5, 7);
		// Marking the structure as selected on rna lets it be found again through
		// getSelectedFeatures on the deserialized molecule.
		rna.addSelectedFeature(dimer);
		// An answer carries other instances of the molecules.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new ArrayList<Molecule>(Arrays.asList(rna)));
		out.close();
		// Deserializing builds a fresh object graph, so the sent structure refers to new instances
		// of rna and partner, not to the local ones.
		Molecule received = ((List<Molecule>)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).get(0);
		SecondaryStructure sent = received.getSelectedFeatures(SecondaryStructure.class).get(0);
		assertNotSame(rna, sent.getMolecules().get(0));

		// The local list holds partner, an unrelated RNA and rna, in that order. The copy still
		// puts rna first and partner second, as the sent structure did, and it refers to these
		// local instances.
		SecondaryStructure copy = sent.getFactory().copySecondaryStructure(Arrays.asList(partner, new RNA("x", "A"), rna), sent, false);
		assertSame(rna, copy.getMolecules().get(0));
		assertSame(partner, copy.getMolecules().get(1));
		Helix h = copy.getHelices().get(0);
		assertEquals(Arrays.asList(rna, partner), h.getMolecules());
		// The copied helix pairs rna 1 with partner 4 and rna 2 with partner 3, antiparallel
		// across the two molecules.
		assertEquals(Arrays.asList(Arrays.asList(1, 4), Arrays.asList(2, 3)), Arrays.asList(pair(h.getBaseBaseInteractions().get(0)), pair(h.getBaseBaseInteractions().get(1))));
		assertSame(partner, h.getBaseBaseInteractions().get(0).getPartnerResidue().getMolecule());
		assertEquals(new Location(3, 15), copy.getSingleStrands().get(0).getFullLocation(rna));
		BaseBaseInteraction tertiary = copy.getTertiaryInteractions().get(0);
		assertEquals('S', tertiary.getEdge1());
		assertSame(partner, tertiary.getPartnerResidue().getMolecule());
		// Three pairs in all: the two helix pairs and the tertiary one.
		assertEquals(3, copy.getBaseBaseInteractions().size());
		Residue2D placed = copy.getDisplay().getResidues2D().get(0);
		assertSame(partner, placed.getResidues().iterator().next().getMolecule());
		assertEquals(3.5, placed.getX(), 0);
		// The copy and its helix are registered on the local molecules, not on the received ones.
		assertTrue(rna.getFeatures(SecondaryStructure.class).contains(copy));
		assertTrue(partner.getFeatures(Helix.class).contains(h));
	}
}
