/*
 * Lays out two hairpins on a 20-residue RNA and lets a viewer's SecondaryCanvas build its Model2D
 * from them through a Mediator. The structure has helices 1-3/7-9 and 12-14/18-20, three single
 * strands and one 5-16 tertiary pair, and each residue is placed at its XY point. The alignment
 * canvas is replaced by a stub that records in shown the interactions it is asked to add or
 * remove, and a selection listener records in told what the canvas reports. Tests drive the canvas
 * with synthetic clicks and its editing calls. They then check the model, the SecondaryStructure,
 * shown and the navigator tree's node text; some tests poll windows for dialogs and popups.
 */
package fr.lorlero.ibmc.s2s.ssviewer.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.lorlero.ibmc.paradise.ArchitectureException;
import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.ParadiseID;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.features.FeatureFactory;
import fr.lorlero.ibmc.paradise.core.features.Helix;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.core.features.SingleStrand;
import fr.lorlero.ibmc.paradise.core.features.StructuralDomain;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.SecondaryStructureNavigator;
import fr.lorlero.ibmc.s2s.SelectionListener;
import fr.lorlero.ibmc.s2s.UserSelection;
import fr.lorlero.ibmc.s2s.rnalign.graphics.AlignmentCanvas;
import fr.lorlero.ibmc.s2s.ssviewer.features.BaseBaseInteraction2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.Helix2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.Model2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.Residue2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.Sstrand2D;
import fr.lorlero.ibmc.s2s.tertiaryviewers.PyMOLDriver;
import fr.lorlero.ibmc.s2s.tertiaryviewers.TertiaryViewerDriverTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.junit.Before;
import org.junit.Test;

/**
 * The 2D model as the canvas builds it, on two hairpins laid out in the test.
 */
public class SecondaryCanvasTest {

	/** Consecutive residues lie 10 apart, paired ones 20 */
	private static final double[][] XY = { { 0, 0 }, { 0, -10 }, { 0, -20 }, { 0, -30 }, { 10, -30 }, { 20, -30 }, { 20, -20 }, { 20, -10 }, { 20, 0 }, { 30, 0 },
			{ 40, 0 }, { 50, 0 }, { 50, -10 }, { 50, -20 }, { 50, -30 }, { 60, -30 }, { 70, -30 }, { 70, -20 }, { 70, -10 }, { 70, 0 } };

	private final FeatureFactory factory = FeatureFactory.getInstance();
	/**
	 * Its positions 1 to 20 match the XY entries in order.
	 */
	private final RNA rna = new RNA("two hairpins", "GGGAAACCCUUGCAUUUUGC");
	private SecondaryStructure ss;
	private Helix helix;
	private SecondaryCanvas canvas;
	private Model2D model;
	/**
	 * Filled by tell from the selection listener, so it mirrors what a listener last learned.
	 */
	private final List<Object> told = new ArrayList<Object>();
	private SecondaryStructureNavigator navigator;
	/** The interactions the alignment canvas is given to draw */
	private final Set<BaseBaseInteraction> shown = new HashSet<BaseBaseInteraction>();

	@Before
	public void setUp() throws Exception {
		ss = factory.createSecondaryStructure("ss", Arrays.asList(rna));
		// Kept because its pairs and its identity are checked later; it pairs 1-9, 2-8 and 3-7.
		helix = factory.createHelix("Helix", ss, rna, new Location(new Location(1, 3), new Location(7, 9)));
		factory.createHelix("Helix", ss, rna, new Location(new Location(12, 14), new Location(18, 20)));
		for (Location l : new Location[] { new Location(4, 6), new Location(10, 11), new Location(15, 17) })
			factory.createSingleStrand("Single-Strand", ss, rna, l);
		// The only tertiary interaction; helix creation and tertiary editing start from it.
		factory.createBaseBaseInteraction('W', 'H', 'T', 0, ss, rna, new Location(new Location(5), new Location(16)));
		SecondaryStructureDisplay display = factory.createSecondaryStructureDisplay("display", ss);
		// Residue positions are 1-based, so entry i places residue i + 1.
		for (int i = 0; i < XY.length; i++)
			factory.createResidue2D(display, rna, i + 1, XY[i][0], XY[i][1]);

		Mediator mediator = new Mediator(null);
		Rna2DViewer viewer = new Rna2DViewer(mediator);
		mediator.setRna2DViewer(viewer);
		navigator = new SecondaryStructureNavigator(mediator);
		// The stub keeps shown in step with what the canvas asks the alignment canvas to draw,
		// without drawing anything.
		mediator.setAlignmentCanvas(new AlignmentCanvas(mediator) {
			public void addBaseBaseInteraction(BaseBaseInteraction i) {
				shown.add(i);
			}

			public void removeBaseBaseInteraction(BaseBaseInteraction i) {
				shown.remove(i);
			}
		});
		canvas = viewer.getSecondaryCanvas();
		canvas.setModel2D(ss, display);
		// Refreshed after the model is set, so the tree that nodes() reads matches the model.
		navigator.updateNavigator();
		model = canvas.getModel2D();
		canvas.addSelectionListener(new SelectionListener() {
			public void residuesSelected(Collection<Residue> residues, boolean isShiftDown) {
				tell(residues, isShiftDown);
			}

			public void structuralDomainSelected(StructuralDomain structuralDomain, boolean isShiftDown) {
				tell(Arrays.asList(structuralDomain), isShiftDown);
			}

			public void interactionSelected(BaseBaseInteraction interaction, boolean isShiftDown) {
				tell(Arrays.asList(interaction), isShiftDown);
			}
		});
	}

	private void tell(Collection<?> selected, boolean isShiftDown) {
		// A plain selection replaces what was told and a shift selection adds to it, matching how
		// the canvas extends its own selection.
		if (!isShiftDown) told.clear();
		told.addAll(selected);
	}

	private Residue2D residue(int position) {
		// Looks up the 2D residue by the RNA's identifier and its 1-based position in the current
		// model.
		return model.getResidue(rna.getParadiseID(), position);
	}

	private void click(Point2D p, int modifiers, int count) {
		// A MOUSE_CLICKED event with the given click count; coordinates are cut to whole pixels.
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, modifiers, (int) p.getX(), (int) p.getY(), count, false));
	}

	@Test
	public void modelHoldsDomainsInteractionsAndPlacedResidues() throws Exception {
		assertEquals(2, model.getHelices().size());
		assertEquals(3, model.getSstrands().size());
		// Three pairs in each helix plus the one tertiary pair make 7.
		assertEquals(7, model.getBaseBaseInteractions().size());
		assertEquals(1, model.getAllTertiaryInteractions().size());
		assertEquals(20, model.getResidues().size());
		for (Residue2D r : model.getResidues()) {
			assertEquals(XY[r.getAbsolutePosition() - 1][0], r.getRealX(), 0);
			assertEquals(XY[r.getAbsolutePosition() - 1][1], r.getRealY(), 0);
		}
		assertNull(residue(1).getPreviousResidue());
		assertNull(residue(20).getNextResidue());
		assertSame(residue(10), residue(11).getPreviousResidue());
		// Residue 2's domain is the 2D wrapper, and that wrapper holds the very helix created in
		// setUp.
		assertSame(helix, residue(2).getStructuralDomain().getStructuralDomain());
		assertTrue(residue(10).getStructuralDomain() instanceof Sstrand2D);
		// Residues 10 and 11 form a single strand, so they share one Sstrand2D.
		assertSame(residue(10).getStructuralDomain(), residue(11).getStructuralDomain());
		BaseBaseInteraction2D tertiary = model.getAllTertiaryInteractions().get(0);
		assertSame(residue(5), tertiary.getResidue());
		// The tertiary pair is reached from both ends: residue 5 as its first residue and residue
		// 16 through its interactions.
		assertEquals(Arrays.asList(tertiary), residue(16).getInteractions());
		// an identifier read back from a stream finds the same interactions
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(rna.getParadiseID());
		}
		// Residues 10 and 11 are 10 apart in XY, so the 20 pixels checked below mean the view
		// doubles the distances.
		ParadiseID copy = (ParadiseID) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(Arrays.asList(tertiary), model.getInteractions(copy, 16));
		// consecutive residues are 20 pixels apart in the view
		assertEquals(20, residue(10).getViewCoordinates().distance(residue(11).getViewCoordinates()), 1e-9);
	}

	@Test
	public void clicksSelectResiduesDomainsAndPairs() {
		// A plain click selects residue 5 alone.
		click(residue(5).getViewCoordinates(), 0, 1);
		assertEquals(Arrays.asList(residue(5)), canvas.getSelectedResidues());
		click(residue(16).getViewCoordinates(), InputEvent.SHIFT_DOWN_MASK, 1);
		assertEquals(Arrays.asList(residue(5), residue(16)), canvas.getSelectedResidues());
		// The listener gets Residue values that are compared by position and RNA.
		assertEquals(Arrays.<Object> asList(new Residue(5, rna), new Residue(16, rna)), told);

		// A double click selects the residue's domain, here the first helix, instead of the
		// residue.
		click(residue(2).getViewCoordinates(), 0, 2);
		assertTrue(canvas.getSelectedResidues().isEmpty());
		assertEquals(Arrays.<Object> asList(helix), told);

		// the middle of the 2-8 pair line
		Point2D a = residue(2).getViewCoordinates(), b = residue(8).getViewCoordinates();
		// Residues 2 and 8 sit at (0,-10) and (20,-10) in XY, so the click lands on the line
		// between them, which is expected to select the helix's second pair.
		click(new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2), 0, 1);
		assertEquals(Arrays.<Object> asList(helix.getBaseBaseInteractions().get(1)), told);

		// A point clear of every drawn element gives an empty plain selection, so told is cleared.
		click(new Point2D.Double(1, 1), 0, 1);
		assertTrue(told.isEmpty());
	}

	private void select(int... positions) {
		// The first position replaces the selection and each later one is shift-added, keeping the
		// given order.
		for (int i = 0; i < positions.length; i++)
			click(residue(positions[i]).getViewCoordinates(), i == 0 ? 0 : InputEvent.SHIFT_DOWN_MASK, 1);
	}

	/** Positions, edges and orientation, e.g. "5-16 WHT" */
	private static String type(BaseBaseInteraction i) {
		// For example, a pair from 4 to 17 with edges W and W and orientation C reads "4-17 WWC".
		return i.getResidue().getAbsolutePosition() + "-" + i.getPartnerResidue().getAbsolutePosition() + " " + i.getEdge1() + i.getEdge2() + i.getOrientation();
	}

	private Set<String> types(Collection<BaseBaseInteraction> interactions) {
		// A set, so the comparisons ignore list order.
		Set<String> types = new HashSet<String>();
		for (BaseBaseInteraction i : interactions)
			types.add(type(i));
		return types;
	}

	private Set<String> strands() {
		Set<String> strands = new HashSet<String>();
		// Full locations such as "4-6" or "10-11", one for each single strand of the structure.
		for (SingleStrand s : ss.getSingleStrands())
			strands.add(s.getFullLocation(rna).toString());
		return strands;
	}

	/** The text of every node of the navigator's tree */
	private List<String> nodes() {
		List<String> nodes = new ArrayList<String>();
		// The JTree is the navigator's first component; nodes are visited breadth first, the root
		// first.
		TreeModel tree = ((JTree) navigator.getComponent(0)).getModel();
		List<Object> todo = new ArrayList<Object>(Arrays.asList(tree.getRoot()));
		while (!todo.isEmpty()) {
			Object node = todo.remove(0);
			nodes.add(node.toString());
			for (int i = 0; i < tree.getChildCount(node); i++)
				todo.add(tree.getChild(node, i));
		}
		return nodes;
	}

	@Test
	public void helixCreatedOverTwoStrandsThenRemovedKeepingItsPairs() throws Exception {
		// Residues 4-5 come from strand 4-6 and 16-17 from strand 15-17, giving a helix of two
		// pairs, 4-17 and 5-16.
		select(4, 5, 16, 17);
		canvas.createHelix();
		Helix2D h2D = (Helix2D) residue(4).getStructuralDomain();
		assertEquals(3, model.getHelices().size());
		// the strands 4-6 and 15-17 keep what the helix leaves; the 5-16 tertiary gives its type to the pair
		assertEquals(new HashSet<String>(Arrays.asList("6", "10-11", "15")), strands());
		// The outer pair takes the WWC type, and the inner one takes the WHT type of the tertiary
		// pair it replaces.
		assertEquals(new HashSet<String>(Arrays.asList("4-17 WWC", "5-16 WHT")), types(h2D.getHelixFeature().getBaseBaseInteractions()));
		// The 5-16 tertiary pair became a helix pair, so none is left.
		assertTrue(ss.getTertiaryInteractions().isEmpty());
		// The stub must have been told to draw the new helix's pairs.
		assertEquals(new HashSet<BaseBaseInteraction>(h2D.getHelixFeature().getBaseBaseInteractions()), shown);
		assertTrue(nodes().containsAll(Arrays.asList("Helix Helix 4-5,16-17", "SingleStrand Single-Strand 6", "SingleStrand Single-Strand 15", "BaseBaseInteraction 5,16")));
		// The navigator drops the old strand node once the strand is cut.
		assertFalse(nodes().contains("SingleStrand Single-Strand 4-6"));

		// A double click on residue 4 selects the new helix, which removeHelix acts on.
		click(residue(4).getViewCoordinates(), 0, 2);
		canvas.removeHelix(true);
		assertEquals(2, model.getHelices().size());
		// With true, both strands are whole again, and the two pairs stay as tertiary interactions
		// with their types, as the lines below check.
		assertEquals(new HashSet<String>(Arrays.asList("4-6", "10-11", "15-17")), strands());
		assertTrue(residue(16).getStructuralDomain() instanceof Sstrand2D);
		assertEquals(new HashSet<String>(Arrays.asList("4-17 WWC", "5-16 WHT")), types(ss.getTertiaryInteractions()));
		assertEquals(new HashSet<BaseBaseInteraction>(ss.getTertiaryInteractions()), shown);
		assertTrue(nodes().containsAll(Arrays.asList("SingleStrand Single-Strand 4-6", "BaseBaseInteraction 4,17", "BaseBaseInteraction 5,16")));
		assertFalse(nodes().contains("Helix Helix 4-5,16-17"));
	}

	@Test
	public void helixWhoseStrandEndsInAnotherHelixReplacesIt() throws Exception {
		// Residue 12 starts in the second original helix, 12-14/18-20.
		Helix2D second = (Helix2D) residue(12).getStructuralDomain();
		// The strand 10-12 ends inside that helix, and the new helix 10-12/15-17 is expected to
		// take its place, so the count stays at 2.
		select(10, 12, 15, 17);
		canvas.createHelix();
		assertEquals(2, model.getHelices().size());
		assertFalse(model.getHelices().contains(second));
		assertSame(residue(10).getStructuralDomain(), residue(12).getStructuralDomain());
	}

	@Test
	public void twoMoleculeModelIsMergedWithItsPair() throws Exception {
		RNA a = new RNA("a", "GGGAAA"), b = new RNA("b", "UUUCCC");
		SecondaryStructure duplex = factory.createSecondaryStructure("duplex", Arrays.asList(a, b));
		// Residues 1-3 of a pair with residues 4-6 of b; a5-b2 is the one pair between the
		// molecules outside the helix.
		factory.createHelix("Helix", duplex, a, new Location(1, 3), b, new Location(4, 6));
		factory.createSingleStrand("Single-Strand", duplex, a, new Location(4, 6));
		factory.createSingleStrand("Single-Strand", duplex, b, new Location(1, 3));
		factory.createBaseBaseInteraction('W', 'H', 'T', 0, duplex, a, new Location(5), b, new Location(2));
		SecondaryStructureDisplay display = factory.createSecondaryStructureDisplay("display", duplex);
		for (int i = 1; i <= 6; i++) {
			// Molecule a runs down x 0 and b up x 20, from y -60 to 0.
			factory.createResidue2D(display, a, i, 0, -10 * i);
			factory.createResidue2D(display, b, i, 20, 10 * i - 70);
		}
		// This replaces the canvas model, while the field model still holds the two-hairpin model
		// that is extended below.
		canvas.setModel2D(duplex, display);
		Model2D other = canvas.getModel2D();
		model.extendWithModel2D(other);
		// After the merge the old model holds the one a5-b2 pair from the other model.
		assertEquals(1, model.getInterMolecularTertiaryInteractions().size());
		assertEquals(other.getInterMolecularTertiaryInteractions(), model.getInterMolecularTertiaryInteractions());
	}

	@Test
	public void createHelixRefusesUnequalOrOneResidueStrands() throws Exception {
		// The first case pairs a 2-residue strand with a 3-residue one, and the second uses one
		// residue on each side.
		for (int[] ends : new int[][] { { 4, 5, 15, 17 }, { 4, 4, 16, 16 } }) {
			select(ends);
			try {
				canvas.createHelix();
				// Reached only if createHelix accepted the selection.
				fail();
			}
			catch (ArchitectureException e) {
			}
		}
		// Each refused call must leave the model and its strands as they were.
		assertEquals(2, model.getHelices().size());
		assertEquals(3, strands().size());
	}

	@Test
	public void tertiaryInteractionCreatedModifiedAndRemoved() {
		BaseBaseInteraction old = ss.getTertiaryInteractions().get(0);
		// the edges follow their residues when the lower position is put first
		select(10, 2);
		// Selected as 10 then 2 with edges S and H, the pair is stored as 2-10 with edges H and S,
		// hence "2-10 HST".
		canvas.createTertiaryInteraction('S', 'H', 'T');
		assertEquals(new HashSet<String>(Arrays.asList("2-10 HST", "5-16 WHT")), types(ss.getTertiaryInteractions()));
		// Index 1 because the 5-16 pair is listed first.
		BaseBaseInteraction created = ss.getTertiaryInteractions().get(1);
		assertEquals(Collections.singleton(created), shown);
		assertTrue(nodes().contains("BaseBaseInteraction 2,10"));

		canvas.interactionSelected(created, false);
		// The pair is replaced rather than edited in place: shown holds only the new object, and
		// residue 10 keeps just one interaction.
		canvas.modifyInteractionType('W', 'W', '?');
		assertEquals(new HashSet<String>(Arrays.asList("2-10 WW?", "5-16 WHT")), types(ss.getTertiaryInteractions()));
		BaseBaseInteraction modified = ss.getTertiaryInteractions().get(1);
		assertEquals(Collections.singleton(modified), shown);
		assertEquals(1, residue(10).getInteractions().size());
		assertEquals(1, Collections.frequency(nodes(), "BaseBaseInteraction 2,10"));

		canvas.interactionSelected(modified, false);
		// Removal must undo everything creation did: the structure, the stub, the tree and the
		// residue's own list.
		canvas.removeTertiaryInteraction();
		assertEquals(Arrays.asList(old), ss.getTertiaryInteractions());
		assertTrue(shown.isEmpty());
		assertFalse(nodes().contains("BaseBaseInteraction 2,10"));
		assertTrue(residue(10).getInteractions().isEmpty());
	}

	@Test
	public void svgFileParsesAndHoldsEachResidue() throws Exception {
		File file = File.createTempFile("model", ".svg");
		file.deleteOnExit();
		canvas.saveSVG(file);
		Element svg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		assertEquals("svg", svg.getTagName());
		Set<String> expected = new HashSet<String>(), found = new HashSet<String>();
		// Each residue is expected as a text element with its real coordinates as Double text, for
		// example residue 6 at "20.0,-30.0", followed by its symbol.
		for (Residue2D r : model.getResidues())
			expected.add(r.getRealX() + "," + r.getRealY() + "," + r.getResidue().getSymbol());
		NodeList texts = svg.getElementsByTagName("text");
		for (int i = 0; i < texts.getLength(); i++) {
			Element t = (Element) texts.item(i);
			// Attributes are compared as text, so the file must write the coordinates exactly as
			// they print.
			found.add(t.getAttribute("x") + "," + t.getAttribute("y") + "," + t.getTextContent());
		}
		assertEquals(expected, found);
	}

	@Test
	public void annotationTextIsDrawnAtItsPoint() throws Exception {
		// Opens the annotation dialog, which find waits for through its OK button.
		canvas.addAnnotation(200, 150);
		AbstractButton ok = (AbstractButton) find("OK", AbstractButton.class);
		((JTextArea) find(SwingUtilities.getWindowAncestor(ok), null, JTextArea.class)).setText("a long annotation");
		ok.doClick();
		canvas.setSize(400, 200);
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		// Painting straight into an image checks the drawing without showing the canvas.
		canvas.paint(image.getGraphics());
		int dark = 0, right = 0;
		// Counts pixels in a band next to the annotation point whose blue channel is below 128;
		// since x grows in the outer loop, right ends as the rightmost dark column.
		for (int x = 195; x < 400; x++)
			for (int y = 130; y < 155; y++)
				if ((image.getRGB(x, y) & 0xff) < 128) {
					dark++;
					right = x;
				}
		// More than 10 dark pixels means some text was drawn there.
		assertTrue(dark > 10);
		// the text runs well past a single letter
		assertTrue("to x " + right, right > 260);
	}

	@Test
	public void removingTheClosingHelixKeepsEveryResidueInTheCanvas() throws Exception {
		SecondaryStructure hairpin = factory.createSecondaryStructure("ss", Arrays.asList(rna));
		// One helix closing a single 14-residue loop.
		factory.createHelix("Helix", hairpin, rna, new Location(new Location(1, 3), new Location(18, 20)));
		factory.createSingleStrand("Single-Strand", hairpin, rna, new Location(4, 17));
		SecondaryStructureDisplay display = factory.createSecondaryStructureDisplay("display", hairpin);
		// the strands of the helix upwards at x 0 and 40, the loop round a circle above them
		double cy = 60 - Math.sqrt(2100), from = Math.atan2(60 - cy, -20), span = 2 * Math.PI - from + Math.atan2(60 - cy, 20);
		for (int i = 1; i <= 20; i++)
			factory.createResidue2D(display, rna, i, i <= 3 ? 0 : i >= 18 ? 40 : 20 + 50 * Math.cos(from + (i - 3) * span / 15),
					i <= 3 ? 120 - 20 * i : i >= 18 ? 20 * i - 300 : cy + 50 * Math.sin(from + (i - 3) * span / 15));
		canvas.setModel2D(hairpin, display);
		navigator.updateNavigator();
		model = canvas.getModel2D();
		// A double click on a helix residue selects the helix for removal.
		click(residue(2).getViewCoordinates(), 0, 2);
		canvas.removeHelix(false);
		// With false, the whole chain becomes the single strand 1-20.
		assertEquals("1-20", hairpin.getSingleStrands().get(0).getFullLocation(rna).toString());
		for (Residue2D r : model.getResidues()) {
			Point2D p = r.getViewCoordinates();
			// The new layout must keep every residue at non-negative view coordinates.
			assertTrue(r + " at " + p, p.getX() >= 0 && p.getY() >= 0);
		}
	}

	@Test
	public void selectionGoesOnWhenTheViewerHasExited() throws Exception {
		// Uses a viewer command that exits at once and keeps the old home, which finally puts
		// back.
		String home = TertiaryViewerDriverTest.useSettings("pymol.path=/bin/true");
		try {
			PyMOLDriver pymol = new PyMOLDriver(new Mediator(null));
			canvas.addSelectionListener(pymol);
			// the 3D menu's own actions report the viewer once it has exited
			for (int tries = 0; tries < 100; tries++, Thread.sleep(50))
				try {
					pymol.clearDisplay();
				}
				catch (UncheckedIOException e) {
					break;
				}
			// With the dead viewer still listening, a click must still select the residue.
			click(residue(5).getViewCoordinates(), 0, 1);
			assertEquals(Arrays.asList(residue(5)), canvas.getSelectedResidues());
		}
		finally {
			System.setProperty("user.home", home);
		}
	}

	/** Opens the navigator's popup on its selected node, picks the item and answers the dialog it opens */
	private void popup(String item, String answer, String button) throws Exception {
		JTree tree = (JTree) navigator.getComponent(0);
		Rectangle row = tree.getPathBounds(tree.getSelectionPath());
		// A right-button press that is marked as the popup trigger, 2 pixels inside the selected
		// row.
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, row.x + 2, row.y + 2, 1, true, MouseEvent.BUTTON3));
		final AbstractButton menuItem = (AbstractButton) find(item, AbstractButton.class);
		// Clicking later on the event thread keeps this thread free to wait for the dialog the
		// item opens, which may block until answered.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				menuItem.doClick();
			}
		});
		if (answer != null) ((JTextField) find(null, JTextField.class)).setText(answer);
		((AbstractButton) find(UIManager.getString(button), AbstractButton.class)).doClick();
	}

	/** Waits for a showing component of the type, with the text if one is given */
	private Component find(String text, Class<?> type) throws Exception {
		// Polls every 50 ms, up to 100 times; with no text, only a showing JDialog counts, so the
		// main frame's fields are skipped.
		for (int tries = 0; tries < 100; tries++, Thread.sleep(50))
			for (Window w : Window.getWindows()) {
				Component c = find(w, text, type);
				if (c != null && w.isShowing() && (text != null || w instanceof JDialog)) return c;
			}
		throw new AssertionError(text);
	}

	private Component find(Component c, String text, Class<?> type) {
		// A text is compared through AbstractButton, so a text may only be given with button
		// types.
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (find(child, text, type) != null) return find(child, text, type);
		return null;
	}

	@Test
	public void userSelectionOfSelectedResiduesIsRenamedAndDeleted() throws Exception {
		JFrame frame = new JFrame();
		// A shown frame gives the tree rows real bounds, which the popup clicks need.
		frame.add(navigator);
		frame.pack();
		frame.setVisible(true);
		try {
			select(5, 16);
			// Built from the residues selected just before, in their selection order.
			UserSelection selection = canvas.createUserSelection("pair");
			assertEquals(Arrays.asList(new Residue(5, rna), new Residue(16, rna)), selection.getResidues());
			assertTrue(nodes().contains("pair"));

			popup("Rename", "renamed", "OptionPane.okButtonText");
			// The tree may be updated a little after the dialog closes, so this waits up to 100
			// times 50 ms for the new name.
			for (int tries = 0; tries < 100 && !nodes().contains("renamed"); tries++)
				Thread.sleep(50);
			assertEquals("renamed", selection.getName());
			assertTrue(nodes().contains("renamed"));

			popup("Delete", null, "OptionPane.yesButtonText");
			// Waits the same way for the node to disappear after the deletion is confirmed.
			for (int tries = 0; tries < 100 && nodes().contains("renamed"); tries++)
				Thread.sleep(50);
			assertFalse(nodes().contains("renamed"));

			// a helix has no menu, also where the release is the popup trigger
			navigator.selectNode(helix);
			JTree tree = (JTree) navigator.getComponent(0);
			Rectangle row = tree.getPathBounds(tree.getSelectionPath());
			// This press is not the popup trigger, and the release that follows is, covering both
			// kinds of platform.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, row.x + 2, row.y + 2, 1, false, MouseEvent.BUTTON3));
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, row.x + 2, row.y + 2, 1, true, MouseEvent.BUTTON3));
			for (Window w : Window.getWindows()) {
				Component rename = find(w, "Rename", AbstractButton.class);
				// Any Rename item found must not be showing.
				assertTrue(rename == null || !rename.isShowing());
			}
		}
		finally {
			frame.dispose();
		}
	}
}
