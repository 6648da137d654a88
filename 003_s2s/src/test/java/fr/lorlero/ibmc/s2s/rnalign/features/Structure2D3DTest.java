/*
 * Builds one RNA with a helix, a lone nested pair and two pairs that cross the helix, aligns it
 * with one gap column, and checks the bracket text and base-pair lists that Alignment derives in
 * its Structure2D3D.
 */
package fr.lorlero.ibmc.s2s.rnalign.features;

import static org.junit.Assert.assertEquals;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.features.FeatureFactory;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class Structure2D3DTest {

	/**
	 * Nested pairs become brackets, a crossing pair letters; calculateBasePairs reads them back
	 * with column and residue indices across the gap, stacked pairs sharing a helix.
	 */
	@Test
	public void calculateBasePairsReadsBracketsAndPseudoknotLetters() throws Exception {
		FeatureFactory factory = FeatureFactory.getInstance();
		// Residues are numbered from 1: the helix pairs 1-8 and 2-7, and the lone pairs are 3-4,
		// 5-11 and 6-10.
		RNA ref = new RNA("ref", "GGAAGGCCAUU");
		SecondaryStructure ss = factory.createSecondaryStructure("ss", Arrays.asList(ref));
		factory.createHelix("H1", ss, ref, new Location(new Location(1, 2), new Location(7, 8)));
		factory.createBaseBaseInteraction('W', 'W', 'C', 0, ss, ref, new Location(new Location(3), new Location(4)));
		factory.createBaseBaseInteraction('W', 'W', 'C', 0, ss, ref, new Location(new Location(5), new Location(11)));
		factory.createBaseBaseInteraction('W', 'H', 'T', 0, ss, ref, new Location(new Location(6), new Location(10)));
		// The gap in column 3 moves residues 4 to 11 one column right of their own number.
		Alignment alignment = new Alignment(null, factory.createStructuralAlignment("sa", Arrays.asList(ref),
				Arrays.asList("GGA-AGGCCAUU"), ss), ref, ss);

		Structure2D3D structure = alignment.getStructure2D3D();
		// Column by column, residues 1 to 3 open brackets, column 3 is the gap, residue 4 closes
		// 3, residues 5 and 6 are upper-case letters closed by the lower-case letters of 11 and
		// 10, and 7 and 8 close 2 and 1.
		assertEquals("(((-)AA)).aa", structure.getSequence());
		// Each entry reads column/residue of one end, then of its partner, then the helix index:
		// for example, "0/1-8/8:1" is residue 1 in column 0 paired with residue 8, which sits in
		// column 8 after the gap.
		assertEquals(Arrays.asList("2/3-4/4:0", "1/2-7/7:1", "0/1-8/8:1"), pairs(structure.basePairs));
		assertEquals(Arrays.asList("6/6-10/10:0", "5/5-11/11:0"), pairs(structure.pknotBasePairs));
	}

	/**
	 * Renders each pair in the form compared above.
	 */
	private static List<String> pairs(List<Structure2D3D.BasePair> basePairs) {
		List<String> pairs = new ArrayList<String>();
		for (Structure2D3D.BasePair p : basePairs)
			pairs.add(p.baseAbs + "/" + p.baseReal + "-" + p.partnerBaseAbs + "/" + p.partnerBaseReal + ":" + p.helixIndex);
		return pairs;
	}

}
