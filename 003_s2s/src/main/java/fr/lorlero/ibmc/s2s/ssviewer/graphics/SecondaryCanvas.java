package fr.lorlero.ibmc.s2s.ssviewer.graphics;

import fr.lorlero.ibmc.paradise.ArchitectureException;
import fr.lorlero.ibmc.paradise.BiologicalSymbolException;
import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.core.features.StructuralDomain;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.SelectionListener;
import fr.lorlero.ibmc.s2s.UserSelection;
import fr.lorlero.ibmc.s2s.ssviewer.features.BaseBaseInteraction2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.Helix2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.Model2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.Residue2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.StructuralDomain2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.TextAnnotation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Paints the 2D model of a secondary structure and its selection. A click selects the residue,
 * else the interaction, else the helix or single strand under the mouse; a double click on a
 * residue selects its helix or single strand. Shift or Control adds to the selection. Each
 * selection is told to the navigator and to the selection listeners. The popup menu (right
 * click) edits the model from the selection, makes a user selection of the selected residues,
 * adds a text annotation and saves the model as an SVG file.
 */
public class SecondaryCanvas extends JComponent implements SelectionListener {

	private static final Color SELECTION_COLOR = Color.ORANGE;

	private static final Font ANNOTATION_FONT = new Font(Font.SERIF, Font.BOLD, 14);

	/**
	 * The first character of the chosen entry becomes the edge or orientation.
	 */
	private static final String[] EDGES = { "W", "H", "S", "?" };

	private static final String[] ORIENTATIONS = { "C", "T", "?" };

	private Mediator mediator;

	private GraphicContext gc;

	private Model2D model2D;

	private List<Residue2D> selectedResidues;

	private List<StructuralDomain2D> selectedStructuralDomains;

	private List<BaseBaseInteraction2D> selectedInteractions;

	private List<SelectionListener> selectionListeners;

	/** The text annotations, drawn at the points of the view where they were added */
	private List<TextAnnotation> annotations;

	public SecondaryCanvas(Mediator mediator) {
		this.mediator = mediator;
		this.selectedResidues = new ArrayList<Residue2D>();
		this.selectedStructuralDomains = new ArrayList<StructuralDomain2D>();
		this.selectedInteractions = new ArrayList<BaseBaseInteraction2D>();
		this.selectionListeners = new ArrayList<SelectionListener>();
		this.annotations = new ArrayList<TextAnnotation>();
		// The GraphicContext constructor reads getModel2D(), which is still null here, so it
		// starts with its defaults.
		this.gc = new GraphicContext(this);
		setOpaque(true);
		setBackground(Color.WHITE);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// the right button opens the popup on the selection, so it keeps the selection
				if (!SwingUtilities.isRightMouseButton(e)) select(e.getX(), e.getY(), e.isShiftDown() || e.isControlDown(), e.getClickCount() > 1);
			}

			// the platform decides whether the press or the release is the popup trigger
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) showPopup(e.getX(), e.getY());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) showPopup(e.getX(), e.getY());
			}
		});
	}

	public Model2D getModel2D() {
		return model2D;
	}

	/**
	 * Shows a new model of the structure, laid out as the display places its residues
	 */
	public void setModel2D(SecondaryStructure secondaryStructure, SecondaryStructureDisplay display) {
		model2D = new Model2D(secondaryStructure, display, mediator, gc);
		modelChanged();
	}

	void clearModel2D() {
		model2D = null;
		modelChanged();
	}

	private void modelChanged() {
		// The old selection and annotations refer to the previous model. The context is refitted
		// before revalidate, because getPreferredSize uses the view coordinates it sets.
		clearSelectionLists();
		annotations.clear();
		gc.initialize();
		revalidate();
		repaint();
	}

	public GraphicContext getGraphicContext() {
		return gc;
	}

	/**
	 * Adds a listener told of the selections made on the canvas, besides the navigator
	 */
	public void addSelectionListener(SelectionListener l) {
		selectionListeners.add(l);
	}

	/**
	 * Returns the selected residues, in the order they were selected
	 */
	public List<Residue2D> getSelectedResidues() {
		return new ArrayList<Residue2D>(selectedResidues);
	}

	public void clearAllSelections() {
		clearSelectionLists();
		repaint();
	}

	private void clearSelectionLists() {
		selectedResidues.clear();
		selectedStructuralDomains.clear();
		selectedInteractions.clear();
	}

	private List<SelectionListener> getListeners() {
		List<SelectionListener> listeners = new ArrayList<SelectionListener>(selectionListeners);
		// The navigator is told first, then the listeners in the order they were added.
		listeners.add(0, mediator.getSecondaryStructureNavigator());
		return listeners;
	}

	private List<StructuralDomain2D> getStructuralDomains() {
		List<StructuralDomain2D> domains = new ArrayList<StructuralDomain2D>();
		// Hidden helices can be neither hit nor selected.
		for (Helix2D h : model2D.getHelices())
			if (h.isDisplayed()) domains.add(h);
		domains.addAll(model2D.getSstrands());
		return domains;
	}

	private void select(double x, double y, boolean extend, boolean wholeDomain) {
		if (model2D == null) return;
		if (!extend) clearSelectionLists();
		Residue2D residue = null;
		// When residues overlap, the last one in the list containing the point wins.
		for (Residue2D r : model2D.getResidues())
			if (r.contains(x, y)) residue = r;
		BaseBaseInteraction2D interaction = null;
		// On a double click the residue's domain is set here, and the branches below then prefer
		// it over the residue.
		StructuralDomain2D domain = residue != null && wholeDomain ? residue.getStructuralDomain() : null;
		if (residue == null) {
			// Interactions are tried only when no residue is hit, and domains only when no
			// interaction is hit. Within each, the first hit wins.
			for (BaseBaseInteraction2D i : model2D.getBaseBaseInteractions())
				if (interaction == null && i.contains(x, y)) interaction = i;
			if (interaction == null)
				for (StructuralDomain2D d : getStructuralDomains())
					if (domain == null && d.contains(x, y)) domain = d;
		}
		if (domain != null) {
			selectedStructuralDomains.add(domain);
			for (SelectionListener l : getListeners())
				l.structuralDomainSelected(domain.getStructuralDomain(), extend);
		}
		else if (residue != null) {
			selectedResidues.add(residue);
			for (SelectionListener l : getListeners())
				l.residuesSelected(Collections.singletonList(residue.getResidue()), extend);
		}
		else if (interaction != null) {
			selectedInteractions.add(interaction);
			for (SelectionListener l : getListeners())
				l.interactionSelected(interaction.getBaseBaseInteractionFeature(), extend);
		}
		else if (!extend) {
			for (SelectionListener l : getListeners())
				l.residuesSelected(new ArrayList<Residue>(), false);
		}
		repaint();
	}

	/**
	 * The navigator clears the canvas before it replays its selected nodes, so each of these calls
	 * adds to the selection; that way the canvas ends up matching the tree.
	 */
	public void residuesSelected(Collection<Residue> residues, boolean isShiftDown) {
		if (model2D == null) return;
		for (Residue r : residues) {
			// Residues the model does not place are skipped, and a residue already selected is not
			// added twice.
			Residue2D r2D = model2D.getRepository().getResidue(r);
			if (r2D != null && !selectedResidues.contains(r2D)) selectedResidues.add(r2D);
		}
		repaint();
	}

	public void structuralDomainSelected(StructuralDomain structuralDomain, boolean isShiftDown) {
		if (model2D == null) return;
		for (StructuralDomain2D d : getStructuralDomains())
			if (d.getStructuralDomain() == structuralDomain && !selectedStructuralDomains.contains(d)) selectedStructuralDomains.add(d);
		repaint();
	}

	public void interactionSelected(BaseBaseInteraction interaction, boolean isShiftDown) {
		if (model2D == null) return;
		for (BaseBaseInteraction2D i : model2D.getBaseBaseInteractions())
			if (i.getBaseBaseInteractionFeature() == interaction && !selectedInteractions.contains(i)) selectedInteractions.add(i);
		repaint();
	}

	/**
	 * Shows the popup menu at the given point of the view. Each edit is enabled only when the
	 * selection suits it, and its errors reach the user as a message.
	 */
	private void showPopup(final int x, final int y) {
		if (model2D == null) return;
		JPopupMenu popup = new JPopupMenu();
		// The four residues are used in the order they were selected.
		addItem(popup, "Create helix (5' and 3' ends of strand 1, then of strand 2)", selectedResidues.size() == 4, new Edit() {
			public void run() throws Exception {
				createHelix();
			}
		});
		addItem(popup, "Remove helix", getSelectedHelix() != null, new Edit() {
			public void run() throws Exception {
				removeHelix(false);
			}
		});
		addItem(popup, "Remove helix, keeping its pairs as tertiary interactions", getSelectedHelix() != null, new Edit() {
			public void run() throws Exception {
				removeHelix(true);
			}
		});
		addItem(popup, "Create tertiary interaction...", selectedResidues.size() == 2, new Edit() {
			public void run() throws Exception {
				// The dialog starts at W, W and C.
				char[] type = askInteractionType("Create tertiary interaction", selectedResidues.get(0), 'W', selectedResidues.get(1), 'W', 'C');
				if (type != null) createTertiaryInteraction(type[0], type[1], type[2]);
			}
		});
		addItem(popup, "Modify interaction type...", selectedInteractions.size() == 1, new Edit() {
			public void run() throws Exception {
				BaseBaseInteraction i = selectedInteractions.get(0).getBaseBaseInteractionFeature();
				char[] type = askInteractionType("Modify interaction type", selectedInteractions.get(0).getResidue(), i.getEdge1(), selectedInteractions.get(0).getPartnerResidue(), i.getEdge2(), i.getOrientation());
				if (type != null) modifyInteractionType(type[0], type[1], type[2]);
			}
		});
		// the pairs of a helix go with it
		addItem(popup, "Remove tertiary interaction", selectedInteractions.size() == 1 && !selectedInteractions.get(0).getBaseBaseInteractionFeature().isSecondaryInteraction(), new Edit() {
			public void run() throws Exception {
				removeTertiaryInteraction();
			}
		});
		popup.addSeparator();
		addItem(popup, "Create user selection...", !selectedResidues.isEmpty(), new Edit() {
			public void run() throws Exception {
				String name = JOptionPane.showInputDialog(SecondaryCanvas.this, "Name of the selection");
				// Cancelling or giving an empty name creates nothing.
				if (name != null && name.length() != 0) createUserSelection(name);
			}
		});
		addItem(popup, "Add annotation here", true, new Edit() {
			public void run() throws Exception {
				addAnnotation(x, y);
			}
		});
		addItem(popup, "Save as SVG...", true, new Edit() {
			public void run() throws Exception {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showSaveDialog(SecondaryCanvas.this) != JFileChooser.APPROVE_OPTION) return;
				File file = chooser.getSelectedFile();
				// ".svg" is appended unless the name ends with it. The check is case-sensitive, so
				// "a.SVG" becomes "a.SVG.svg".
				saveSVG(file.getName().endsWith(".svg") ? file : new File(file.getPath() + ".svg"));
			}
		});
		popup.show(this, x, y);
	}

	/**
	 * An action of the popup menu
	 */
	private interface Edit {
		void run() throws Exception;
	}

	private void addItem(JPopupMenu popup, final String text, boolean enabled, final Edit edit) {
		JMenuItem item = new JMenuItem(text);
		item.setEnabled(enabled);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					edit.run();
				}
				catch (Exception ex) {
					// The item text becomes the title of the error message.
					JOptionPane.showMessageDialog(SecondaryCanvas.this, ex.getMessage(), text, JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		popup.add(item);
	}

	/**
	 * Asks the edge of each residue and the orientation of an interaction, starting from the given
	 * ones. Returns them in that order, or null if the user cancels.
	 */
	private char[] askInteractionType(String title, Residue2D residue1, char edge1, Residue2D residue2, char edge2, char orientation) {
		JComboBox<String> first = new JComboBox<String>(EDGES), second = new JComboBox<String>(EDGES), orientations = new JComboBox<String>(ORIENTATIONS);
		first.setSelectedItem(String.valueOf(edge1));
		second.setSelectedItem(String.valueOf(edge2));
		orientations.setSelectedItem(String.valueOf(orientation));
		JPanel panel = new JPanel();
		panel.add(new JLabel("Edge of " + residue1.getResidue()));
		panel.add(first);
		panel.add(new JLabel("Edge of " + residue2.getResidue()));
		panel.add(second);
		panel.add(new JLabel("Orientation"));
		panel.add(orientations);
		if (JOptionPane.showConfirmDialog(this, panel, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return null;
		// The first character of each choice is returned, in the order edge 1, edge 2,
		// orientation.
		return new char[] { ((String) first.getSelectedItem()).charAt(0), ((String) second.getSelectedItem()).charAt(0), ((String) orientations.getSelectedItem()).charAt(0) };
	}

	/**
	 * After an edit the selection may name elements that are gone, so it is cleared, and the view
	 * is fitted to the model as its residues now lie
	 */
	private void edited() {
		// clearAllSelections already repaints. The context is refitted because the edit can move
		// residues.
		clearAllSelections();
		gc.initialize();
		revalidate();
	}

	/**
	 * Creates a helix from the four selected residues, in the order they were selected: the 5' and
	 * 3' ends of the first strand, then those of the second
	 */
	void createHelix() throws ArchitectureException, BiologicalSymbolException {
		model2D.createHelix(selectedResidues.get(0), selectedResidues.get(1), selectedResidues.get(2), selectedResidues.get(3));
		edited();
	}

	/**
	 * Returns the helix if it is the one domain selected, else null
	 */
	private Helix2D getSelectedHelix() {
		// A helix is returned only when it is the single selected domain; two selected domains
		// give null.
		if (selectedStructuralDomains.size() == 1 && selectedStructuralDomains.get(0) instanceof Helix2D) return (Helix2D) selectedStructuralDomains.get(0);
		return null;
	}

	void removeHelix(boolean keepInteractionsAsTertiary) throws BiologicalSymbolException {
		model2D.removeHelix(getSelectedHelix(), keepInteractionsAsTertiary);
		edited();
	}

	/**
	 * Creates an interaction between the two selected residues; edge1 is the edge of the first one
	 */
	void createTertiaryInteraction(char edge1, char edge2, char orientation) {
		model2D.createTertiaryInteraction(selectedResidues.get(0), edge1, selectedResidues.get(1), edge2, orientation, 0);
		edited();
	}

	/**
	 * Gives a new type to the selected interaction, keeping its residues and dominance
	 */
	void modifyInteractionType(char edge1, char edge2, char orientation) {
		BaseBaseInteraction2D interaction = selectedInteractions.get(0);
		model2D.modifyInteractionType(interaction, interaction.getResidue(), edge1, interaction.getPartnerResidue(), edge2, orientation, interaction.getBaseBaseInteractionFeature().getDominant());
		edited();
	}

	void removeTertiaryInteraction() {
		model2D.removeTertiaryInteraction(selectedInteractions.get(0));
		edited();
	}

	/**
	 * Hands a selection of the selected residues to the mediator, which shows it in the navigator
	 */
	UserSelection createUserSelection(String name) {
		UserSelection selection = new UserSelection(mediator, name);
		// A residue selected twice is added once.
		for (Residue2D r : selectedResidues)
			if (!selection.getResidues().contains(r.getResidue())) selection.addResidue(r.getResidue());
		mediator.addUserSelection(selection);
		return selection;
	}

	/**
	 * Adds an annotation at the given point of the view and opens the window to enter its text
	 */
	void addAnnotation(int x, int y) {
		TextAnnotation annotation = new TextAnnotation();
		annotation.click(x, y, this);
		annotations.add(annotation);
		repaint();
	}

	/**
	 * Writes the model as an SVG document, its view box fitted to the residues with a margin of a
	 * residue step
	 */
	void saveSVG(File file) throws IOException {
		Rectangle2D bounds = null;
		for (Residue2D r : model2D.getResidues()) {
			// The bounds use drawing coordinates, the same ones toSVG writes. For an empty model
			// they become an empty rectangle at the origin.
			if (bounds == null) bounds = new Rectangle2D.Double(r.getRealX(), r.getRealY(), 0, 0);
			else bounds.add(r.getRealCoordinates());
		}
		if (bounds == null) bounds = new Rectangle2D.Double();
		// For example, residues spanning (0,0) to (200,100) with a height of 20 give the view box
		// "-20 -20 240 140".
		double margin = gc.getHeight();
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
			out.write("<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" viewBox=\"" + (bounds.getX() - margin) + " " + (bounds.getY() - margin) + " "
					+ (bounds.getWidth() + 2 * margin) + " " + (bounds.getHeight() + 2 * margin) + "\">\n");
			out.write(model2D.toSVG());
			out.write("</svg>\n");
		}
		finally {
			// The file is closed even when a write throws.
			out.close();
		}
	}

	@Override
	public Dimension getPreferredSize() {
		if (model2D == null) return super.getPreferredSize();
		Rectangle bounds = model2D.getArea().getBounds();
		// The area is in view coordinates, which already hold the left and top margin from the
		// view origin. Adding MARGIN gives the same margin on the right and bottom.
		return new Dimension(bounds.x + bounds.width + GraphicContext.MARGIN, bounds.y + bounds.height + GraphicContext.MARGIN);
	}

	/**
	 * Paints the selection under the model
	 */
	@Override
	protected void paintComponent(Graphics g) {
		// Hints and colours are set on a copy, so they do not carry over to other painting; the
		// copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		if (model2D != null) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(SELECTION_COLOR);
			for (StructuralDomain2D d : selectedStructuralDomains)
				g2.fill(d.getArea());
			for (BaseBaseInteraction2D i : selectedInteractions)
				g2.fill(i.getArea());
			for (Residue2D r : selectedResidues)
				g2.fill(r.getArea());
			model2D.draw(g2);
			// Annotations are drawn last, in black, over the model.
			g2.setColor(Color.BLACK);
			g2.setFont(ANNOTATION_FONT);
			for (TextAnnotation a : annotations)
				a.draw(g2);
		}
		g2.dispose();
	}

}
