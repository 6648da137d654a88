/*
 * Writes structural alignments as serialized objects to temporary .s2s files and reads them with
 * S2SAlignmentParser into a working session. The session is joined to a platform launched on a
 * free port. One test checks that molecules, aligned sequences and the reference structure come
 * back and enter the session. The other two check that a file holding a feature class outside the
 * model, or plain text, is refused with FileParsingException; the first of them also checks that
 * no molecule is added to the session.
 */
package fr.lorlero.ibmc.s2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.ParadiseFeature;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.features.FeatureFactory;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.StructuralAlignment;
import fr.lorlero.ibmc.paradise.core.io.FileParsingException;
import fr.lorlero.ibmc.paradise.services.ParadisePlatform;
import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;
import fr.lorlero.ibmc.paradise.tools.component.ProgressMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jade.wrapper.ContainerController;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opening .s2s files into a working session joined to a platform launched here.
 */
public class S2SAlignmentParserTest {

	private static ContainerController platform;
	private static ParadiseWorkingSession session;

	@BeforeClass
	public static void joinPlatform() throws Exception {
		// Port 0 picks an unused port. It is closed before the platform is launched so that the
		// platform can bind it.
		ServerSocket free = new ServerSocket(0);
		System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, "" + free.getLocalPort());
		free.close();
		platform = ParadisePlatform.launchParadisePlatform();
		session = new ParadiseWorkingSession("localhost");
	}

	@AfterClass
	public static void leavePlatform() throws Exception {
		session.getContainer().kill();
		platform.kill();
	}

	@Test
	public void readsAnAlignmentWrittenAsAnObjectIntoTheSession() throws Exception {
		FeatureFactory factory = FeatureFactory.getInstance();
		RNA reference = new RNA("reference", "GGGAAACCC");
		RNA other = new RNA("other", "GGAAACC");
		SecondaryStructure ss = factory.createSecondaryStructure("Secondary Structure", Arrays.asList(reference));
		// Pairs 1-3 with 7-9 of GGGAAACCC, which gives the three base pairs the read structure
		// must still hold.
		factory.createHelix("Helix", ss, reference, new Location(new Location(1, 3), new Location(7, 9)));
		factory.createSingleStrand("Single-Strand", ss, reference, new Location(4, 6));
		File file = File.createTempFile("alignment", ".s2s");
		file.deleteOnExit();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		// The other row has gaps at columns 2 and 8; without them it reads exactly the sequence
		// GGAAACC of other.
		out.writeObject(factory.createStructuralAlignment("alignment", Arrays.asList(reference, other), Arrays.asList("GGGAAACCC", "G-GAAAC-C"), ss));
		out.close();

		S2SAlignmentParser parser = new S2SAlignmentParser(session);
		parser.parseFile(file, new ProgressMonitor());

		// The read molecules are new instances, so the checks go by names and sequences, and by
		// the reference structure pointing at the read reference molecule.
		StructuralAlignment read = parser.getStructuralAlignments().get(0);
		List<Molecule> molecules = read.getMolecules();
		assertEquals(Arrays.asList("reference", "other"), Arrays.asList(molecules.get(0).getName(), molecules.get(1).getName()));
		assertEquals("G-GAAAC-C", read.getAlignedSequence(molecules.get(1)));
		assertEquals("GGAAACC", molecules.get(1).getSequence());
		assertEquals(molecules, parser.getMolecules());
		// The last molecule in the session is the very read instance of other, so the parser adds
		// the molecules it reads to the session.
		assertSame(molecules.get(1), session.getMolecules().get(session.getMolecules().size() - 1));
		SecondaryStructure readSS = read.getReferenceStructure();
		assertSame(read.getReferenceMolecule(), readSS.getMolecules().get(0));
		assertEquals(3, readSS.getBaseBaseInteractions().size());
		assertEquals(new Location(4, 6), readSS.getSingleStrands().get(0).getFullLocation(molecules.get(0)));
	}

	/** A feature of a class that no alignment file holds */
	static class Note extends ParadiseFeature {
		Note() {
			super("note");
		}
	}

	@Test
	public void anAlignmentHoldingAClassOutsideTheModelIsRefused() throws Exception {
		RNA reference = new RNA("reference", "GGGAAACCC");
		// The feature travels with the molecule, so the serialized alignment holds an object of a
		// class outside the model.
		reference.addFeature(new Note());
		File file = File.createTempFile("note", ".s2s");
		file.deleteOnExit();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(FeatureFactory.getInstance().createStructuralAlignment("alignment", Arrays.asList(reference), Arrays.asList("GGGAAACCC"), null));
		}
		// Session size before parsing, kept to show that a refused file adds no molecule.
		int molecules = session.getMolecules().size();
		try {
			new S2SAlignmentParser(session).parseFile(file, new ProgressMonitor());
			fail();
		}
		catch (FileParsingException e) {
			// The refusal is reported as FileParsingException, with the InvalidClassException from
			// reading the object as its cause.
			assertTrue(e.getCause() instanceof InvalidClassException);
		}
		assertEquals(molecules, session.getMolecules().size());
	}

	@Test(expected = FileParsingException.class)
	public void aFileThatIsNoSerializedObjectIsRefused() throws Exception {
		File file = File.createTempFile("text", ".s2s");
		file.deleteOnExit();
		// Plain text lacks the header of a Java serialization stream, so reading an object from it
		// fails.
		Files.write(file.toPath(), ">reference\nGGGAAACCC\n".getBytes());
		new S2SAlignmentParser(session).parseFile(file, new ProgressMonitor());
	}
}
