package fr.lorlero.ibmc.s2s.rnalign.graphics;

import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.features.StructuralDomain;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.SelectionListener;
import fr.lorlero.ibmc.s2s.rnalign.features.Alignment;
import fr.lorlero.ibmc.s2s.rnalign.features.BiologicalSequence;
import fr.lorlero.ibmc.s2s.rnalign.features.InsertionStep;
import fr.lorlero.ibmc.s2s.rnalign.features.MoveStep;
import fr.lorlero.ibmc.s2s.rnalign.features.Step;
import fr.lorlero.ibmc.s2s.rnalign.features.StructuralSymbol;
import fr.lorlero.ibmc.s2s.rnalign.features.Structure2D3D;
import fr.lorlero.ibmc.s2s.rnalign.features.SymbolSequence;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Draws the main alignment: the molecules' rows, the reference structure row, under it the
 * base-base interactions (lines between the paired columns, a circle on each Watson-Crick edge,
 * filled for cis) and the conservation score of each column.
 * <p>
 * A click selects a cell. Arrow keys move the selection. Space or Insert inserts a gap column at
 * the selected column; Shift+Right (Shift+Left) shifts the selected row from the selected cell by
 * one column, taking a gap from the nearest gap on that side (the reference structure row moves
 * with the reference row). R reverses the view. Every edit can be undone.
 */
public class AlignmentCanvas extends JComponent implements SelectionListener {

	public static Color A_Color = new Color(0, 150, 0);
	public static Color C_Color = new Color(0, 0, 220);
	public static Color G_Color = new Color(230, 120, 0);
	public static Color U_Color = new Color(210, 0, 0);

	private static final Color SECONDARY_COLOR = new Color(40, 90, 200);
	private static final Color TERTIARY_COLOR = new Color(200, 40, 140);
	private static final Color SELECTION_COLOR = new Color(190, 200, 255);
	private static final Color HIGHLIGHT_COLOR = new Color(255, 235, 140);
	private static final int RADIUS = 3;

	private Mediator mediator;
	private Alignment mainAlignment;
	private AlignmentView selectedView;
	private List<BaseBaseInteraction> interactions;
	private int selectedRow = -1;
	private int selectedColumn = -1;
	/**
	 * Cells selected from outside (navigator, 2D view): x is the column, y the row.
	 */
	private Set<Point> highlightedCells;
	/**
	 * -1 differs from any length, so the first paint revalidates. It is set by getPreferredSize
	 * and compared in paintComponent.
	 */
	private int laidOutLength = -1;

	public AlignmentCanvas(Mediator mediator) {
		this.mediator = mediator;
		this.selectedView = new AlignmentView(this);
		this.interactions = new ArrayList<BaseBaseInteraction>();
		this.highlightedCells = new HashSet<Point>();
		setBackground(Color.WHITE);
		setOpaque(true);
		setFocusable(true);
		addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				if (mainAlignment != null) {
					// Rows start at y = 0. A click below the last row gives a row that is rejected
					// next.
					int row = e.getY() / selectedView.gc.getVerticalAdvance();
					int column = selectedView.getColumn(e.getX(), mainAlignment.getLength());
					// A cell past the end of a shorter row cannot be selected.
					if (row < mainAlignment.getSymbolSequenceCount() && column >= 0 && column < mainAlignment.getLetterSequenceAt(row).size())
						selectCell(row, column);
				}
			}

		});
		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (mainAlignment == null || selectedRow < 0)
					return;
				// in a reversed view the right arrow points to the 5' end
				boolean reversed = selectedView instanceof ReversedAlignmentView;
				switch (e.getKeyCode()) {
					case KeyEvent.VK_RIGHT:
					case KeyEvent.VK_LEFT:
						// Right means 3' unless the view is reversed; Left is the opposite.
						boolean towards3Prime = (e.getKeyCode() == KeyEvent.VK_RIGHT) != reversed;
						if (e.isShiftDown())
							moveSelectedSequence(towards3Prime);
						else
							selectCell(selectedRow, selectedColumn + (towards3Prime ? 1 : -1));
						break;
					case KeyEvent.VK_UP:
						selectCell(selectedRow - 1, selectedColumn);
						break;
					case KeyEvent.VK_DOWN:
						selectCell(selectedRow + 1, selectedColumn);
						break;
					case KeyEvent.VK_SPACE:
					case KeyEvent.VK_INSERT:
						doStep(new InsertionStep(selectedColumn));
						break;
					case KeyEvent.VK_R:
						// A new view is made on each toggle, while the selected row and column
						// stay.
						selectedView = reversed ? new AlignmentView(AlignmentCanvas.this) : new ReversedAlignmentView(AlignmentCanvas.this);
						repaint();
						break;
				}
			}

		});
	}

	public Alignment getMainAlignment() {
		return mainAlignment;
	}

	/**
	 * Shows the alignment with the reference interactions of its structure row, lists its
	 * molecules and resets the undo/redo buttons. May be called outside the event thread.
	 */
	public void setMainAlignment(Alignment alignment) {
		final List<BaseBaseInteraction> referenceInteractions = new ArrayList<BaseBaseInteraction>();
		Structure2D3D structure = alignment.getStructure2D3D();
		for (int i = 0; i < structure.size(); i++)
			referenceInteractions.addAll(((StructuralSymbol)structure.getSymbol(i)).getReferenceBaseBaseInteractions());
		this.interactions = referenceInteractions;
		// Selection and highlights hold indices into the old alignment, so they are reset.
		this.highlightedCells.clear();
		this.selectedRow = -1;
		this.selectedColumn = -1;
		this.mainAlignment = alignment;
		// The Runnable reads mainAlignment when it runs, so after two quick calls both runs show
		// the last alignment.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				SequencesList list = mediator.getSequencesList();
				list.setFixedCellHeight(selectedView.gc.getVerticalAdvance());
				list.setSequences(mainAlignment);
				mediator.setRedoUndoButtonsState();
				revalidate();
				repaint();
			}

		});
	}

	public AlignmentView getSelectedView() {
		return selectedView;
	}

	public void clearDisplay() {
		this.mainAlignment = null;
		this.interactions = new ArrayList<BaseBaseInteraction>();
		this.highlightedCells.clear();
		this.selectedRow = -1;
		this.selectedColumn = -1;
		revalidate();
		repaint();
	}

	public void addBaseBaseInteraction(BaseBaseInteraction interaction) {
		interactions.add(interaction);
		repaint();
	}

	public void removeBaseBaseInteraction(BaseBaseInteraction interaction) {
		interactions.remove(interaction);
		repaint();
	}

	/**
	 * Selects the row, keeping the selected column (the first if none).
	 */
	void selectSequence(int row) {
		// The column is kept; selectCell ignores it if the row is shorter.
		selectCell(row, Math.max(selectedColumn, 0));
	}

	private void selectCell(int row, int column) {
		// Out-of-range requests are ignored, so the arrow keys stop at the edges.
		if (mainAlignment == null || row < 0 || row >= mainAlignment.getSymbolSequenceCount() || column < 0 || column >= mainAlignment.getLetterSequenceAt(row).size())
			return;
		selectedRow = row;
		selectedColumn = column;
		scrollRectToVisible(getCell(row, column));
		repaint();
	}

	private Rectangle getCell(int row, int column) {
		GraphicContext gc = selectedView.gc;
		return new Rectangle(selectedView.getX(column, mainAlignment.getLength()), row * gc.getVerticalAdvance(), gc.getHorizontalAdvance(), gc.getVerticalAdvance());
	}

	/**
	 * Shifts the selected row from the selected cell by one column towards the 3' (5') end: the
	 * nearest gap on that side is removed and a gap is inserted at the selected cell. Nothing
	 * happens on the structure row or if there is no gap on that side.
	 */
	private void moveSelectedSequence(boolean towards3Prime) {
		// Indices at or past the molecule count are the structure row, which moves only with the
		// reference row.
		if (selectedRow >= mainAlignment.getBiologicalSequenceCount())
			return;
		BiologicalSequence sequence = mainAlignment.getBiologicalSequenceAt(selectedRow);
		int direction = towards3Prime ? 1 : -1;
		int gap = selectedColumn + direction;
		// The search starts next to the selected cell, so a gap in the selected cell itself is
		// never used. For example, AC-G with column 0 selected, towards 3', becomes -ACG.
		while (gap >= 0 && gap < sequence.size() && !sequence.isGap(gap))
			gap += direction;
		if (gap < 0 || gap >= sequence.size()) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		MoveStep step = new MoveStep();
		step.add(sequence, selectedColumn, gap);
		// The structure row goes in the same step, so it stays column by column with the reference
		// row and is undone with it.
		if (sequence == mainAlignment.getBiologicalReferenceSequence())
			step.add(mainAlignment.getStructure2D3D(), selectedColumn, gap);
		doStep(step);
		// The selection follows the moved residue one column over.
		selectCell(selectedRow, selectedColumn + direction);
	}

	private void doStep(Step step) {
		// The view's context is kept by the alignment for later undo and redo.
		mainAlignment.doStep(step, selectedView.gc);
		mediator.setRedoUndoButtonsState();
		revalidate();
		repaint();
	}

	/**
	 * @return the cell (x column, y row) of the residue in its molecule's row, null if the
	 *         molecule is not aligned
	 */
	private Point locate(Residue residue) {
		for (int row = 0; row < mainAlignment.getBiologicalSequenceCount(); row++) {
			BiologicalSequence sequence = mainAlignment.getBiologicalSequenceAt(row);
			if (sequence.getMolecule().equals(residue.getMolecule())) {
				int position = 0;
				for (int column = 0; column < sequence.size(); column++) {
					// Residues are counted from 1 over non-gap columns. For example, in -AC,
					// position 2 is column 2. The first row of the molecule holding the position
					// wins.
					if (!sequence.isGap(column) && ++position == residue.getAbsolutePosition())
						return new Point(column, row);
				}
			}
		}
		return null;
	}

	public void residuesSelected(Collection<Residue> residues, boolean isShiftDown) {
		// Without Shift the highlight is replaced; with Shift it is extended.
		if (!isShiftDown)
			highlightedCells.clear();
		if (mainAlignment != null) {
			for (Residue residue : residues) {
				Point cell = locate(residue);
				if (cell != null) {
					// Only the first cell found is scrolled to.
					if (highlightedCells.isEmpty())
						scrollRectToVisible(getCell(cell.y, cell.x));
					highlightedCells.add(cell);
				}
			}
		}
		repaint();
	}

	public void structuralDomainSelected(StructuralDomain structuralDomain, boolean isShiftDown) {
		residuesSelected(structuralDomain.getResidues(), isShiftDown);
	}

	public void interactionSelected(BaseBaseInteraction interaction, boolean isShiftDown) {
		residuesSelected(Arrays.asList(interaction.getResidue(), interaction.getPartnerResidue()), isShiftDown);
	}

	private int getBandHeight() {
		// The interaction lines are drawn in a band three rows high.
		return 3 * selectedView.gc.getVerticalAdvance();
	}

	@Override
	public Dimension getPreferredSize() {
		if (mainAlignment == null)
			return new Dimension(0, 0);
		GraphicContext gc = selectedView.gc;
		laidOutLength = mainAlignment.getLength();
		// Height is every row, the interaction band and one more row for the scores.
		return new Dimension(gc.leftMarge + laidOutLength * gc.getHorizontalAdvance(),
				(mainAlignment.getSymbolSequenceCount() + 1) * gc.getVerticalAdvance() + getBandHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		Rectangle clip = g2.getClipBounds();
		// A null clip means the whole component is painted.
		if (clip == null)
			clip = new Rectangle(getSize());
		g2.setColor(getBackground());
		g2.fill(clip);
		// Read once, so a setMainAlignment from another thread cannot swap it during this paint.
		Alignment alignment = mainAlignment;
		if (alignment == null)
			return;
		int length = alignment.getLength();
		// an undo or redo changed the number of columns: the scroll pane must lay out again
		if (length != laidOutLength)
			revalidate();
		AlignmentView view = selectedView;
		GraphicContext gc = view.gc;
		int advance = gc.getHorizontalAdvance();
		int rowHeight = gc.getVerticalAdvance();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(gc.getFont());
		int rows = alignment.getSymbolSequenceCount();
		for (int row = 0; row < rows; row++) {
			SymbolSequence sequence = alignment.getLetterSequenceAt(row);
			int top = row * rowHeight;
			if (top > clip.getMaxY() || top + rowHeight < clip.getMinY())
				continue;
			for (int column = 0; column < sequence.size(); column++) {
				int x = view.getX(column, length);
				if (x > clip.getMaxX() || x + advance < clip.getMinX())
					continue;
				if (row == selectedRow && column == selectedColumn) {
					g2.setColor(SELECTION_COLOR);
					g2.fillRect(x, top, advance, rowHeight);
				} else if (highlightedCells.contains(new Point(column, row))) {
					g2.setColor(HIGHLIGHT_COLOR);
					g2.fillRect(x, top, advance, rowHeight);
				}
				// Drawn one pixel inside the cell, with the baseline at the row top plus the
				// letter height.
				sequence.drawSymbol(view, alignment, g2, x + 1, gc.getViewX(), top + gc.getLetterHeight(), gc.getViewY(), gc, column);
			}
		}
		int bandTop = rows * rowHeight;
		// A copy is iterated, so the list can change without a ConcurrentModificationException
		// here.
		for (BaseBaseInteraction interaction : new ArrayList<BaseBaseInteraction>(interactions)) {
			Point first = locate(interaction.getResidue());
			Point second = locate(interaction.getPartnerResidue());
			// An interaction with a residue in no aligned row is not drawn.
			if (first == null || second == null)
				continue;
			Point2D p1 = new Point2D.Double(view.getX(first.x, length) + advance / 2.0, bandTop + 2 * RADIUS);
			Point2D p2 = new Point2D.Double(view.getX(second.x, length) + advance / 2.0, bandTop + 2 * RADIUS);
			if (Math.max(p1.getX(), p2.getX()) < clip.getMinX() || Math.min(p1.getX(), p2.getX()) > clip.getMaxX())
				continue;
			// The line dips deeper for pairs further apart: 2 radii plus 1/8 of the gap, capped at
			// the band minus 4 radii. For example, with RADIUS 3 and columns 80 px apart, the
			// depth is 6 + 10 = 16.
			double depth = Math.min(getBandHeight() - 4 * RADIUS, 2 * RADIUS + Math.abs(p2.getX() - p1.getX()) / 8);
			Point2D middle = new Point2D.Double((p1.getX() + p2.getX()) / 2, p1.getY() + depth);
			g2.setColor(interaction.isSecondaryInteraction() ? SECONDARY_COLOR : TERTIARY_COLOR);
			new Line(p1, middle).draw(g2);
			new Line(middle, p2).draw(g2);
			drawEdge(g2, p1, interaction.getEdge1(), interaction.getOrientation());
			drawEdge(g2, p2, interaction.getEdge2(), interaction.getOrientation());
		}
		int scoresTop = bandTop + getBandHeight();
		g2.setColor(Color.GRAY);
		for (int column = 0; column < length; column++) {
			int x = view.getX(column, length);
			if (x > clip.getMaxX() || x + advance < clip.getMinX())
				continue;
			// A score of 0 to 1 is scaled to the row height minus 2. For example, 0.5 with 20 px
			// rows gives a 9 px bar.
			int height = Math.round(alignment.getConservationScore(column) * (rowHeight - 2));
			g2.fillRect(x + 1, scoresTop + rowHeight - height, advance - 2, height);
		}
		g2.setColor(Color.BLACK);
	}

	/**
	 * A Watson-Crick edge is drawn as a circle around the end of the interaction line.
	 */
	private void drawEdge(Graphics2D g2, Point2D end, char edge, char orientation) {
		// Only the 'W' edge gets a mark. The circle is centred one radius right of the line's end.
		if (edge == 'W')
			new Circle(new Point2D.Double(end.getX() + RADIUS, end.getY()), end, orientation).draw(g2);
	}

}
