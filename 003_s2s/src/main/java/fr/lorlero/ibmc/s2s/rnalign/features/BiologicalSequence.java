/*
 * Keeps one molecule's aligned row as a list of symbols built from its gapped string, one per
 * character. Gap edits change that list in place, so later columns shift by one, and the canvas
 * draws each symbol in its own color.
 */
package fr.lorlero.ibmc.s2s.rnalign.features;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.s2s.rnalign.graphics.AlignmentView;
import fr.lorlero.ibmc.s2s.rnalign.graphics.GraphicContext;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The aligned row of a molecule: its residues with '-' for gaps.
 */
public class BiologicalSequence extends SymbolSequence {

	private Molecule molecule;

	/**
	 * @param alignedSequence the gapped row of the molecule, one character per column
	 */
	public BiologicalSequence(Molecule molecule, String alignedSequence) {
		// The capacity is only a hint; the loop appends every column, so size() equals the
		// string's length.
		super(alignedSequence.length());
		this.molecule = molecule;
		for (int i = 0; i < alignedSequence.length(); i++) {
			symbols.add(Symbol.getSymbol(alignedSequence.charAt(i)));
		}
	}

	public Molecule getMolecule() {
		return molecule;
	}

	/**
	 * A residue is never removed: a non-gap leaves the row unchanged and returns false.
	 */
	public boolean removeGap(int index) {
		if (isGap(index)) {
			symbols.remove(index);
			return true;
		}
		return false;
	}

	public void insertGap(int index) {
		symbols.add(index, Symbol.createGap());
	}

	public boolean isGap(int index) {
		return symbols.get(index).isGap();
	}

	public Symbol getSymbol(int index) {
		return symbols.get(index);
	}

	public int size() {
		return symbols.size();
	}

	/**
	 * Black is restored after drawing so the caller's next drawing is not tinted.
	 */
	public void drawSymbol(AlignmentView view, Alignment alignment, Graphics2D g, int currentX, int viewX, int currentY, int viewY, GraphicContext gc, int index) {
		g.setColor(getSymbol(index).getColor());
		g.drawString(String.valueOf(getSymbol(index).getSymbol()), currentX - viewX, currentY);
		g.setColor(Color.BLACK);
	}

}
