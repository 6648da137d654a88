package fr.lorlero.ibmc.s2s.ssviewer.graphics;

import fr.lorlero.ibmc.s2s.ssviewer.features.BaseBaseInteraction2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.Helix2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.Model2D;
import fr.lorlero.ibmc.s2s.ssviewer.features.Residue2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How the 2D model of a canvas is shown: the view origin and the zoom that take the drawing
 * coordinates of the residues to the view, and the residue steps of the drawing (the height is
 * the distance between consecutive residues, the width a quarter of the distance between paired
 * residues)
 */
public class GraphicContext {

	/** The distance, in pixels, between two consecutive residues in the view */
	static final double RESIDUE_STEP = 20;

	/** The margin, in pixels, around the drawing */
	static final int MARGIN = 30;

	private SecondaryCanvas canvas;

	private double viewX, viewY;

	private double finalZoomLevel;

	private double width, height;

	GraphicContext(SecondaryCanvas canvas) {
		this.canvas = canvas;
		initialize();
	}

	public double getViewX() {
		return viewX;
	}

	public double getViewY() {
		return viewY;
	}

	/**
	 * Returns the number of pixels of the view for one unit of the drawing
	 */
	public double getFinalZoomLevel() {
		return finalZoomLevel;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * Fits the view to the model of the canvas as its residues lie now: the residue steps are
	 * measured on the drawing, the zoom puts consecutive residues RESIDUE_STEP pixels apart and the
	 * view origin puts the top left residue at the margin.
	 */
	public void initialize() {
		// These defaults stay when there is no model.
		height = RESIDUE_STEP;
		width = RESIDUE_STEP / 2;
		finalZoomLevel = 1;
		viewX = MARGIN;
		viewY = MARGIN;
		Model2D model = canvas.getModel2D();
		if (model == null) return;
		List<Residue2D> residues = model.getResidues();
		List<Double> steps = new ArrayList<Double>();
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		for (Residue2D r : residues) {
			minX = Math.min(minX, r.getRealX());
			minY = Math.min(minY, r.getRealY());
			if (r.getNextResidue() != null) steps.add(r.getRealCoordinates().distance(r.getNextResidue().getRealCoordinates()));
		}
		// A median of 0 (no consecutive pair, or all pairs on one point) keeps RESIDUE_STEP as the
		// height.
		if (getMedian(steps) > 0) height = getMedian(steps);
		List<Double> pairs = new ArrayList<Double>();
		for (Helix2D h : model.getHelices())
			if (h.isDisplayed()) pairs.addAll(getLengths(h.getSecondaryInteractions()));
		// Only displayed helices count. Without pairs, the width falls back to half the height.
		width = getMedian(pairs) > 0 ? getMedian(pairs) / 4 : height / 2;
		// For example, a height of 40 drawing units gives a zoom of 0.5, so consecutive residues
		// end up 20 pixels apart.
		finalZoomLevel = RESIDUE_STEP / height;
		if (!residues.isEmpty()) {
			// For example, with minX 100 and zoom 0.5, viewX is 30 − 50 = −20, which puts the
			// leftmost residue 30 pixels in.
			viewX = MARGIN - minX * finalZoomLevel;
			viewY = MARGIN - minY * finalZoomLevel;
		}
	}

	/**
	 * Takes the residue steps from the helix, so a helix laid out next is shaped like it: the
	 * height from the distance between consecutive residues of its strands, the width from its
	 * pairs. The view is left as it is.
	 */
	public void initializeHelixCurrentContext(Helix2D helix) {
		List<Double> steps = new ArrayList<Double>();
		for (Residue2D fivePrime : helix.get5PrimeEnds()) {
			Residue2D threePrime = helix.get3PrimeEnd(fivePrime);
			// The 3' end must be reachable from the 5' end through next residues; the loop stops
			// only on reaching it.
			for (Residue2D r = fivePrime; r != threePrime; r = r.getNextResidue())
				steps.add(r.getRealCoordinates().distance(r.getNextResidue().getRealCoordinates()));
		}
		// Height and width change only when a positive median is found, so the previous steps are
		// kept otherwise.
		if (getMedian(steps) > 0) height = getMedian(steps);
		double pairLength = getMedian(getLengths(helix.getSecondaryInteractions()));
		if (pairLength > 0) width = pairLength / 4;
	}

	private static List<Double> getLengths(List<BaseBaseInteraction2D> interactions) {
		List<Double> lengths = new ArrayList<Double>();
		for (BaseBaseInteraction2D i : interactions)
			lengths.add(i.getResidue().getRealCoordinates().distance(i.getPartnerResidue().getRealCoordinates()));
		return lengths;
	}

	/**
	 * Returns the median of the values, so a few stretched bonds do not change the steps, or 0 if
	 * there is none
	 */
	private static double getMedian(List<Double> values) {
		if (values.isEmpty()) return 0;
		List<Double> sorted = new ArrayList<Double>(values);
		Collections.sort(sorted);
		// For an even count this takes the upper middle value: [1, 2, 3, 4] gives 3.
		return sorted.get(sorted.size() / 2);
	}

}
