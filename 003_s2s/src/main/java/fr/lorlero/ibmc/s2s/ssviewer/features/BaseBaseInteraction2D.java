package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.GraphicContext;
import fr.lorlero.ibmc.s2s.ssviewer.utils.DrawingUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A base-base interaction drawn as a line between its two residues. Pairs of helices are drawn
 * plain, tertiary interactions dashed. A pair other than a cis Watson-Crick/Watson-Crick one gets a
 * circle in its middle, filled for cis and open for trans.
 */
public class BaseBaseInteraction2D extends Rna2DElement implements Interaction2D {

	/** The distance, in pixels, within which a point is on the interaction */
	private static final double TOLERANCE = 3;

	private static final Color TERTIARY_COLOR = new Color(0, 100, 200);

	/**
	 * One-pixel dashes, 4 on and 3 off. toSVG writes the same pattern, divided by the zoom.
	 */
	private static final Stroke TERTIARY_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 4, 3 }, 0);

	private BaseBaseInteraction baseBaseInteraction;

	private BaseBaseInteraction2D(BaseBaseInteraction baseBaseInteraction, Residues2DRepository repository, Mediator mediator, GraphicContext gc) {
		super(repository, mediator, gc);
		this.baseBaseInteraction = baseBaseInteraction;
	}

	/**
	 * Creates the 2D interaction of the feature and attaches it to those of its residues the
	 * display places
	 */
	public static BaseBaseInteraction2D getInteraction(BaseBaseInteraction interaction, Residues2DRepository repository, Mediator mediator, GraphicContext gc) {
		BaseBaseInteraction2D interaction2D = new BaseBaseInteraction2D(interaction, repository, mediator, gc);
		// A residue the display does not place comes back null and is skipped.
		for (Residue2D r : interaction2D.getResidues())
			if (r != null) r.addInteraction(interaction2D);
		return interaction2D;
	}

	public BaseBaseInteraction getBaseBaseInteractionFeature() {
		return baseBaseInteraction;
	}

	public Residue2D getResidue() {
		return repository.getResidue(baseBaseInteraction.getResidue());
	}

	public Residue2D getPartnerResidue() {
		return repository.getResidue(baseBaseInteraction.getPartnerResidue());
	}

	@Override
	public List<Residue2D> getResidues() {
		List<Residue2D> residues = new ArrayList<Residue2D>();
		residues.add(getResidue());
		residues.add(getPartnerResidue());
		return residues;
	}

	/**
	 * Returns true if the pair is not a cis Watson-Crick/Watson-Crick one
	 */
	private boolean isNonCanonical() {
		// Any edge other than Watson-Crick, or a trans orientation, makes the pair non-canonical.
		return baseBaseInteraction.getEdge1() != 'W' || baseBaseInteraction.getEdge2() != 'W' || baseBaseInteraction.getOrientation() != 'C';
	}

	/**
	 * Returns the line between the two residues in the view, cut where it meets the residue letters
	 */
	private Line2D getLine() {
		Point2D p1 = getResidue().getViewCoordinates();
		Point2D p2 = getPartnerResidue().getViewCoordinates();
		// Only residues more than 1.5 letter sizes (21 px) apart get a cut line. Closer ones are
		// joined centre to centre, so a short pair still shows a line.
		return p1.distance(p2) > Residue2D.SIZE * 1.5 ? DrawingUtils.getCutSegment(p1, p2, Residue2D.SIZE * 0.6) : new Line2D.Double(p1, p2);
	}

	private Ellipse2D getMark() {
		Line2D line = getLine();
		// SIZE is a double, so r is 3.5 px, not truncated to 3.
		double r = Residue2D.SIZE / 4;
		return new Ellipse2D.Double((line.getX1() + line.getX2()) / 2 - r, (line.getY1() + line.getY2()) / 2 - r, 2 * r, 2 * r);
	}

	@Override
	public void draw(Graphics2D g2) {
		// The caller's colour and stroke are put back before returning, so later elements are not
		// drawn dashed or in the tertiary colour.
		Color color = g2.getColor();
		Stroke stroke = g2.getStroke();
		if (!baseBaseInteraction.isSecondaryInteraction()) {
			g2.setColor(TERTIARY_COLOR);
			g2.setStroke(TERTIARY_STROKE);
		}
		g2.draw(getLine());
		// The stroke is reset before the mark so the circle is never dashed. The colour stays, so
		// a tertiary mark matches its line.
		g2.setStroke(stroke);
		if (isNonCanonical()) {
			if (baseBaseInteraction.getOrientation() == 'C')
				g2.fill(getMark());
			else
				g2.draw(getMark());
		}
		g2.setColor(color);
	}

	@Override
	public boolean contains(double x, double y) {
		// A point within 3 px of the drawn segment counts as a hit.
		return getLine().ptSegDist(x, y) <= TOLERANCE;
	}

	@Override
	public Area getArea() {
		// The same 3 px band as contains, built as a stroke 6 px wide.
		return new Area(new BasicStroke((float) (2 * TOLERANCE)).createStrokedShape(getLine()));
	}

	/**
	 * The line and the mark are written as drawn, brought back from the view to drawing coordinates.
	 */
	@Override
	public String toSVG() {
		Line2D line = getLine();
		// Removing the view origin and then dividing by the zoom undoes getViewCoordinates. Stroke
		// width and dashes are divided too, so they keep their screen proportions.
		double zoom = gc.getFinalZoomLevel();
		String color = DrawingUtils.colorToString(baseBaseInteraction.isSecondaryInteraction() ? Color.BLACK : TERTIARY_COLOR);
		StringBuffer svg = new StringBuffer("<line x1=\"" + (line.getX1() - gc.getViewX()) / zoom + "\" y1=\"" + (line.getY1() - gc.getViewY()) / zoom
				+ "\" x2=\"" + (line.getX2() - gc.getViewX()) / zoom + "\" y2=\"" + (line.getY2() - gc.getViewY()) / zoom
				+ "\" style=\"stroke :" + color + "; stroke-width :" + 1 / zoom + ";"
				+ (baseBaseInteraction.isSecondaryInteraction() ? "" : " stroke-dasharray :" + 4 / zoom + "," + 3 / zoom + ";") + " \"/>\n");
		if (isNonCanonical()) {
			Ellipse2D mark = getMark();
			svg.append("<circle cx=\"" + (mark.getCenterX() - gc.getViewX()) / zoom + "\" cy=\"" + (mark.getCenterY() - gc.getViewY()) / zoom + "\" r=\"" + mark.getWidth() / 2 / zoom
					+ "\" style=\" fill :" + (baseBaseInteraction.getOrientation() == 'C' ? color : "none") + " ; stroke :" + color + "; \"/>\n");
		}
		return svg.toString();
	}

}
