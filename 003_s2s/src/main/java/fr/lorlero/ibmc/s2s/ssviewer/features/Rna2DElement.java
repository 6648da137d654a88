package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.GraphicContext;

import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.util.List;

/**
 * Base for every element of the 2D view: it knows the residues repository of its model, the
 * mediator and the graphic context it is drawn with
 */
public abstract class Rna2DElement {

	protected Residues2DRepository repository;

	protected Mediator mediator;

	protected GraphicContext gc;

	/**
	 * The constructor is package-private, so only classes of this package can extend Rna2DElement.
	 */
	Rna2DElement(Residues2DRepository repository, Mediator mediator, GraphicContext gc) {
		this.repository = repository;
		this.mediator = mediator;
		this.gc = gc;
	}

	public Residues2DRepository getRepository() {
		return repository;
	}

	/**
	 * Returns the residues of the element, as a new list
	 */
	public abstract List<Residue2D> getResidues();

	public abstract void draw(Graphics2D g2);

	/**
	 * Returns true if the area of the element contains the given point of the view
	 */
	public boolean contains(double x, double y) {
		// This fails if getArea returns null, so a subclass whose area can be null has to override
		// this method, as Rna2D does.
		return getArea().contains(x, y);
	}

	/**
	 * Returns the area covered by the element in the view
	 */
	public abstract Area getArea();

	/**
	 * Returns the SVG elements drawing this element, in drawing coordinates
	 */
	public abstract String toSVG();

}
