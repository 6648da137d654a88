package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SingleStrand;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.GraphicContext;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A single strand of the 2D view: its residues and a triangle pointing from its 5' end to its 3'
 * end
 */
public class Sstrand2D extends StructuralDomain2D {

	private Rna2D rna;

	private SecondaryStructure secondaryStructure;

	public Sstrand2D(Rna2D rna, SecondaryStructure secondaryStructure, SingleStrand singleStrand, Residues2DRepository repository, Mediator mediator, GraphicContext gc) {
		super(singleStrand, repository, mediator, gc);
		this.rna = rna;
		this.secondaryStructure = secondaryStructure;
		// A residue the display does not place is null and gets no domain.
		for (Residue2D r : getResidues())
			if (r != null) r.setStructuralDomain(this);
	}

	public SingleStrand getSingleStrandFeature() {
		return (SingleStrand) structuralDomain;
	}

	public Rna2D getRna() {
		return rna;
	}

	public Residue2D getBase5() {
		return getResidue(getSingleStrandFeature().get5PrimeEnd());
	}

	public Residue2D getBase3() {
		return getResidue(getSingleStrandFeature().get3PrimeEnd());
	}

	/**
	 * Adds the given positions to the strand. The single strand feature is replaced in the
	 * structure and in the navigator by one covering both, and the residues added now belong to
	 * this strand.
	 */
	public void extend(Location location) {
		// The new feature is built from the old one's location before the old one is removed. The
		// explorer node is removed while the old feature is still current, and structuralDomain is
		// swapped before the residues are reassigned, so getResidues covers the added positions.
		Molecule m = rna.getRnaMolecule();
		SingleStrand extended = secondaryStructure.getFactory().createSingleStrand(getSingleStrandFeature().getName(), secondaryStructure, m,
				new Location(getSingleStrandFeature().getFullLocation(m), location));
		mediator.removeNodeFromExplorer(m, getSingleStrandFeature());
		secondaryStructure.removeSingleStrand(getSingleStrandFeature());
		structuralDomain = extended;
		mediator.insertNodeIntoExplorer(m, extended);
		for (Residue2D r : getResidues())
			if (r != null) r.setStructuralDomain(this);
	}

	/**
	 * Places the residues between the residues around the strand: on the segment joining them, or
	 * on a loop when they are too close for the residues to fit. A strand at an end of the molecule
	 * continues the chain from its neighbour, and a strand covering the whole molecule is laid
	 * horizontally from its 5' end.
	 */
	@Override
	public void setCoordinates() {
		List<Residue2D> residues = getResidues();
		int n = residues.size();
		double step = gc.getHeight();
		Residue2D before = getBase5().getPreviousResidue();
		Residue2D after = getBase3().getNextResidue();
		if (before != null && after != null) {
			Point2D a = before.getRealCoordinates();
			Point2D b = after.getRealCoordinates();
			double chord = a.distance(b);
			// theta is the angle between two residues on a loop of residues a step apart, so a loop
			// reaching from a to b needs chord == step * sin((n+1)theta/2) / sin(theta/2). With
			// theta = PI/(n+1) the loop is a half circle, the widest it can be.
			double low = Math.PI / (n + 1), high = 2 * Math.PI / (n + 1);
			// If the chord is at least the diameter of the half-circle loop, the residues are
			// spread evenly on the segment, even when that puts them less than a step apart. For
			// example, with n = 1 and step 20 the limit is 20 / sin(PI/4) ≈ 28.3. A chord of 30
			// then puts the residue at the middle, 15 from each end.
			if (chord >= step / Math.sin(low / 2)) {
				for (int i = 0; i < n; i++) {
					double t = (i + 1.0) / (n + 1);
					residues.get(i).setRealCoordinates(a.getX() + t * (b.getX() - a.getX()), a.getY() + t * (b.getY() - a.getY()));
				}
				return;
			}
			// Bisection: over [PI/(n+1), 2PI/(n+1)] the loop's chord falls from the diameter to 0.
			// A chord that is too long means theta is too small, so low is raised. Fifty halvings
			// leave far less than a pixel of error.
			for (int k = 0; k < 50; k++) {
				double theta = (low + high) / 2;
				if (step * Math.sin((n + 1) * theta / 2) / Math.sin(theta / 2) > chord) low = theta;
				else high = theta;
			}
			double theta = (low + high) / 2;
			// This is the circle on which residues theta apart lie one step apart, since the chord
			// of angle theta is 2R sin(theta/2).
			double radius = step / (2 * Math.sin(theta / 2));
			Point2D middle = new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
			// This is the unit normal of a→b. When a and b coincide it falls back to (0, 1).
			double nx = chord == 0 ? 0 : -(b.getY() - a.getY()) / chord;
			double ny = chord == 0 ? 1 : (b.getX() - a.getX()) / chord;
			// The loop bulges away from the residue before a, which lies in the structure.
			Residue2D inside = before.getPreviousResidue();
			if (inside != null && (inside.getRealX() - middle.getX()) * nx + (inside.getRealY() - middle.getY()) * ny > 0) {
				nx = -nx;
				ny = -ny;
			}
			// The loop spans more than half the circle, so the centre lies on the side the loop
			// bulges to. The max(0, …) keeps rounding from taking the square root of a negative
			// number.
			double d = Math.sqrt(Math.max(0, radius * radius - chord * chord / 4));
			Point2D center = new Point2D.Double(middle.getX() + nx * d, middle.getY() + ny * d);
			// This picks the rotation sense that brings a onto b after n + 1 steps, so the
			// residues run from a towards b.
			double direction = AffineTransform.getRotateInstance((n + 1) * theta, center.getX(), center.getY()).transform(a, null).distance(b) < AffineTransform
					.getRotateInstance(-(n + 1) * theta, center.getX(), center.getY()).transform(a, null).distance(b) ? 1 : -1;
			for (int i = 0; i < n; i++) {
				Point2D p = AffineTransform.getRotateInstance(direction * (i + 1) * theta, center.getX(), center.getY()).transform(a, null);
				residues.get(i).setRealCoordinates(p.getX(), p.getY());
			}
		}
		else if (before != null || after != null) {
			// With one neighbour, the strand goes on in a straight line from the inner residue
			// through the anchor, one step per residue. Without a usable inner residue it runs
			// right after a 5' neighbour and left before a 3' neighbour.
			Residue2D anchor = before != null ? before : after;
			Residue2D inner = before != null ? before.getPreviousResidue() : after.getNextResidue();
			double dx = before != null ? 1 : -1, dy = 0;
			if (inner != null && inner.getRealCoordinates().distance(anchor.getRealCoordinates()) > 0) {
				double length = inner.getRealCoordinates().distance(anchor.getRealCoordinates());
				dx = (anchor.getRealX() - inner.getRealX()) / length;
				dy = (anchor.getRealY() - inner.getRealY()) / length;
			}
			for (int i = 0; i < n; i++) {
				// Before a 3' neighbour the last residue is placed nearest the anchor, so the
				// chain still runs 5' to 3' towards it.
				Residue2D r = residues.get(before != null ? i : n - 1 - i);
				r.setRealCoordinates(anchor.getRealX() + (i + 1) * step * dx, anchor.getRealY() + (i + 1) * step * dy);
			}
		}
		else {
			// The first residue stays where it is, and the loop starts at 1.
			Residue2D base5 = getBase5();
			for (int i = 1; i < n; i++)
				residues.get(i).setRealCoordinates(base5.getRealX() + i * step, base5.getRealY());
		}
	}

	/**
	 * Mirrors the strand ends across the vertical line through the center
	 */
	@Override
	public void flipEnds(Point2D center) {
		// The matrix maps x to 2·cx − x and keeps y.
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

	private List<Residue2D> getEnds() {
		List<Residue2D> ends = new ArrayList<Residue2D>();
		ends.add(getBase5());
		// A strand of one residue lists its end once, so it is not transformed twice.
		if (getBase3() != getBase5()) ends.add(getBase3());
		return ends;
	}

	/**
	 * Returns the triangle showing the strand direction, beside the middle of the line from the 5'
	 * end to the 3' end, or null for a strand of one residue
	 */
	private Triangle getTriangle() {
		Residue2D base5 = getBase5();
		Residue2D base3 = getBase3();
		Point2D p5 = base5.getViewCoordinates();
		Point2D p3 = base3.getViewCoordinates();
		double chord = p5.distance(p3);
		// Coinciding ends give no direction to show.
		if (chord == 0) return null;
		// The length is 30% of the 5'–3' distance, capped at 2·SIZE. The triangle is moved SIZE
		// along (−uy, ux) off the middle. For example, with p5 (0,0) and p3 (100,0), it is centred
		// at (50, SIZE).
		double length = Math.min(0.3 * chord, 2 * Residue2D.SIZE);
		double ux = (p3.getX() - p5.getX()) / chord, uy = (p3.getY() - p5.getY()) / chord;
		double cx = (p5.getX() + p3.getX()) / 2 - uy * Residue2D.SIZE, cy = (p5.getY() + p3.getY()) / 2 + ux * Residue2D.SIZE;
		return new Triangle(new Point2D.Double(cx - ux * length / 2, cy - uy * length / 2), new Point2D.Double(cx + ux * length / 2, cy + uy * length / 2), base5, base3, length, 'C', gc);
	}

	@Override
	public void draw(Graphics2D g2) {
		Triangle triangle = getTriangle();
		if (triangle != null) triangle.draw(g2);
		for (Residue2D r : getResidues())
			r.draw(g2);
	}

	@Override
	public Area getArea() {
		Area area = new Area();
		for (Residue2D r : getResidues())
			area.add(r.getArea());
		return area;
	}

	@Override
	public String toSVG() {
		StringBuffer svg = new StringBuffer();
		Triangle triangle = getTriangle();
		if (triangle != null) svg.append(triangle.toSVG());
		for (Residue2D r : getResidues())
			svg.append(r.toSVG());
		return svg.toString();
	}

}
