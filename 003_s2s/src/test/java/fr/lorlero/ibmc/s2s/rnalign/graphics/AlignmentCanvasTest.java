/*
 * Drives AlignmentCanvas with synthetic mouse presses and key events to make three edits on a
 * two-row alignment that also has a bracket row. It then undoes and redoes all three through
 * Alignment, checking the rows and the enabled state of the undo and redo buttons after each
 * round. A Mediator links the canvas, a sequences list and the two buttons, and this wiring is
 * done before the alignment is handed to the canvas.
 */
package fr.lorlero.ibmc.s2s.rnalign.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.features.FeatureFactory;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.StructuralAlignment;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.rnalign.features.Alignment;
import fr.lorlero.ibmc.s2s.rnalign.features.SymbolSequence;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class AlignmentCanvasTest {

	/**
	 * Shared between the test and press, which needs the canvas to find the selected view.
	 */
	private Mediator mediator;
	private AlignmentCanvas canvas;
	/**
	 * Plain buttons that are never shown; only their enabled state is read, as Mediator sets it.
	 */
	private JButton undoButton = new JButton(), redoButton = new JButton();

	@Test
	public void editsFromTheCanvasAreUndoneAndRedoneExactly() throws Exception {
		FeatureFactory factory = FeatureFactory.getInstance();
		RNA ref = new RNA("ref", "GGGAAACCC");
		RNA other = new RNA("other", "GGAAACC");
		SecondaryStructure ss = factory.createSecondaryStructure("ss", Arrays.asList(ref));
		factory.createHelix("H1", ss, ref, new Location(new Location(1, 3), new Location(7, 9)));
		// Both rows have 10 columns: the reference has one trailing gap, and "other" lacks a G and
		// a C against it.
		StructuralAlignment sa = factory.createStructuralAlignment("sa", Arrays.asList(ref, other),
				Arrays.asList("GGGAAACCC-", "GG-AAACC--"), ss);
		mediator = new Mediator(null);
		canvas = new AlignmentCanvas(mediator);
		mediator.setAlignmentCanvas(canvas);
		mediator.setSequencesList(new SequencesList(mediator));
		mediator.setUndoButton(undoButton);
		mediator.setRedoButton(redoButton);
		Alignment alignment = new Alignment(null, sa, ref, ss);
		canvas.setMainAlignment(alignment);
		// Waiting for an empty task on the event thread means any events queued there before it,
		// such as those from setMainAlignment, have been handled before the rows are read.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		String[] start = rows(alignment);
		// The third row is the helix 1-3/7-9 in brackets, with the trailing gap column kept.
		assertArrayEquals(new String[] { "GGGAAACCC-", "GG-AAACC--", "(((...)))-" }, start);

		press(1, 0, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK); // shift "other" right
		press(0, 3, KeyEvent.VK_SPACE, 0); // gap column
		press(0, 4, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK); // shift the reference left
		String[] edited = rows(alignment);
		// After the three edits each row has 11 columns: "other" starts with a gap, and the
		// reference has a gap after its fourth G/A column.
		assertArrayEquals(new String[] { "GGGA-AACCC-", "-GG-AAACC--", "(((.-..)))-" }, edited);
		assertTrue(undoButton.isEnabled());
		assertFalse(redoButton.isEnabled());

		// as the window's Undo and Redo buttons do
		for (int i = 0; i < 3; i++) {
			// One undo for each of the three edits should bring back exactly the starting rows.
			alignment.undo();
			mediator.setRedoUndoButtonsState();
		}
		assertArrayEquals(start, rows(alignment));
		assertFalse(undoButton.isEnabled());
		assertTrue(redoButton.isEnabled());
		// Redo replays the same three edits in order, ending on the edited rows.
		for (int i = 0; i < 3; i++) {
			alignment.redo();
			mediator.setRedoUndoButtonsState();
		}
		assertArrayEquals(edited, rows(alignment));
		assertTrue(undoButton.isEnabled());
		assertFalse(redoButton.isEnabled());
	}

	private void press(int row, int column, int key, int modifiers) {
		// The press lands 1 pixel inside the cell of the given column and row, so the canvas
		// selects that cell before the key acts on it.
		AlignmentView view = canvas.getSelectedView();
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0,
				view.getX(column, 0) + 1, row * view.gc.getVerticalAdvance() + 1, 1, false));
		// the focus manager would retarget a dispatched key event to the focus owner
		for (KeyListener listener : canvas.getKeyListeners())
			listener.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED));
	}

	private static String[] rows(Alignment alignment) {
		// The row count includes the bracket row, as the three-row start shows; each row is built
		// from the symbol at every position.
		String[] rows = new String[alignment.getSymbolSequenceCount()];
		for (int i = 0; i < rows.length; i++) {
			SymbolSequence sequence = alignment.getLetterSequenceAt(i);
			StringBuilder row = new StringBuilder();
			for (int j = 0; j < sequence.size(); j++)
				row.append(sequence.getSymbol(j).getSymbol());
			rows[i] = row.toString();
		}
		return rows;
	}

}
