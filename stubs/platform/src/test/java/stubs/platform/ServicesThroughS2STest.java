package stubs.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.features.FeatureFactory;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;
import fr.lorlero.ibmc.s2s.S2S;
import fr.lorlero.ibmc.s2s.S2SAgent;
import fr.lorlero.ibmc.s2s.rnalign.features.Alignment;
import fr.lorlero.ibmc.s2s.rnalign.features.BiologicalSequence;
import fr.lorlero.ibmc.s2s.ssviewer.features.Model2D;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The services asked through S2SAgent by the window's Analyses menu methods, answered by the stand-in
 * agents in one platform on 127.0.0.1.
 */
public class ServicesThroughS2STest {

	private static final FeatureFactory factory = FeatureFactory.getInstance();
	private static ParadiseWorkingSession session;

	@BeforeClass
	public static void startPlatform() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, Integer.toString(s.getLocalPort()));
		}
		StandInPlatform.launch();
		session = new ParadiseWorkingSession("127.0.0.1");
	}

	private static S2S window() throws Exception {
		return (S2S) new S2SAgent(session).getParadiseTool();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		while (true) {
			try {
				if (condition.call())
					return;
			} catch (NullPointerException | IndexOutOfBoundsException notYet) {
			}
			Thread.sleep(100);
		}
	}

	private static String status(S2S s2s) {
		return ((JLabel) s2s.getProgressMonitor().getComponent(0)).getText();
	}

	private static boolean animated(S2S s2s) {
		return s2s.getProgressMonitor().getComponent(1).isVisible();
	}

	/** Opens an alignment of ref GGGAAACCC (helix 1-3/7-9) and other GG-AAA-CC. */
	private static void openAlignment(S2S s2s) throws Exception {
		RNA ref = new RNA("ref", "GGGAAACCC"), other = new RNA("other", "GGAAACC");
		SecondaryStructure ss = factory.createSecondaryStructure("2D", Arrays.asList(ref));
		factory.createHelix("H1", ss, ref, new Location(new Location(1, 3), new Location(7, 9)));
		File file = File.createTempFile("services", ".s2s");
		file.deleteOnExit();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(factory.createStructuralAlignment("aln", Arrays.asList(ref, other),
					Arrays.asList("GGGAAACCC", "GG-AAA-CC"), ss));
		}
		s2s.openAlignment(file);
		waitFor(() -> s2s.getAlignmentCanvas().getMainAlignment() != null);
	}

	private static String row(Alignment alignment, int index) {
		BiologicalSequence sequence = alignment.getBiologicalSequenceAt(index);
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < sequence.size(); i++)
			row.append(sequence.getSymbol(i).getSymbol());
		return sequence.getMolecule().getName() + " " + row;
	}

	@Test(timeout = 60000)
	public void predictedStructureIsDrawnAndShown() throws Exception {
		S2S s2s = window();
		RNA rna = new RNA("hairpin", "GGGGAAACCCCAA");
		s2s.predictSecondaryStructure(rna);
		// the prediction has no drawing: the window asks a "2D drawing" agent for it
		waitFor(() -> s2s.getMediator().getCurrentModel2D().getSecondaryStructure().annotates(rna));
		SecondaryStructure ss = s2s.getMediator().getCurrentModel2D().getSecondaryStructure();
		assertEquals("Secondary Structure", ss.getName());
		assertEquals(1, ss.getHelices().size());
		assertEquals(new Location(new Location(1, 4), new Location(8, 11)), ss.getHelices().get(0).getFullLocation(rna));
		assertEquals(13, ss.getDisplay().getResidues2D().size());
		waitFor(() -> !animated(s2s));
	}

	@Test(timeout = 60000)
	public void helixReorganizationMovesTheShownResidues() throws Exception {
		S2S s2s = window();
		RNA rna = new RNA("hairpin", "GGGAAACCC");
		SecondaryStructure ss = factory.createSecondaryStructure("2D", Arrays.asList(rna));
		factory.createHelix("H1", ss, rna, new Location(new Location(1, 3), new Location(7, 9)));
		SecondaryStructureDisplay line = factory.createSecondaryStructureDisplay("line", ss);
		for (int i = 1; i <= 9; i++)
			factory.createResidue2D(line, rna, i, 20 * i, 0);
		s2s.loadRNASecondaryStructure(ss);
		waitFor(() -> s2s.getMediator().getCurrentModel2D().getSecondaryStructure() == ss);
		Model2D model = s2s.getMediator().getCurrentModel2D();

		s2s.reorganizeHelices(ss);
		// the radial layout puts the helix upright: 1 at (0,0), 3 at (0,-40), 9 at (20,0)
		waitFor(() -> model.getResidue(rna.getParadiseID(), 3).getRealY() == -40);
		assertEquals(0, model.getResidue(rna.getParadiseID(), 1).getRealX(), 1e-9);
		assertEquals(20, model.getResidue(rna.getParadiseID(), 9).getRealX(), 1e-9);
		assertEquals(0, model.getResidue(rna.getParadiseID(), 9).getRealY(), 1e-9);
		waitFor(() -> "End of Analysis".equals(status(s2s)) && !animated(s2s));
	}

	@Test(timeout = 60000)
	public void newSequenceIsPredictedThenAlignedIntoTheAlignment() throws Exception {
		S2S s2s = window();
		openAlignment(s2s);
		RNA added = new RNA("added", "GGGAAUUACCC");
		s2s.predictThenAlign(added, StandInPlatform.ALIGNER);
		waitFor(() -> s2s.getAlignmentCanvas().getMainAlignment().getBiologicalSequenceCount() == 3);
		Alignment alignment = s2s.getAlignmentCanvas().getMainAlignment();
		assertEquals("ref GGGAA--ACCC", row(alignment, 0));
		assertEquals("other GG-AA--A-CC", row(alignment, 1));
		assertEquals("added GGGAAUUACCC", row(alignment, 2));
		assertFalse(added.getFeatures(SecondaryStructure.class).isEmpty());
		waitFor(() -> !animated(s2s));
	}

	@Test(timeout = 60000)
	public void candidatesJoinTheSessionAndTheAlignment() throws Exception {
		S2S s2s = window();
		openAlignment(s2s);
		RNA genome = new RNA("genome", "AAGGGAAACCCAAGCGUUUCGCAA");
		s2s.searchNonCodingRNACandidates(genome);
		waitFor(() -> s2s.getAlignmentCanvas().getMainAlignment().getBiologicalSequenceCount() == 4);
		Alignment alignment = s2s.getAlignmentCanvas().getMainAlignment();
		assertEquals("ref GGGAAACCC", row(alignment, 0));
		assertTrue(row(alignment, 2) + row(alignment, 3), (row(alignment, 2) + row(alignment, 3))
				.matches("genome/3-11 GGGAAACCCgenome/14-22 GCGUUUCGC|genome/14-22 GCGUUUCGCgenome/3-11 GGGAAACCC"));
		assertTrue(session.getMolecules().toString().contains("genome/14-22"));
	}

	@Test(timeout = 60000)
	public void failureReachesTheMonitorAndStopsTheAnimation() throws Exception {
		S2S s2s = window();
		s2s.predictSecondaryStructure(new RNA("empty", ""));
		waitFor(() -> status(s2s).equals("IllegalArgumentException: The sequence of empty is empty"));
		waitFor(() -> !animated(s2s));
	}

	@Test(timeout = 60000)
	public void serviceNoAgentOffersIsReported() throws Exception {
		S2S s2s = window();
		openAlignment(s2s);
		s2s.predictThenAlign(new RNA("x", "GGGAAACCC"), "nobody");
		waitFor(() -> status(s2s).equals("No agent offers the service \"structural alignment\" under the name nobody"));
		waitFor(() -> !animated(s2s));
	}
}
