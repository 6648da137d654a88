/*
 * Builds the 2D view of one RNA molecule from a secondary structure by wrapping, in their 2D
 * classes, the helices and tertiary interactions that lie on this molecule alone and the single
 * strands that annotate it. The residues come from the shared repository by position, so drawing,
 * hit testing and SVG export all follow wherever the repository places them at the time of the
 * call. draw and toSVG emit the same layers in the same order: grey backbone segments first, then
 * tertiary interactions, helices and strands. The getters return copies of the lists, so the drawn
 * content changes only through the remove and add methods.
 */
package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.features.Helix;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SingleStrand;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.GraphicContext;
import fr.lorlero.ibmc.s2s.ssviewer.utils.DrawingUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * One RNA of the 2D view: its backbone, the helices and single strands lying on it alone, and its
 * tertiary interactions inside the molecule
 */
public class Rna2D extends Rna2DElement {

	private static final Color BACKBONE_COLOR = Color.GRAY;

	private RNA rnaMolecule;

	List<Helix2D> helices;

	List<Sstrand2D> strands;

	List<BaseBaseInteraction2D> tertiaryInteractions;

	public Rna2D(RNA rnaMolecule, SecondaryStructure secondaryStructure, Residues2DRepository repository, Mediator mediator, GraphicContext gc) {
		super(repository, mediator, gc);
		this.rnaMolecule = rnaMolecule;
		helices = new ArrayList<Helix2D>();
		strands = new ArrayList<Sstrand2D>();
		tertiaryInteractions = new ArrayList<BaseBaseInteraction2D>();
		// A helix that spans several molecules is skipped here, even when it annotates this one.
		for (Helix h : secondaryStructure.getHelices())
			if (h.getMolecules().size() == 1 && h.annotates(rnaMolecule)) helices.add(new Helix2D(h, repository, mediator, gc));
		// Strands are not checked for a molecule count, so any strand annotating this molecule is
		// kept.
		for (SingleStrand s : secondaryStructure.getSingleStrands())
			if (s.annotates(rnaMolecule)) strands.add(new Sstrand2D(this, secondaryStructure, s, repository, mediator, gc));
		for (BaseBaseInteraction i : secondaryStructure.getTertiaryInteractions())
			if (i.getMolecules().size() == 1 && i.annotates(rnaMolecule)) tertiaryInteractions.add(BaseBaseInteraction2D.getInteraction(i, repository, mediator, gc));
	}

	public RNA getRnaMolecule() {
		return rnaMolecule;
	}

	public List<Helix2D> getHelices() {
		// A copy, so a caller can loop over it while strands or interactions are removed from this
		// view.
		return new ArrayList<Helix2D>(helices);
	}

	public List<Sstrand2D> getStrands() {
		return new ArrayList<Sstrand2D>(strands);
	}

	public List<BaseBaseInteraction2D> getTertiaryInteractions() {
		return new ArrayList<BaseBaseInteraction2D>(tertiaryInteractions);
	}

	public void removeSstrand(Sstrand2D strand) {
		strands.remove(strand);
	}

	public void addTertiaryInteraction(BaseBaseInteraction2D interaction) {
		tertiaryInteractions.add(interaction);
	}

	public void removeTertiaryInteraction(BaseBaseInteraction2D interaction) {
		tertiaryInteractions.remove(interaction);
	}

	/**
	 * Returns the residues of the molecule the display places, 5' to 3'
	 */
	@Override
	public List<Residue2D> getResidues() {
		List<Residue2D> residues = new ArrayList<Residue2D>();
		// Positions run from 1 to the length; a position the repository does not hold is skipped,
		// so the list can be shorter than the molecule.
		for (int position = 1; position <= rnaMolecule.getLength(); position++) {
			Residue2D r = repository.getResidue(rnaMolecule.getParadiseID(), position);
			if (r != null) residues.add(r);
		}
		return residues;
	}

	/**
	 * Returns the segments joining each residue to the next one, cut where they meet the letters
	 */
	private List<Line2D> getBackbone() {
		List<Line2D> backbone = new ArrayList<Line2D>();
		for (Residue2D r : getResidues()) {
			Residue2D next = r.getNextResidue();
			// The last residue of the chain has no segment after it.
			if (next == null) continue;
			Point2D p1 = r.getViewCoordinates();
			Point2D p2 = next.getViewCoordinates();
			// Two residues no more than Residue2D.SIZE apart get no segment; with SIZE 10,
			// residues 8 apart draw none and residues 25 apart draw one, cut by half a SIZE at
			// each end.
			if (p1.distance(p2) > Residue2D.SIZE) backbone.add(DrawingUtils.getCutSegment(p1, p2, Residue2D.SIZE / 2));
		}
		return backbone;
	}

	/**
	 * Draws the backbone, the tertiary interactions, the helices and the single strands
	 */
	@Override
	public void draw(Graphics2D g2) {
		// The caller's colour is restored after the backbone, so the interactions, helices and
		// strands are drawn starting from it.
		Color color = g2.getColor();
		g2.setColor(BACKBONE_COLOR);
		for (Line2D segment : getBackbone())
			g2.draw(segment);
		g2.setColor(color);
		for (BaseBaseInteraction2D i : tertiaryInteractions)
			i.draw(g2);
		for (Helix2D h : helices)
			h.draw(g2);
		for (Sstrand2D s : strands)
			s.draw(g2);
	}

	@Override
	public boolean contains(double x, double y) {
		// getArea is null when the display places no residue, and then no point is inside.
		Area area = getArea();
		return area != null && area.contains(x, y);
	}

	/**
	 * Returns the rectangle bounding the residue letters, or null if the display places none
	 */
	@Override
	public Area getArea() {
		Rectangle2D bounds = null;
		for (Residue2D r : getResidues()) {
			// The first residue's bounds start the rectangle, and each later one enlarges it.
			if (bounds == null) bounds = r.getArea().getBounds2D();
			else bounds.add(r.getArea().getBounds2D());
		}
		return bounds == null ? null : new Area(bounds);
	}

	@Override
	public String toSVG() {
		StringBuffer svg = new StringBuffer();
		double zoom = gc.getFinalZoomLevel();
		// View coordinates are taken back to drawing units: with viewX 30 and zoom 2, an x of 130
		// becomes 50. A stroke of 1/zoom keeps the line one view pixel wide.
		for (Line2D segment : getBackbone())
			svg.append("<line x1=\"" + (segment.getX1() - gc.getViewX()) / zoom + "\" y1=\"" + (segment.getY1() - gc.getViewY()) / zoom + "\" x2=\""
					+ (segment.getX2() - gc.getViewX()) / zoom + "\" y2=\"" + (segment.getY2() - gc.getViewY()) / zoom + "\" style=\"stroke :"
					+ DrawingUtils.colorToString(BACKBONE_COLOR) + "; stroke-width :" + 1 / zoom + "; \"/>\n");
		for (BaseBaseInteraction2D i : tertiaryInteractions)
			svg.append(i.toSVG());
		for (Helix2D h : helices)
			svg.append(h.toSVG());
		for (Sstrand2D s : strands)
			svg.append(s.toSVG());
		return svg.toString();
	}

}
