package fr.lorlero.ibmc.s2s.ssviewer.graphics;

import fr.lorlero.ibmc.s2s.Mediator;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The 2D view: the secondary canvas in a scroll pane
 */
public class Rna2DViewer extends JPanel {

	private SecondaryCanvas secondaryCanvas;

	public Rna2DViewer(Mediator mediator) {
		super(new BorderLayout());
		secondaryCanvas = new SecondaryCanvas(mediator);
		// The scroll range follows the preferred size the canvas reports.
		add(new JScrollPane(secondaryCanvas), BorderLayout.CENTER);
	}

	public SecondaryCanvas getSecondaryCanvas() {
		return secondaryCanvas;
	}

	/**
	 * Removes the model from the canvas
	 */
	public void clearDisplay() {
		// This also clears the selection and the annotations, and resets the graphic context.
		secondaryCanvas.clearModel2D();
	}

}
