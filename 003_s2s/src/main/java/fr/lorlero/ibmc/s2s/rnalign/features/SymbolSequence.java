package fr.lorlero.ibmc.s2s.rnalign.features;

import fr.lorlero.ibmc.s2s.rnalign.graphics.AlignmentView;
import fr.lorlero.ibmc.s2s.rnalign.graphics.GraphicContext;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of an alignment: a list of symbols, one per column.
 */
public abstract class SymbolSequence {

	/**
	 * The symbols of the row, column by column.
	 */
	protected List<Symbol> symbols;
	protected boolean selected;

	/**
	 * The list starts empty: size is only the expected number of columns, and subclasses append
	 * one symbol per column.
	 */
	public SymbolSequence(int size) {
		// size() is 0 here whatever size is given.
		this.symbols = new ArrayList<Symbol>(size);
	}

	/**
	 * Removes the gap at index.
	 * 
	 * @return false, leaving the row unchanged, if the symbol at index is not a gap
	 */
	public abstract boolean removeGap(int index);

	/**
	 * Inserts a gap at index, shifting the following symbols one column to the right.
	 */
	public abstract void insertGap(int index);

	public abstract boolean isGap(int index);

	public abstract Symbol getSymbol(int index);

	/**
	 * Rows may differ in length. The alignment length is the longest row.
	 */
	public abstract int size();

	/**
	 * Draws the symbol at index with its baseline at (currentX - viewX, currentY).
	 */
	public abstract void drawSymbol(AlignmentView view, Alignment alignment, Graphics2D g, int currentX, int viewX, int currentY, int viewY, GraphicContext gc, int index);

}
