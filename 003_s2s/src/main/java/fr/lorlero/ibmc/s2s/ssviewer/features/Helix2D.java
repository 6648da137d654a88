package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.features.Helix;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.GraphicContext;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A helix of the 2D view: its two strands and the base pairs between them
 */
public class Helix2D extends StructuralDomain2D {

	/** The 2D base pairs of the helix; the model replaces them when their type changes */
	List<BaseBaseInteraction2D> secondaryInteractions;

	public Helix2D(Helix helix, Residues2DRepository repository, Mediator mediator, GraphicContext gc) {
		super(helix, repository, mediator, gc);
		secondaryInteractions = new ArrayList<BaseBaseInteraction2D>();
		for (BaseBaseInteraction pair : helix.getBaseBaseInteractions())
			secondaryInteractions.add(BaseBaseInteraction2D.getInteraction(pair, repository, mediator, gc));
		// Only placed residues learn their helix. Unplaced ones come back null.
		for (Residue2D r : getResidues())
			if (r != null) r.setStructuralDomain(this);
	}

	public Helix getHelixFeature() {
		return (Helix) structuralDomain;
	}

	/**
	 * Returns a copy of the list of base pairs, so the caller may change the helix while walking it
	 */
	public List<BaseBaseInteraction2D> getSecondaryInteractions() {
		return new ArrayList<BaseBaseInteraction2D>(secondaryInteractions);
	}

	/**
	 * Returns true if the display places every residue of the helix
	 */
	public boolean isDisplayed() {
		for (Residue2D r : getResidues())
			if (r == null) return false;
		return true;
	}

	/**
	 * Returns the 5' ends of the two strands
	 */
	public List<Residue2D> get5PrimeEnds() {
		List<Residue2D> ends = new ArrayList<Residue2D>();
		for (Residue r : getHelixFeature().get5PrimeEnds())
			ends.add(repository.getResidue(r));
		return ends;
	}

	/**
	 * Returns the 3' end of the strand starting at the given 5' end, or null if it is no 5' end of
	 * the helix
	 */
	public Residue2D get3PrimeEnd(Residue2D fivePrime) {
		for (Residue threePrime : getHelixFeature().get3PrimeEnds())
			if (fivePrime.getResidue().equals(getHelixFeature().get5PrimeEnd(threePrime))) return repository.getResidue(threePrime);
		return null;
	}

	private List<Residue2D> getEnds() {
		List<Residue2D> ends = new ArrayList<Residue2D>();
		for (Residue2D fivePrime : get5PrimeEnds()) {
			ends.add(fivePrime);
			// Ends come in the order 5', 3' of one strand, then of the other. getArea joins them
			// in this order.
			ends.add(get3PrimeEnd(fivePrime));
		}
		return ends;
	}

	/**
	 * Places the residues of each strand evenly on the segment between its 5' and 3' ends
	 */
	@Override
	public void setCoordinates() {
		for (Residue2D fivePrime : get5PrimeEnds()) {
			Residue2D threePrime = get3PrimeEnd(fivePrime);
			// The span in positions. For example, a 5' end at 10 and a 3' end at 15 give 5, so the
			// residue at 12 sits at t = 0.4. The ends themselves are not moved.
			int length = threePrime.getAbsolutePosition() - fivePrime.getAbsolutePosition();
			// The walk stops at the 3' end, or at a residue the display does not place, and leaves
			// the residues after it where they were.
			for (Residue2D r = fivePrime.getNextResidue(); r != null && r != threePrime; r = r.getNextResidue()) {
				double t = (double) (r.getAbsolutePosition() - fivePrime.getAbsolutePosition()) / length;
				r.setRealCoordinates(fivePrime.getRealX() + t * (threePrime.getRealX() - fivePrime.getRealX()), fivePrime.getRealY() + t * (threePrime.getRealY() - fivePrime.getRealY()));
			}
		}
	}

	/**
	 * Mirrors the strand ends across the vertical line through the center
	 */
	@Override
	public void flipEnds(Point2D center) {
		// x becomes 2*cx - x and y is kept. For example, with cx = 50 an end at x = 30 goes to 70.
		// Only the ends move; inner residues follow when setCoordinates runs.
		Residue2D.transform(getEnds(), new AffineTransform(-1, 0, 0, 1, 2 * center.getX(), 0));
	}

	@Override
	public void rotateEnds(Point2D center, double angle) {
		Residue2D.transform(getEnds(), AffineTransform.getRotateInstance(angle, center.getX(), center.getY()));
	}

	@Override
	public void translateEnds(double dx, double dy) {
		Residue2D.transform(getEnds(), AffineTransform.getTranslateInstance(dx, dy));
	}

	/**
	 * Draws the base pairs, then the residues
	 */
	@Override
	public void draw(Graphics2D g2) {
		// A helix with any unplaced residue draws nothing, since its pairs and letters would need
		// coordinates of null residues.
		if (!isDisplayed()) return;
		// Pairs first, so the letters are painted over the line ends.
		for (BaseBaseInteraction2D pair : secondaryInteractions)
			pair.draw(g2);
		for (Residue2D r : getResidues())
			r.draw(g2);
	}

	/**
	 * Returns the quadrilateral joining the strand ends, with the residue letters
	 */
	@Override
	public Area getArea() {
		GeneralPath outline = new GeneralPath();
		for (Residue2D r : getEnds()) {
			Point2D p = r.getViewCoordinates();
			// The first end starts the path, and each later one adds a side.
			if (outline.getCurrentPoint() == null)
				outline.moveTo((float) p.getX(), (float) p.getY());
			else
				outline.lineTo((float) p.getX(), (float) p.getY());
		}
		outline.closePath();
		Area area = new Area(outline);
		for (Residue2D r : getResidues())
			area.add(r.getArea());
		return area;
	}

	@Override
	public String toSVG() {
		StringBuffer svg = new StringBuffer();
		// Same order as draw, so the SVG stacks the same way.
		for (BaseBaseInteraction2D pair : secondaryInteractions)
			svg.append(pair.toSVG());
		for (Residue2D r : getResidues())
			svg.append(r.toSVG());
		return svg.toString();
	}

}
