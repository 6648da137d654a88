package fr.lorlero.ibmc.s2s.rnalign.graphics;

import java.awt.Component;

/**
 * The alignment read right to left, 3' to 5'. The structure row mirrors its brackets in it.
 */
public class ReversedAlignmentView extends AlignmentView {

	ReversedAlignmentView(Component component) {
		super(component);
	}

	@Override
	int getX(int column, int length) {
		// Column 0 takes the rightmost slot. With length 10 it is drawn where column 9 would be.
		return super.getX(length - 1 - column, length);
	}

	@Override
	int getColumn(int x, int length) {
		// This undoes the same mirror, so getColumn(getX(c, n), n) gives back c.
		return length - 1 - super.getColumn(x, length);
	}

}
