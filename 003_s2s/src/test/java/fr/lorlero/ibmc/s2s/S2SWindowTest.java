package fr.lorlero.ibmc.s2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.paradise.core.features.FeatureFactory;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.services.ParadisePlatform;
import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;
import fr.lorlero.ibmc.s2s.rnalign.features.Alignment;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.Test;

/**
 * The main window as the agent opens it on a local platform.
 */
public class S2SWindowTest {

	@Test(timeout = 120000)
	public void openedAlignmentShowsRowsReferenceAndNavigator() throws Exception {
		FeatureFactory factory = FeatureFactory.getInstance();
		RNA ref = new RNA("ref", "GGGAAACCC");
		RNA other = new RNA("other", "GGAAACC");
		SecondaryStructure ss = factory.createSecondaryStructure("2D", Arrays.asList(ref));
		factory.createHelix("H1", ss, ref, new Location(new Location(1, 3), new Location(7, 9)));
		factory.createSingleStrand("L1", ss, ref, new Location(4, 6));
		SecondaryStructureDisplay display = factory.createSecondaryStructureDisplay("layout", ss);
		for (int i = 1; i <= ref.getLength(); i++)
			factory.createResidue2D(display, ref, i, 20 * i, 20 * (i % 5));
		File file = File.createTempFile("test", ".s2s");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(factory.createStructuralAlignment("aln", Arrays.asList(ref, other),
					Arrays.asList("GGGAAACCC", "GG-AAA-CC"), ss));
		}

		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, Integer.toString(s.getLocalPort()));
		}
		ParadisePlatform.launchParadisePlatform();
		S2S s2s = (S2S) new S2SAgent(new ParadiseWorkingSession("localhost")).getParadiseTool();
		s2s.openAlignment(file);

		Mediator mediator = s2s.getMediator();
		List<JTree> trees;
		while ((trees = SplashScreenTest.find(mediator.getSecondaryStructureNavigator(), JTree.class)).isEmpty()
				|| mediator.getSequencesList().getModel().getSize() < 2)
			Thread.sleep(100);
		JList<String> names = mediator.getSequencesList();
		assertEquals("ref", names.getModel().getElementAt(0));
		assertEquals("other", names.getModel().getElementAt(1));
		Alignment alignment = mediator.getAlignmentCanvas().getMainAlignment();
		assertEquals(3, alignment.getSymbolSequenceCount());
		assertEquals("(((...)))", alignment.getStructure2D3D().getSequence());

		TreeModel tree = trees.get(0).getModel();
		Object structure = tree.getChild(tree.getRoot(), 1);
		Object molecule = tree.getChild(structure, 0);
		assertEquals("Molecule ref", molecule.toString());
		assertEquals(2, tree.getChildCount(molecule));
		assertTrue(tree.getChild(molecule, 0).toString().startsWith("Helix H1"));
		assertTrue(tree.getChild(molecule, 1).toString().startsWith("SingleStrand L1"));
		assertEquals(3, tree.getChildCount(tree.getChild(molecule, 0)));
		assertTrue(s2s.isShowing());

		// a user selection picked in the navigator is selected on the 2D view
		UserSelection selection = new UserSelection(mediator, "loop");
		selection.addResidue(new Residue(4, ref));
		selection.addResidue(new Residue(5, ref));
		JTree explorer = trees.get(0);
		SwingUtilities.invokeAndWait(() -> {
			mediator.addUserSelection(selection);
			explorer.dispatchEvent(new MouseEvent(explorer, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		});
		assertEquals(2, mediator.getSecondaryCanvas().getSelectedResidues().size());
		SwingUtilities.invokeAndWait(() -> s2s.dispose());
	}
}
