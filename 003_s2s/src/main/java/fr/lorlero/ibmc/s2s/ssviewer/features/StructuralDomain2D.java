/*
 * Wraps a core structural domain as a drawable 2D element, mapping its residues to Residue2D
 * objects through the repository handed to the superclass. Length and membership queries pass
 * straight to the wrapped domain, while subclasses supply coordinate setup and the flip, rotate
 * and translate moves of the domain ends.
 */
package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.paradise.core.features.StructuralDomain;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.GraphicContext;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class StructuralDomain2D extends Rna2DElement {

	protected StructuralDomain structuralDomain;
	
	StructuralDomain2D(StructuralDomain structuralDomain, Residues2DRepository repository, Mediator mediator, GraphicContext gc) {
		super(repository, mediator, gc);
		this.structuralDomain = structuralDomain;
	}
	
	public StructuralDomain getStructuralDomain() {
		return structuralDomain;
	}

	public Residue2D getResidue(int absolutePosition) {
		// The lookup uses the ParadiseID of whichever molecule the domain's molecule iterator
		// yields first, so positions always resolve against that one molecule; with no molecules,
		// next() throws NoSuchElementException.
		return repository.getResidue(structuralDomain.getMolecules().iterator().next().getParadiseID(), absolutePosition);
	}
	
	abstract public void setCoordinates();
	
	abstract public void flipEnds(Point2D center);

	abstract public void rotateEnds(Point2D center, double angle);

	abstract public void translateEnds(double dx, double dy);
	
	public int getLength() {
		return structuralDomain.getLength();
	}

	@Override
	public List<Residue2D> getResidues() {
		List<Residue2D> residues = new ArrayList<Residue2D>();
		// The result keeps the iteration order of the domain's residues.
		for (Iterator i = structuralDomain.getResidues().iterator(); i.hasNext();)
			residues.add(repository.getResidue((Residue)i.next()));
		return residues;
	}

	public boolean contains(Residue r) {
		return structuralDomain.contains(r);
	}

}
