package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.paradise.core.ParadiseID;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.GraphicContext;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The glyph of one residue: its letter drawn at the coordinates the display gives it
 */
public class Residue2D extends Rna2DElement {

	/** The side, in pixels, of the square the letter covers in the view */
	static final double SIZE = 14;

	/** The letter font, in pixels */
	static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 12);

	/** The layout information of the display; it holds the real coordinates */
	private fr.lorlero.ibmc.paradise.core.features.Residue2D residue2DFeature;

	private Residue residue;

	/** The helix or single strand the residue belongs to, set by the domain */
	private StructuralDomain2D structuralDomain;

	private List<BaseBaseInteraction2D> interactions;

	Residue2D(fr.lorlero.ibmc.paradise.core.features.Residue2D residue2DFeature, Residues2DRepository repository, Mediator mediator, GraphicContext gc) {
		super(repository, mediator, gc);
		this.residue2DFeature = residue2DFeature;
		// Only the feature's first residue is used. The feature must hold at least one, or next()
		// throws.
		this.residue = residue2DFeature.getResidues().iterator().next();
		this.interactions = new ArrayList<BaseBaseInteraction2D>();
	}

	public Residue getResidue() {
		return residue;
	}

	public int getAbsolutePosition() {
		return residue.getAbsolutePosition();
	}

	public ParadiseID getMoleculeId() {
		return residue.getMoleculeId();
	}

	/**
	 * Returns the following residue of the molecule, or null at the 3' end of the molecule
	 */
	public Residue2D getNextResidue() {
		// Neighbours are looked up at absolute position ±1, so a residue the display does not
		// place also reads as a molecule end.
		return repository.getResidue(getMoleculeId(), getAbsolutePosition() + 1);
	}

	/**
	 * Returns the preceding residue of the molecule, or null at the 5' end of the molecule
	 */
	public Residue2D getPreviousResidue() {
		return repository.getResidue(getMoleculeId(), getAbsolutePosition() - 1);
	}

	public double getRealX() {
		return residue2DFeature.getX();
	}

	public double getRealY() {
		return residue2DFeature.getY();
	}

	public Point2D getRealCoordinates() {
		return new Point2D.Double(getRealX(), getRealY());
	}

	/**
	 * Moves the residue. The display feature is changed too, so it keeps the layout shown.
	 */
	public void setRealCoordinates(double x, double y) {
		residue2DFeature.setCoordinates(x, y);
	}

	/**
	 * Returns the position of the residue in the view: the real coordinates zoomed and moved by the
	 * view origin
	 */
	public Point2D getViewCoordinates() {
		// For example, real x 10 at zoom 2 with view x 5 is drawn at 25.
		return new Point2D.Double(gc.getViewX() + getRealX() * gc.getFinalZoomLevel(), gc.getViewY() + getRealY() * gc.getFinalZoomLevel());
	}

	public StructuralDomain2D getStructuralDomain() {
		return structuralDomain;
	}

	void setStructuralDomain(StructuralDomain2D structuralDomain) {
		this.structuralDomain = structuralDomain;
	}

	public fr.lorlero.ibmc.paradise.core.features.Residue2D getResidue2DFeature() {
		return residue2DFeature;
	}

	/**
	 * Returns the interactions the residue takes part in, as a new list
	 */
	public List<BaseBaseInteraction2D> getInteractions() {
		return new ArrayList<BaseBaseInteraction2D>(interactions);
	}

	void addInteraction(BaseBaseInteraction2D interaction) {
		interactions.add(interaction);
	}

	public void removeInteraction(BaseBaseInteraction2D interaction) {
		interactions.remove(interaction);
	}

	/**
	 * Moves each residue by the transform of the drawing coordinates
	 */
	static void transform(List<Residue2D> residues, AffineTransform transform) {
		for (Residue2D r : residues) {
			// Transforms apply to drawing coordinates, before zoom and view offset.
			Point2D p = transform.transform(r.getRealCoordinates(), null);
			r.setRealCoordinates(p.getX(), p.getY());
		}
	}

	@Override
	public List<Residue2D> getResidues() {
		// Copied into an ArrayList because singletonList alone cannot be modified by the caller.
		return new ArrayList<Residue2D>(Collections.singletonList(this));
	}

	/**
	 * Draws the residue letter centred on its position
	 */
	@Override
	public void draw(Graphics2D g2) {
		Point2D p = getViewCoordinates();
		g2.setFont(FONT);
		FontMetrics metrics = g2.getFontMetrics();
		String letter = String.valueOf(residue.getSymbol());
		// x moves back half the text width. y moves down half of ascent minus descent, so ascent
		// 12 and descent 3 put the baseline 4.5 px below the point.
		g2.drawString(letter, (float) (p.getX() - metrics.stringWidth(letter) / 2.0), (float) (p.getY() + (metrics.getAscent() - metrics.getDescent()) / 2.0));
	}

	@Override
	public Area getArea() {
		Point2D p = getViewCoordinates();
		// A 14 px square in view pixels, whatever the zoom.
		return new Area(new Rectangle2D.Double(p.getX() - SIZE / 2, p.getY() - SIZE / 2, SIZE, SIZE));
	}

	@Override
	public String toSVG() {
		// Coordinates are written unzoomed, so the font is divided by the zoom to keep its size
		// relative to the layout. For example, 12 px at zoom 2 is written as 6.
		return "<text x=\"" + getRealX() + "\" y=\"" + getRealY() + "\" font-family=\"sans-serif\" font-weight=\"bold\" font-size=\""
				+ FONT.getSize() / gc.getFinalZoomLevel() + "\" text-anchor=\"middle\" dominant-baseline=\"central\">" + residue.getSymbol() + "</text>\n";
	}

}
