package fr.lorlero.ibmc.s2s.rnalign.graphics;

import java.awt.Component;
import java.awt.FontMetrics;

/**
 * A way of laying out the alignment on the canvas: its text layout and where each column goes.
 * Columns run left to right, 5' to 3'.
 */
public class AlignmentView {

	GraphicContext gc;

	/**
	 * Measures the context's font on the component that draws the view.
	 */
	AlignmentView(Component component) {
		this.gc = new GraphicContext();
		FontMetrics metrics = component.getFontMetrics(gc.getFont());
		gc.setLetterHeight(metrics.getAscent());
		// Every column gets the same width, the width of 'W' plus two pixels, so x and column
		// convert by plain arithmetic in both directions.
		gc.setHorizontalAdvance(metrics.charWidth('W') + 2);
		gc.setVerticalAdvance(metrics.getHeight());
		gc.setLeftMarge(0);
	}

	/**
	 * @return the left x of column in an alignment of length columns
	 */
	int getX(int column, int length) {
		// length is not needed here. A subclass uses it to count columns from the other end.
		return gc.leftMarge + column * gc.getHorizontalAdvance();
	}

	/**
	 * @return the column drawn at x (outside 0..length-1 if none)
	 */
	int getColumn(int x, int length) {
		// floorDiv rounds down, so an x left of the margin gives a negative column rather than 0.
		// For example, x = -1 with an advance of 10 gives -1.
		return Math.floorDiv(x - gc.leftMarge, gc.getHorizontalAdvance());
	}

}
