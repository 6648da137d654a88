/*
 * Drives the S2S main window on a platform launched on a free port. An alignment file is written
 * from a drawn hairpin and opened. The tests check the sequence list, the navigator tree and the
 * colours of the alignment canvas, and which analyses are enabled for each selected row. They also
 * check the error shown for a file without an alignment, and the commands a stub PyMOL viewer
 * receives when navigator selections are made. Events are dispatched on the Swing event thread
 * through invokeAndWait, and loops poll until the window has filled in.
 */
package fr.lorlero.ibmc.s2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.paradise.core.features.FeatureFactory;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.services.ParadisePlatform;
import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;
import fr.lorlero.ibmc.s2s.rnalign.features.Alignment;
import fr.lorlero.ibmc.s2s.rnalign.graphics.AlignmentCanvas;
import fr.lorlero.ibmc.s2s.tertiaryviewers.TertiaryViewerDriverTest;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window as the agent opens it on a local platform.
 */
public class S2SWindowTest {

	private static ParadiseWorkingSession session;

	@BeforeClass
	public static void startPlatform() throws Exception {
		// The try-with-resources closes the socket right after its port is read, so the platform
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, Integer.toString(s.getLocalPort()));
		}
		ParadisePlatform.launchParadisePlatform();
		session = new ParadiseWorkingSession("localhost");
	}

	@Test(timeout = 120000)
	public void openedAlignmentShowsRowsReferenceAndNavigator() throws Exception {
		RNA ref = new RNA("ref", "GGGAAACCC");
		S2S s2s = openedAlignment(ref);

		Mediator mediator = s2s.getMediator();
		List<JTree> trees = SplashScreenTest.find(mediator.getSecondaryStructureNavigator(), JTree.class);
		JList<String> names = mediator.getSequencesList();
		assertEquals("ref", names.getModel().getElementAt(0));
		assertEquals("other", names.getModel().getElementAt(1));
		Alignment alignment = mediator.getAlignmentCanvas().getMainAlignment();
		assertEquals(3, alignment.getSymbolSequenceCount());
		// The bracket notation of helix 1-3/7-9 around the loop 4-6.
		assertEquals("(((...)))", alignment.getStructure2D3D().getSequence());

		TreeModel tree = trees.get(0).getModel();
		// The structure node sits at index 1 under the root. Its first child is the molecule ref,
		// holding the helix H1 and the loop L1, and the helix node has three children.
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
			// Adding the selection and clicking the tree run in one task on the event thread, so
			// the click happens after the selection is added.
			mediator.addUserSelection(selection);
			explorer.dispatchEvent(new MouseEvent(explorer, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		});
		// Residues 4 and 5 of the user selection are now selected on the 2D canvas.
		assertEquals(2, mediator.getSecondaryCanvas().getSelectedResidues().size());

		// a plain click on the structure node highlights all of its residues in the alignment
		SwingUtilities.invokeAndWait(() -> {
			explorer.setSelectionPath(new TreePath(new Object[] { tree.getRoot(), structure }));
			explorer.dispatchEvent(new MouseEvent(explorer, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		});
		AlignmentCanvas canvas = mediator.getAlignmentCanvas();
		// The canvas is painted into an offscreen image so that the colour of each pixel can be
		// read.
		BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> canvas.paint(image.getGraphics()));
		// the reference row, past the view's left margin of 20 pixels
		for (int x = 20; x < canvas.getPreferredSize().width; x++)
			assertEquals("x " + x, new Color(255, 235, 140).getRGB(), image.getRGB(x, 0));
		SwingUtilities.invokeAndWait(() -> s2s.dispose());
	}

	@Test(timeout = 60000)
	public void analysesAreEnabledWhereTheirInputIs() throws Exception {
		S2S s2s = (S2S) new S2SAgent(session).getParadiseTool();
		JMenu analyses = s2s.getJMenuBar().getMenu(1);
		// The menu is selected before its items are read; in the loop below it is deselected and
		// selected again for each row before they are read.
		analyses.setSelected(true);
		for (Component item : analyses.getMenuComponents())
			assertFalse(item.isEnabled());
		s2s = openedAlignment(new RNA("ref", "GGGAAACCC"));
		JList<String> names = s2s.getMediator().getSequencesList();
		// prediction, prediction and alignment, drawing, reorganization, search, alignment
		for (int row = -1; row < 2; row++) {
			// Index -1 clears the selection; 0 and 1 select ref and other.
			names.setSelectedIndex(row);
			analyses = s2s.getJMenuBar().getMenu(1);
			analyses.setSelected(false);
			analyses.setSelected(true);
			String enabled = "";
			for (Component item : analyses.getMenuComponents())
				enabled += item.isEnabled() ? "1" : "0";
			// Each digit stands for one item in the order listed above. With nothing selected,
			// only prediction and alignment, drawing and reorganization are enabled. Selecting ref
			// adds prediction, and selecting other adds search and alignment as well.
			assertEquals(row < 0 ? "011100" : row == 0 ? "111100" : "111111", enabled);
		}
	}

	@Test(timeout = 60000)
	public void openingAFileThatHoldsNoAlignmentShowsItsError() throws Exception {
		File file = File.createTempFile("string", ".s2s");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// A serialized string is a valid object stream but no alignment, so opening reads the
			// file and then shows the error.
			out.writeObject("no alignment");
		}
		S2S s2s = (S2S) new S2SAgent(session).getParadiseTool();
		s2s.openAlignment(file);
		JLabel status = SplashScreenTest.find(s2s.getProgressMonitor(), JLabel.class).get(0);
		// Polls up to five seconds for the message, then waits half a second more before its
		// colour and text are checked.
		for (int i = 0; i < 50 && !status.getText().contains("holds no structural alignment"); i++)
			Thread.sleep(100);
		Thread.sleep(500);
		assertEquals(Color.RED, status.getForeground());
		assertTrue(status.getText(), status.getText().contains(file.getName() + " holds no structural alignment"));
		SwingUtilities.invokeAndWait(() -> s2s.dispose());
	}

	/**
	 * A window showing the alignment of ref (hairpin 1-3/7-9, drawn) and other GG-AAA-CC.
	 */
	private static S2S openedAlignment(RNA ref) throws Exception {
		FeatureFactory factory = FeatureFactory.getInstance();
		RNA other = new RNA("other", "GGAAACC");
		SecondaryStructure ss = drawnHairpin(ref);
		File file = File.createTempFile("test", ".s2s");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// The row GG-AAA-CC has gaps at columns 3 and 7, so the Gs and Cs of other sit at
			// columns 1-2 and 8-9, inside the ref helix columns.
			out.writeObject(factory.createStructuralAlignment("aln", Arrays.asList(ref, other),
					Arrays.asList("GGGAAACCC", "GG-AAA-CC"), ss));
		}
		S2S s2s = (S2S) new S2SAgent(session).getParadiseTool();
		s2s.openAlignment(file);
		Mediator mediator = s2s.getMediator();
		// The helper polls until the navigator holds a tree and both sequences are listed. There
		// is no limit here, so the calling test's timeout bounds the wait.
		while (SplashScreenTest.find(mediator.getSecondaryStructureNavigator(), JTree.class).isEmpty()
				|| mediator.getSequencesList().getModel().getSize() < 2)
			Thread.sleep(100);
		return s2s;
	}

	/**
	 * The structure of a GGGAAACCC molecule: helix 1-3/7-9 and loop 4-6, drawn
	 */
	private static SecondaryStructure drawnHairpin(RNA rna) throws Exception {
		FeatureFactory factory = FeatureFactory.getInstance();
		SecondaryStructure ss = factory.createSecondaryStructure("2D", Arrays.asList(rna));
		factory.createHelix("H1", ss, rna, new Location(new Location(1, 3), new Location(7, 9)));
		factory.createSingleStrand("L1", ss, rna, new Location(4, 6));
		// Residue i is placed at x = 20·i and y = 20·(i mod 5); for example residue 7 goes to
		// (140, 40).
		SecondaryStructureDisplay display = factory.createSecondaryStructureDisplay("layout", ss);
		for (int i = 1; i <= rna.getLength(); i++)
			factory.createResidue2D(display, rna, i, 20 * i, 20 * (i % 5));
		return ss;
	}

	@Test(timeout = 60000)
	public void navigatorSelectionReachesTheViewerStartedFromThe3DMenu() throws Exception {
		// The test expects each command sent to the stub to appear as one line of the file named
		// by S2S_VIEWER_LOG. It is emptied first, so only this test's commands are compared.
		File log = new File(System.getenv("S2S_VIEWER_LOG"));
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), new byte[0]);
		// Points the pymol.path setting at the stub; the returned user.home value is restored in
		// the finally block.
		String home = TertiaryViewerDriverTest.useSettings("pymol.path=" + new File("../stubs/viewers/pymol").getAbsolutePath());
		try {
			FeatureFactory factory = FeatureFactory.getInstance();
			RNA rna = new RNA("hairpin", "GGGAAACCC");
			SecondaryStructure ss = drawnHairpin(rna);
			// The path appears, made absolute, in the expected load command.
			File pdb = new File("/data/hairpin.pdb");
			// The 3D structure names the chain of rna B, which is why each expected selection ends
			// with "and chain B".
			factory.createTertiaryStructure("3D", Arrays.asList(rna), Arrays.asList("B"));
			session.addAllMolecules(Arrays.<Molecule> asList(rna));
			S2S s2s = (S2S) new S2SAgent(session).getParadiseTool();
			s2s.loadRNASecondaryStructure(ss);
			List<JTree> trees;
			while ((trees = SplashScreenTest.find(s2s.getMediator().getSecondaryStructureNavigator(), JTree.class)).isEmpty())
				Thread.sleep(100);
			JTree explorer = trees.get(0);
			UserSelection selection = new UserSelection(s2s.getMediator(), "loop");
			selection.addResidue(new Residue(4, rna));
			selection.addResidue(new Residue(5, rna));
			SwingUtilities.invokeAndWait(() -> {
				// Starts the viewer, switches the 3D action to Zoom and loads the structure before
				// any selection is made.
				clickMenuItem(s2s, "Start PyMOL");
				clickMenuItem(s2s, "Zoom");
				s2s.loadTertiaryStructure(pdb);
				s2s.getMediator().addUserSelection(selection);
				explorer.dispatchEvent(new MouseEvent(explorer, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
				// then a plain click on the structure node: its last selection holds every domain
				TreeModel tree = explorer.getModel();
				explorer.setSelectionPath(new TreePath(new Object[] { tree.getRoot(), tree.getChild(tree.getRoot(), 1) }));
				explorer.dispatchEvent(new MouseEvent(explorer, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			});
			// Each selection gives three commands: select under the name s2s, show lines and zoom.
			// The user selection 4-5 comes first, then the helix 1-3 with 7-9, then the whole
			// structure 1-9.
			List<String> expected = Arrays.asList("load " + pdb.getAbsolutePath(),
					"select s2s, resi 4-5 and chain B", "show lines, (s2s)", "zoom (s2s)",
					"select s2s, resi 1-3 and chain B or resi 7-9 and chain B", "show lines, (s2s)", "zoom (s2s)",
					"select s2s, resi 1-9 and chain B", "show lines, (s2s)", "zoom (s2s)");
			// Polls up to 100 times at 100 ms until all ten lines are in the log.
			for (int i = 0; i < 100 && Files.readAllLines(log.toPath()).size() < expected.size(); i++)
				Thread.sleep(100);
			assertEquals(expected, Files.readAllLines(log.toPath()));
			SwingUtilities.invokeAndWait(() -> s2s.dispose());
		} finally {
			System.setProperty("user.home", home);
		}
	}

	/**
	 * Clicks every item with that text in any menu, not only the first match.
	 */
	private static void clickMenuItem(S2S s2s, String text) {
		for (int i = 0; i < s2s.getJMenuBar().getMenuCount(); i++)
			for (Component c : s2s.getJMenuBar().getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
					((JMenuItem) c).doClick();
	}
}
