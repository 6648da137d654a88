/*
 * Keeps the 2D drawing model of a whole secondary structure: one Rna2D per molecule, plus the
 * helices and tertiary interactions that join two molecules. Every child gets the same residue
 * repository, mediator and graphic context. The constructor builds everything from a
 * SecondaryStructure, and drawing, SVG export, hit testing and the list queries all combine these
 * children. The editing methods (createHelix, removeHelix, createTertiaryInteraction,
 * removeTertiaryInteraction, modifyInteractionType) keep three things in step: the 2D lists, the
 * SecondaryStructure feature model, and the mediator's explorer tree and alignment canvas.
 * createHelix calls removeHelix, modifyInteractionType and removeTertiaryInteraction, and
 * removeHelix can call createTertiaryInteraction.
 */
package fr.lorlero.ibmc.s2s.ssviewer.features;

import fr.lorlero.ibmc.paradise.ArchitectureException;
import fr.lorlero.ibmc.paradise.BiologicalSymbolException;
import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.ParadiseID;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.features.Helix;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.core.features.SingleStrand;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.GraphicContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Model2D extends Rna2DElement {
	/**
	 * One view per molecule of the structure; intra-molecular helices, strands and tertiary
	 * interactions live inside each Rna2D.
	 */
	private List<Rna2D> rnas;
	/**
	 * Holds non-secondary interactions whose feature spans more than one molecule;
	 * createTertiaryInteraction also appends here when its two residues are in different
	 * molecules.
	 */
	private List<BaseBaseInteraction2D> interMolecularTertiaryInteractions;
	/**
	 * Helices whose feature spans exactly two molecules; removeHelix uses the same size test to
	 * pick this list over an RNA's own helices.
	 */
	private List<Helix2D> interMolecularHelices;
	
	/**
	 * Feature model edited together with the 2D lists, so that helices, strands and interactions
	 * removed here also leave the structure.
	 */
	private SecondaryStructure secondaryStructure;
	
	
	/**
	 * Creates a Model2D object starting from a SecondaryStructureFeature and the respective display information.
	 * @param secondaryStructure
	 * @param display
	 * @param mediator
	 * @param gc
	 */
	public Model2D(SecondaryStructure secondaryStructure, SecondaryStructureDisplay display, Mediator mediator, GraphicContext gc) {
		// The repository is built from the display before any child exists, because every Rna2D,
		// Helix2D and interaction created below looks up its residues through it.
		super(new Residues2DRepository(display, mediator, gc), mediator,gc);
		this.secondaryStructure = secondaryStructure;
		Collection<Molecule> molecules = display.getMolecules();

		// The capacity comes from the display's molecule count, while the loop below iterates the
		// structure's own molecules.
		rnas = new ArrayList<Rna2D>(molecules.size());
		interMolecularTertiaryInteractions = new ArrayList<BaseBaseInteraction2D>();
		interMolecularHelices = new ArrayList<Helix2D>();
		
		// Each molecule is cast to RNA, so a structure holding any other Molecule type fails here
		// with a ClassCastException.
		for(Molecule m : secondaryStructure.getMolecules()) {
			Rna2D rna2D = new Rna2D((RNA)m, secondaryStructure, repository, mediator, gc);
			rnas.add(rna2D);
		}
		
		
		// generation of inter-molecular interactions and helices, associated to the model
		for (BaseBaseInteraction inter : secondaryStructure.getTertiaryInteractions()) {
			// Secondary interactions are drawn by their helices, and single-molecule tertiary ones
			// by their Rna2D, so only the remaining cross-molecule ones are kept at model level.
			if (!inter.isSecondaryInteraction() && inter.getMolecules().size() > 1) {
				interMolecularTertiaryInteractions.add(BaseBaseInteraction2D.getInteraction(inter, repository, mediator, gc));
			}
		}
		for (Helix h : secondaryStructure.getHelices()) {
			// A helix with exactly two molecules becomes model-level; helices within one molecule
			// are left to the Rna2D built above.
			if (h.getMolecules().size() == 2) interMolecularHelices.add(new Helix2D(h, repository, mediator, gc));
		}
		
	}
	
	/**
	 * Adds information contained in a Model2D object to the current object.
	 * @param m
	 * @throws BiologicalSymbolException
	 */
	public void extendWithModel2D(Model2D m) throws BiologicalSymbolException {
		// The Rna2D, Helix2D and interaction objects of m are shared, not copied, and the graphic
		// context is reset for each helix.
		interMolecularTertiaryInteractions.addAll(m.getInterMolecularTertiaryInteractions());
		// Each appended helix has its graphic context set up in this model's gc, so it is drawn
		// with the receiving model's settings.
		for (Helix2D h2D : m.getInterMolecularHelices()) {
			interMolecularHelices.add(h2D);
			gc.initializeHelixCurrentContext(h2D);
		}
		for (Rna2D r : m.getRnas()) {
			// Helices inside the incoming RNAs get the same context set-up before the RNA itself
			// is appended.
			for (Helix2D h2D : r.getHelices()) {
				gc.initializeHelixCurrentContext(h2D);
			}
			rnas.add(r);
		}
	}

	public SecondaryStructure getSecondaryStructure() {
		return secondaryStructure;
	}
	/**
	 * Returns the residues of all the RNAs of the model, as a list.
	 */
	@Override
	public List<Residue2D> getResidues() {
		// A fresh list is filled on every call, so callers can change it without affecting the
		// RNAs.
		List<Residue2D> residues = new ArrayList<Residue2D>();
		
		for (Rna2D r : rnas) {
			residues.addAll(r.getResidues());
		}
		
		return residues;
	}

	/**
	 * Draws the RNAs, the inter-molecular tertiary interactions and the inter-molecular helices.
	 */
	@Override
	public void draw(Graphics2D g2) {
		// Black is set once before the children draw; any colour a child sets carries over to the
		// children drawn after it.
		g2.setColor(Color.BLACK);
		// Order matters for overlap: RNAs first, then cross-molecule interactions, then
		// cross-molecule helices, so later items paint over earlier ones.
		for (Rna2D r : rnas) r.draw(g2);
		for (BaseBaseInteraction2D i : interMolecularTertiaryInteractions) i.draw(g2);
		for (Helix2D h : interMolecularHelices) h.draw(g2);
	}

	/**
	 * Returns true if the model's area contains a specified point
	 */
	@Override
	public boolean contains(double x, double y) {
		// The test runs against the bounding rectangle from getArea, so a point in an empty gap
		// between two RNAs still counts as inside.
		return getArea().contains(x, y);
	}

	/**
	 * Returns the bounding area of the displayed inter-molecular helices and of the RNAs
	 */
	@Override
	public Area getArea() {
		
		// The result is the single rectangle that encloses all parts, not their exact union; null
		// means nothing has been added yet.
		Rectangle2D surf = null;
		
		for (Helix2D h : interMolecularHelices) {
			// Hidden inter-molecular helices do not count toward the area.
			if (!h.isDisplayed()) continue;
			// Example: boxes (0,0,10,10) and (20,5,5,5) grow surf to (0,0,25,10) through
			// Rectangle2D.add.
			if (surf == null) surf = h.getArea().getBounds2D();
			else surf.add(h.getArea().getBounds2D());
		}
		
		Shape s = null;
		for (Rna2D r : rnas) {
			s = r.getArea();
			// An RNA that reports no area is skipped rather than failing.
			if (s == null) continue;
			if (surf == null) surf = s.getBounds2D();
			else surf.add(s.getBounds2D());
		}
		
		if (surf != null)
			return new Area(surf);
		// With no displayed helix and no RNA area, an empty Area is returned, so contains is then
		// false for every point.
		return new Area();
	}

	
	@Override
	public String toSVG() {
		// The SVG fragment starts with a title element and then appends the children in the same
		// order draw uses.
		StringBuffer svg = new StringBuffer("<title>");
		svg.append("Model n");
		svg.append("???");
		svg.append("</title>\n");

		for (Rna2D r : rnas) svg.append(r.toSVG());
		for (BaseBaseInteraction2D i : interMolecularTertiaryInteractions) svg.append(i.toSVG());
		for (Helix2D h : interMolecularHelices) svg.append(h.toSVG());
		
		return svg.toString();
	}
	
	public List<Helix2D> getInterMolecularHelices() {
		// This getter and the two below return new lists: callers may change them freely, but the
		// elements are the model's own objects.
		return new ArrayList<Helix2D>(interMolecularHelices);
	}

	public List<Rna2D> getRnas() {
		return new ArrayList<Rna2D>(rnas);
	}

	public List<BaseBaseInteraction2D> getInterMolecularTertiaryInteractions() {
		return new ArrayList<BaseBaseInteraction2D>(interMolecularTertiaryInteractions);
	}
	
	public List<BaseBaseInteraction2D> getAllTertiaryInteractions() {
		// Collects the cross-molecule tertiary interactions, the secondary interactions of
		// cross-molecule helices, and each RNA's tertiary interactions; unlike
		// getBaseBaseInteractions it leaves out the pairs of helices inside a single RNA.
		List<BaseBaseInteraction2D> interactions = new ArrayList<BaseBaseInteraction2D>();
		
		interactions.addAll(interMolecularTertiaryInteractions);

		for (Helix2D h : interMolecularHelices) {
			for (BaseBaseInteraction2D inter : h.getSecondaryInteractions()) {
				interactions.add(inter);
			}
		}
		for (Rna2D r : rnas) {
			for (BaseBaseInteraction2D inter : r.getTertiaryInteractions()) {
				interactions.add(inter);
			}
		}
		
		return interactions;
	}
	
	/**
	 * Returns all the interactions between the given residue and the given partner residue
	 * @param moleculeResidueId
	 * @param residueAbsolutePosition
	 * @param moleculePartnerResidueId
	 * @param partnerResidueAbsolutePosition
	 * @return
	 */
	public List<Interaction2D> getInteractions(ParadiseID moleculeResidueId, int residueAbsolutePosition, ParadiseID moleculePartnerResidueId, int partnerResidueAbsolutePosition) {
		
		// Matching is directional: the first residue must be the interaction's residue and the
		// partner its partner, so a pair stored the other way round is not returned.
		List<Interaction2D> hits = new ArrayList<Interaction2D>();
		
		// The search runs over every base-base interaction of the model, including helix pairs of
		// every RNA.
		Iterator<BaseBaseInteraction2D> interactionIterator = getBaseBaseInteractions().iterator();
		
		while (interactionIterator.hasNext()) {
			Interaction2D inter = interactionIterator.next();
			if (inter.getResidue().getAbsolutePosition() == residueAbsolutePosition && inter.getResidue().getMoleculeId().equals(moleculeResidueId)) {
				if (inter.getPartnerResidue().getAbsolutePosition() == partnerResidueAbsolutePosition && inter.getPartnerResidue().getMoleculeId().equals(moleculePartnerResidueId)) {
					hits.add(inter);
				}
			}
		}
		
		return hits;
	}
	
	/**
	 * Returns residue in given molecule having the given absolute position.
	 * 
	 * @param moleculeID
	 * @param absolutePosition
	 * @return
	 */
	public Residue2D getResidue(ParadiseID moleculeID, int absolutePosition) {
		return repository.getResidue(moleculeID, absolutePosition);
	}


	public List<Helix2D> getHelices() {
		List<Helix2D> helices = new ArrayList<Helix2D>();
		helices.addAll(interMolecularHelices);
		for (Rna2D r : rnas) {
			helices.addAll(r.getHelices());
		}
		return helices;
	}

	public List<Sstrand2D> getSstrands() {
		List<Sstrand2D> sstrands = new ArrayList<Sstrand2D>();
		for (Rna2D rna : getRnas()) {
			sstrands.addAll(rna.getStrands());
		}
		return sstrands;
	}


	public List<Interaction2D> getInteractions(ParadiseID moleculeId, int absolutePosition) {
		List<Interaction2D> hits = new ArrayList<Interaction2D>();
		
		Iterator<BaseBaseInteraction2D> interactionIterator = getBaseBaseInteractions().iterator();
		
		// the residue may be on either side of the interaction
		while (interactionIterator.hasNext()) {
			// The else-if keeps an interaction from being added twice when both of its ends match.
			Interaction2D inter = interactionIterator.next();
			if (inter.getResidue().getAbsolutePosition() == absolutePosition && inter.getResidue().getMoleculeId().equals(moleculeId)) {
				hits.add(inter);
			}
			else if (inter.getPartnerResidue().getAbsolutePosition() == absolutePosition && inter.getPartnerResidue().getMoleculeId().equals(moleculeId)) {
				hits.add(inter);
			}
		}
		
		return hits;
	}

	
	public List<BaseBaseInteraction2D> getBaseBaseInteractions() {
		// Gathers every base-base interaction in the model: cross-molecule tertiary ones, pairs of
		// cross-molecule helices, and, for each RNA, its tertiary interactions and the pairs of
		// its helices. A new list is built on each call.
		List<BaseBaseInteraction2D> interactions = new ArrayList<BaseBaseInteraction2D>();
		
		interactions.addAll(interMolecularTertiaryInteractions);

		for (Helix2D h : interMolecularHelices) {
			for (BaseBaseInteraction2D inter : h.getSecondaryInteractions()) {
				interactions.add(inter);
			}
		}
		for (Rna2D r : rnas) {
			for (BaseBaseInteraction2D inter : r.getTertiaryInteractions()) {
				interactions.add(inter);
			}
			for (Helix2D h : r.getHelices()) {
				for (BaseBaseInteraction2D inter : h.getSecondaryInteractions()) {
					interactions.add(inter);
				}
			}

		}
		return interactions;
	}

	/**
	 * Residues are compared by identity, and either order of the two residues counts as a match.
	 */
	private boolean alreadyExist(Residue2D r1, Residue2D r2) {
	    for (BaseBaseInteraction2D interaction : getBaseBaseInteractions()) {
		if (interaction.getResidue() == r1 && interaction.getPartnerResidue() == r2) return true;
		if (interaction.getResidue() == r2 && interaction.getPartnerResidue() == r1) return true;
	    }
	    return false;
	}

	/**
	 * Replaces an existing interaction with a new one that has the given edges, orientation and
	 * dominant value, keeping its parent feature and locations. The branch is chosen by secondary
	 * versus tertiary and by one versus two molecules. Each branch finds the owner list by
	 * identity, removes the old interaction from that list, the explorer and the alignment canvas,
	 * builds the new feature through the old feature's factory, wraps it in 2D, adds it to the
	 * same list and explorer node, and generates its atom-atom interactions.
	 */
	public void modifyInteractionType(BaseBaseInteraction2D interactionToModify, Residue2D residue1, char edge1, Residue2D residue2, char edge2, char orientation, int dominant) {
		try {
			
			// For a one-molecule interaction the iterator yields a single molecule; for a
			// cross-molecule one it yields two, and that is what the hasNext checks below test.
			Iterator<Molecule> iterator = interactionToModify.getBaseBaseInteractionFeature().getMolecules().iterator();
			
			if ( interactionToModify.getBaseBaseInteractionFeature().isSecondaryInteraction() ) {
				Molecule m1 = iterator.next();
				if ( iterator.hasNext() ) {
					Molecule m2 = iterator.next();
					boolean found = false;
					for ( Helix2D helix : interMolecularHelices ) {
						// Looping over a copy lets the helix's own list be changed inside the
						// loop.
						for ( BaseBaseInteraction2D candidate : new ArrayList<BaseBaseInteraction2D>(helix.secondaryInteractions) ) {
							if ( candidate == interactionToModify ) {
								found = true;
								helix.secondaryInteractions.remove( interactionToModify );
								mediator.removeNodeFromExplorer( helix.getHelixFeature(), interactionToModify.getBaseBaseInteractionFeature() );
								mediator.getAlignmentCanvas().removeBaseBaseInteraction( interactionToModify.getBaseBaseInteractionFeature() );
								// The new interaction is attached to the same parent helix, taken
								// as the first Helix parent of the old feature, with the old
								// locations in each of the two molecules.
								BaseBaseInteraction newInteraction = interactionToModify.getBaseBaseInteractionFeature().getFactory().createBaseBaseInteraction( edge1,
										edge2, orientation, dominant,  interactionToModify.getBaseBaseInteractionFeature().getParentFeatures( Helix.class ).get(0), m1, interactionToModify.getBaseBaseInteractionFeature().getFullLocation( m1 ), m2, interactionToModify.getBaseBaseInteractionFeature().getFullLocation( m2 ) );
								mediator.getAlignmentCanvas().addBaseBaseInteraction( newInteraction );
								BaseBaseInteraction2D newInteraction2D = BaseBaseInteraction2D.getInteraction( newInteraction, repository,
										mediator, gc );
								helix.secondaryInteractions.add( newInteraction2D );
								mediator.insertNodeIntoExplorer( helix.getHelixFeature(), newInteraction );
								newInteraction.generateAtomAtomInteractions();
								break;
							}
						}
						// The found flag stops the outer helix loop as soon as the inner loop has
						// done the replacement.
						if ( found ) break;
					}
				}
				else {
					boolean found = false;
					for ( Rna2D rna : rnas ) {
						// Intra-molecular secondary interactions are searched in every helix of
						// every RNA until the owner is found.
						for ( Helix2D helix : rna.helices ) {
							for ( BaseBaseInteraction2D candidate : new ArrayList<BaseBaseInteraction2D>(helix.secondaryInteractions) ) {
								if ( candidate == interactionToModify ) {
									found = true;
									helix.secondaryInteractions.remove( interactionToModify );
									mediator.removeNodeFromExplorer( helix.getHelixFeature(), interactionToModify.getBaseBaseInteractionFeature() );
									mediator.getAlignmentCanvas().removeBaseBaseInteraction( interactionToModify.getBaseBaseInteractionFeature() );
									// The one-molecule factory variant takes a single full
									// location that already covers both paired positions.
									BaseBaseInteraction newInteraction = interactionToModify.getBaseBaseInteractionFeature().getFactory().createBaseBaseInteraction( edge1,
											edge2, orientation, dominant, 
											interactionToModify.getBaseBaseInteractionFeature().getParentFeatures( Helix.class ).get(0),m1, interactionToModify
											.getBaseBaseInteractionFeature().getFullLocation( m1 ) );
									mediator.getAlignmentCanvas().addBaseBaseInteraction( newInteraction );
									BaseBaseInteraction2D newInteraction2D = BaseBaseInteraction2D.getInteraction( newInteraction, repository,
											mediator, gc );
									helix.secondaryInteractions.add( newInteraction2D );
									mediator.insertNodeIntoExplorer( helix.getHelixFeature(), newInteraction );
									newInteraction.generateAtomAtomInteractions();
									break;
								}
							}
							if ( found ) break;
						}
						if ( found ) break;
					}
				}
			}
			else {
				Molecule m1 = iterator.next();
				if ( iterator.hasNext() ) {
					Molecule m2 = iterator.next();
					// Cross-molecule tertiary interactions are replaced inside the model's own
					// list and reattached under the SecondaryStructure node of the explorer.
					for ( BaseBaseInteraction2D interaction : new ArrayList<BaseBaseInteraction2D>(interMolecularTertiaryInteractions) ) {
						if ( interaction == interactionToModify ) {
							interMolecularTertiaryInteractions.remove( interactionToModify );
							mediator.removeNodeFromExplorer( getSecondaryStructure(), interactionToModify.getBaseBaseInteractionFeature() );
							mediator.getAlignmentCanvas().removeBaseBaseInteraction( interactionToModify.getBaseBaseInteractionFeature() );
							// Tertiary interactions take the first SecondaryStructure parent of
							// the old feature as their parent.
							BaseBaseInteraction newInteraction = interactionToModify.getBaseBaseInteractionFeature().getFactory().createBaseBaseInteraction( edge1,
									edge2, orientation, dominant,  interactionToModify.getBaseBaseInteractionFeature().getParentFeatures( SecondaryStructure.class ).get(0), m1, interactionToModify.getBaseBaseInteractionFeature().getFullLocation( m1 ), m2, interactionToModify.getBaseBaseInteractionFeature().getFullLocation( m2 ) );
							mediator.getAlignmentCanvas().addBaseBaseInteraction( newInteraction );
							BaseBaseInteraction2D newInteraction2D = BaseBaseInteraction2D.getInteraction( newInteraction, repository,
									mediator, gc );
							interMolecularTertiaryInteractions.add( newInteraction2D );
							mediator.insertNodeIntoExplorer( getSecondaryStructure(), newInteraction );
							newInteraction.generateAtomAtomInteractions();
							break;
						}
					}
				}
				else {
					boolean found = false;
					for ( Rna2D rna : rnas ) {
						// One-molecule tertiary interactions belong to their RNA, so the
						// replacement is added back to that RNA's list and explorer node.
						for ( BaseBaseInteraction2D interaction : new ArrayList<BaseBaseInteraction2D>(rna.tertiaryInteractions) ) {
							if ( interaction == interactionToModify ) {
								found = true;
								rna.tertiaryInteractions.remove( interactionToModify );
								mediator.removeNodeFromExplorer( rna.getRnaMolecule(), interactionToModify.getBaseBaseInteractionFeature() );
								mediator.getAlignmentCanvas().removeBaseBaseInteraction( interactionToModify.getBaseBaseInteractionFeature() );
								BaseBaseInteraction newInteraction = interactionToModify.getBaseBaseInteractionFeature().getFactory().createBaseBaseInteraction( edge1,
										edge2, orientation, dominant,  interactionToModify.getBaseBaseInteractionFeature().getParentFeatures( SecondaryStructure.class ).get(0), m1, interactionToModify.getBaseBaseInteractionFeature().getFullLocation( m1 ) );
								mediator.getAlignmentCanvas().addBaseBaseInteraction( newInteraction );
								BaseBaseInteraction2D newInteraction2D = BaseBaseInteraction2D.getInteraction( newInteraction, repository,
										mediator, gc );
								rna.tertiaryInteractions.add( newInteraction2D );
								mediator.insertNodeIntoExplorer( rna.getRnaMolecule(), newInteraction );
								newInteraction.generateAtomAtomInteractions();
								break;
							}
						}
						if ( found ) break;
					}
				}
			}
		}
		catch (BiologicalSymbolException bioe) {
			// A BiologicalSymbolException is only printed; execution continues to the removal
			// steps below even if no replacement was built.
			bioe.printStackTrace();
		}
		// The replaced interaction also leaves its residues, its structure or helix, and its molecules.
		interactionToModify.getResidue().removeInteraction(interactionToModify);
		interactionToModify.getPartnerResidue().removeInteraction(interactionToModify);
		secondaryStructure.removeBaseBaseInteraction(interactionToModify.getBaseBaseInteractionFeature());
	}

	/**
	 * Pairs the first strand, from firstFivePrime to firstThreePrime, with the second, from
	 * secondFivePrime to secondThreePrime, into a new helix. It clears any helices in the way,
	 * rebuilds the single strands around the new helix, turns matching tertiary interactions into
	 * typed pairs, and moves the four end residues to a fixed layout.
	 */
	public void createHelix(Residue2D firstFivePrime, Residue2D firstThreePrime, Residue2D secondFivePrime, Residue2D secondThreePrime) throws ArchitectureException, BiologicalSymbolException {
		Helix2D h2D = null;

		/*
		 * Check if pairing single-strands temporarily belong to existing helices.
		 * these ones then take themselves off of mediator, interactions as well as features.
		 * Their residues are then combined as single-strands.
		 */
		Set<Helix2D> helicesToRemove = new HashSet<Helix2D>();

		Residue2D nextResidue = firstFivePrime;
		Location newL1 = new Location(firstFivePrime.getAbsolutePosition(), firstThreePrime.getAbsolutePosition());
		Location newL2 = new Location(secondFivePrime.getAbsolutePosition(), secondThreePrime.getAbsolutePosition());

		// Both strands must have the same length and at least two residues; each check throws
		// ArchitectureException before anything is changed.
		if (newL1.getLength() != newL2.getLength()) throw new ArchitectureException("The two strands need to have the same length");
		if (newL1.getLength() < 2) throw new ArchitectureException("You cannot construct an helix with strands shorter than two residues");

		// This walk follows getNextResidue from the 5' end and stops at the 3' end, which is
		// checked after it. It requires the 3' end to follow the 5' end in the same chain.
		while (!firstThreePrime.equals(nextResidue)) {
			// Each residue in either range that belongs to a helix marks that helix; the set keeps
			// a helix that covers several residues from being removed twice.
			if (Helix2D.class.isInstance(nextResidue.getStructuralDomain())) helicesToRemove.add( (Helix2D)nextResidue.getStructuralDomain() );
			nextResidue = nextResidue.getNextResidue();
		}
		if (Helix2D.class.isInstance(firstThreePrime.getStructuralDomain())) helicesToRemove.add( (Helix2D)firstThreePrime.getStructuralDomain() );
		nextResidue = secondFivePrime;
		while (!secondThreePrime.equals(nextResidue)) {
			if (Helix2D.class.isInstance(nextResidue.getStructuralDomain())) helicesToRemove.add( (Helix2D)nextResidue.getStructuralDomain() );
			nextResidue = nextResidue.getNextResidue();
		}
		if (Helix2D.class.isInstance(secondThreePrime.getStructuralDomain())) helicesToRemove.add( (Helix2D)secondThreePrime.getStructuralDomain() );
		// The old helices are removed with keepInteractionsAsTertiary true, so their pairs survive
		// as tertiary interactions that the loop further down can turn into the new helix's pairs.
		for (Helix2D h : helicesToRemove) removeHelix(h, true);

		/*
		 * Remove single-strands participating to helix's construction and create new single-strands.
		 */
		Sstrand2D firstSstrandToRemove = (Sstrand2D)firstFivePrime.getStructuralDomain();
		Sstrand2D secondSstrandToRemove = (Sstrand2D)secondFivePrime.getStructuralDomain();

		// these locations are used for recreation of single-strands
		Location previousL1 = firstSstrandToRemove.getSingleStrandFeature().getFullLocation(firstSstrandToRemove.getRna().getRnaMolecule());
		// Both locations are read before the strands are removed, because they are later cut down
		// to the parts that lie outside the new helix.
		Location previousL2 = secondSstrandToRemove.getSingleStrandFeature().getFullLocation(secondSstrandToRemove.getRna().getRnaMolecule());

		firstSstrandToRemove.getRna().removeSstrand(firstSstrandToRemove);
		mediator.removeNodeFromExplorer(firstSstrandToRemove.getRna().getRnaMolecule(), firstSstrandToRemove.getSingleStrandFeature());
		secondaryStructure.removeSingleStrand(firstSstrandToRemove.getSingleStrandFeature());

		// When both 5' residues fall in the same strand it is removed only once.
		if (firstSstrandToRemove != secondSstrandToRemove) {
			secondSstrandToRemove.getRna().removeSstrand(secondSstrandToRemove);
			mediator.removeNodeFromExplorer(secondSstrandToRemove.getRna().getRnaMolecule(), secondSstrandToRemove.getSingleStrandFeature());
			secondaryStructure.removeSingleStrand(secondSstrandToRemove.getSingleStrandFeature());
		}

		/*
		 * Create helix and add it mediator
		 */

		Helix h = null;
		// Strands in the same RNA give an intra-molecular helix whose single location joins both
		// ranges; strands in different RNAs give a helix in the model's cross-molecule list,
		// placed under the SecondaryStructure node.
		if ( firstSstrandToRemove.getRna() == secondSstrandToRemove.getRna() ) {
			h = secondaryStructure.getFactory().createHelix("Helix", secondaryStructure, firstSstrandToRemove.getRna().getRnaMolecule(), new Location(newL1, newL2) );
			h2D = new Helix2D(h, repository, mediator, gc);
			firstSstrandToRemove.getRna().helices.add(h2D);			
			mediator.insertNodeIntoExplorer(firstSstrandToRemove.getRna().getRnaMolecule(), h);
		}
		else {
			h = secondaryStructure.getFactory().createHelix("Helix", secondaryStructure, firstSstrandToRemove.getRna().getRnaMolecule(), newL1, secondSstrandToRemove.getRna().getRnaMolecule(), newL2 );
			h2D = new Helix2D(h, repository, mediator, gc);
			interMolecularHelices.add(h2D);			
			mediator.insertNodeIntoExplorer(secondaryStructure, h);
		}

		// The pairs generated with the new helix feature are registered in the explorer under the
		// helix and drawn on the alignment canvas.
		for (BaseBaseInteraction interaction : h.getBaseBaseInteractions()) {
			mediator.insertNodeIntoExplorer(h, interaction);
			mediator.getAlignmentCanvas().addBaseBaseInteraction(interaction);
		}
		
		/*
		 * Existing tertiary interactions between the paired residues give their type to the new secondary interactions and are removed
		 */
		for (BaseBaseInteraction2D interaction2D : h2D.getSecondaryInteractions()) {
			// For each new pair, a tertiary interaction on the same two residues passes its edges,
			// orientation and dominant value to the pair through modifyInteractionType and is then
			// removed; the first match ends the search for that pair.
			for (BaseBaseInteraction2D tertiary : getAllTertiaryInteractions()) {
				if (tertiary.getResidue().equals(interaction2D.getResidue()) && tertiary.getPartnerResidue().equals(interaction2D.getPartnerResidue())) {
					modifyInteractionType(interaction2D, interaction2D.getResidue(), tertiary.getBaseBaseInteractionFeature().getEdge1(), interaction2D.getPartnerResidue(), tertiary.getBaseBaseInteractionFeature().getEdge2(), tertiary.getBaseBaseInteractionFeature().getOrientation(), tertiary.getBaseBaseInteractionFeature().getDominant());
					removeTertiaryInteraction(tertiary);
					break;
				}
				else if (tertiary.getPartnerResidue().equals(interaction2D.getResidue()) && tertiary.getResidue().equals(interaction2D.getPartnerResidue())) {
					// When the tertiary interaction stores the residues in reverse order, its
					// edge1 and edge2 are swapped so each edge stays with its own residue.
					modifyInteractionType(interaction2D, interaction2D.getResidue(), tertiary.getBaseBaseInteractionFeature().getEdge2(), interaction2D.getPartnerResidue(), tertiary.getBaseBaseInteractionFeature().getEdge1(), tertiary.getBaseBaseInteractionFeature().getOrientation(), tertiary.getBaseBaseInteractionFeature().getDominant());
					removeTertiaryInteraction(tertiary);
					break;
				}
			}
		}
		
		
		/*
		 * Create new single-strands to fill the rest of the locations initially possessed by removed single-strands
		 */
		if (firstSstrandToRemove != secondSstrandToRemove) {
			previousL1.remove(newL1);
		}
		else {
			// With one shared strand, both new ranges are cut from the same old location and the
			// remainder is rebuilt in the first RNA.
			previousL1.remove(newL1);
			previousL1.remove(newL2);
		}
		if (!previousL1.isEmpty()) {
			int[] boundaries = previousL1.getBoundaries();

			// The loop reads the boundaries as start/end pairs; for example {1,4,9,12} gives two
			// new strands, 1 to 4 and 9 to 12.
			for (int i=0; i<boundaries.length-1; i=i+2) {
				SingleStrand ss = secondaryStructure.getFactory().createSingleStrand("Single-Strand", secondaryStructure, firstSstrandToRemove.getRna().getRnaMolecule(), new Location(boundaries[i], boundaries[i+1]));
				Sstrand2D ss2D = new Sstrand2D(firstSstrandToRemove.getRna(), secondaryStructure, ss, repository, mediator, gc);
				ss2D.setCoordinates();
				firstSstrandToRemove.getRna().strands.add(ss2D);
				mediator.insertNodeIntoExplorer(firstSstrandToRemove.getRna().getRnaMolecule(), ss);
			}

		}
		// With two separate strands, the second old location is cut down and rebuilt in the second
		// strand's RNA.
		if (firstSstrandToRemove != secondSstrandToRemove) {
			previousL2.remove(newL2);
			if (!previousL2.isEmpty()) {
				int[] boundaries = previousL2.getBoundaries();
				for (int i=0; i<boundaries.length-1; i=i+2) {
					SingleStrand ss = secondaryStructure.getFactory().createSingleStrand("Single-Strand", secondaryStructure, secondSstrandToRemove.getRna().getRnaMolecule(), new Location(boundaries[i], boundaries[i+1]));
					Sstrand2D ss2D = new Sstrand2D(secondSstrandToRemove.getRna(), secondaryStructure, ss, repository, mediator, gc);
					ss2D.setCoordinates();
					secondSstrandToRemove.getRna().strands.add(ss2D);
					mediator.insertNodeIntoExplorer(secondSstrandToRemove.getRna().getRnaMolecule(), ss);
				}
			}
		}
		
		/*
		 * Set coordinates
		 */
		int x = (int)( firstFivePrime.getRealX() + firstThreePrime.getRealX() + secondFivePrime.getRealX() + secondThreePrime.getRealX() ) / 4;
		int y = (int)( firstFivePrime.getRealY() + firstThreePrime.getRealY() + secondFivePrime.getRealY() + secondThreePrime.getRealY() ) / 4;
		
		firstFivePrime.setRealCoordinates(x, y);
		// The first strand runs upward from firstFivePrime: if newL1.getLength() is 5 and
		// gc.getHeight() is 10, firstThreePrime goes to y - 40.
		firstThreePrime.setRealCoordinates(x, y - (gc.getHeight() * (newL1.getLength() - 1)));
		// The second strand sits four residue widths to the right and runs the other way, with its
		// 3' end at the bottom beside firstFivePrime and its 5' end at the top.
		secondThreePrime.setRealCoordinates(x + (gc.getWidth() * 4.0), y);
		secondFivePrime.setRealCoordinates(x + (gc.getWidth() * 4.0), y - (gc.getHeight() * (newL1.getLength() - 1)));
		
		// The helix lays itself out only after the four ends have been placed.
		h2D.setCoordinates();
		
	}

	/**
	 * Removes a helix and turns each of its strands back into single-stranded residues: it creates
	 * new strands, extends neighbouring ones, or merges two neighbours, depending on what lies
	 * before and after the strand. Its pairs are then deleted, and, when
	 * keepInteractionsAsTertiary is true, re-created as tertiary interactions.
	 */
	public void removeHelix(Helix2D h, boolean keepInteractionsAsTertiary) throws BiologicalSymbolException {
		Rna2D rna = null;
		Molecule m = null;
		for (Residue2D r : h.get5PrimeEnds()) {
			// The molecule comes from the first underlying residue of the 5' end; rna and m keep
			// the values from the last 5' end visited and are used after this loop.
			m = r.getResidue2DFeature().getResidues().iterator().next().getMolecule();
			
			for (Rna2D candidate : getRnas()) {
				if (candidate.getRnaMolecule().equals(m)) {
					rna = candidate;
					break;
				}
			}
			
			Residue2D previousResidue = r.getPreviousResidue();
			// The residues just outside the strand decide the case: null means the strand reaches
			// the start or the end of the chain.
			Residue2D nextResidue = h.get3PrimeEnd(r).getNextResidue();

			if (previousResidue != null) {
				if (nextResidue == null) {
					if (Helix2D.class.isInstance(previousResidue.getStructuralDomain())) {
						// With a helix before the strand and nothing after it, a new strand runs
						// from the 5' end to the molecule's length; with a strand before it, that
						// strand is extended over the same range.
						SingleStrand ss = secondaryStructure.getFactory().createSingleStrand("Single-Strand", secondaryStructure, m, new Location(r.getAbsolutePosition(), m.getLength()));
						Sstrand2D ss2D = new Sstrand2D(rna, secondaryStructure, ss, repository, mediator, gc);
						ss2D.setCoordinates();
						rna.strands.add(ss2D);
						mediator.insertNodeIntoExplorer(rna.getRnaMolecule(), ss);
					}
					else {
						((Sstrand2D)previousResidue.getStructuralDomain()).extend(new Location(r.getAbsolutePosition(), m.getLength()) );
						previousResidue.getStructuralDomain().setCoordinates();
					}
				}
				else {
					// The range to fill stops at the residue before nextResidue; a new strand is
					// made only when helices lie on both sides.
					if (Helix2D.class.isInstance(previousResidue.getStructuralDomain()) && Helix2D.class.isInstance(nextResidue.getStructuralDomain())) {
						SingleStrand ss = secondaryStructure.getFactory().createSingleStrand("Single-Strand", secondaryStructure, m, new Location(r.getAbsolutePosition(), nextResidue.getPreviousResidue().getAbsolutePosition()));
						Sstrand2D ss2D = new Sstrand2D(rna, secondaryStructure, ss, repository, mediator, gc);
						ss2D.setCoordinates();
						rna.strands.add(ss2D);
						mediator.insertNodeIntoExplorer(rna.getRnaMolecule(), ss);
					}
					else if (Helix2D.class.isInstance(previousResidue.getStructuralDomain()) && Sstrand2D.class.isInstance(nextResidue.getStructuralDomain())) {
						((Sstrand2D)nextResidue.getStructuralDomain()).extend(new Location(r.getAbsolutePosition(), nextResidue.getPreviousResidue().getAbsolutePosition()));
						nextResidue.getStructuralDomain().setCoordinates();
					}
					else if (Sstrand2D.class.isInstance(previousResidue.getStructuralDomain()) && Helix2D.class.isInstance(nextResidue.getStructuralDomain())) {
						((Sstrand2D)previousResidue.getStructuralDomain()).extend(new Location(r.getAbsolutePosition(), nextResidue.getPreviousResidue().getAbsolutePosition()));
						previousResidue.getStructuralDomain().setCoordinates();
					}
					else {
						// With strands on both sides, the previous strand is extended over the
						// freed range and the following strand, up to its 3' base, and the
						// following strand is then removed, so the two merge into one.
						Residue2D lastSingleStrandPosition = ((Sstrand2D)nextResidue.getStructuralDomain()).getBase3();
						Sstrand2D ssToRemove = ((Sstrand2D)nextResidue.getStructuralDomain());
						((Sstrand2D)previousResidue.getStructuralDomain()).extend(new Location(r.getAbsolutePosition(), lastSingleStrandPosition.getAbsolutePosition()));
						previousResidue.getStructuralDomain().setCoordinates();
						rna.removeSstrand(ssToRemove);
						mediator.removeNodeFromExplorer(rna.getRnaMolecule(), ssToRemove.getSingleStrandFeature());
						secondaryStructure.removeSingleStrand(ssToRemove.getSingleStrandFeature());
					}
				}
			}
			else {
				if (nextResidue == null) {
					// At the chain start the freed range becomes a new strand or, if a strand
					// follows, extends it back to position nextResidue - 1.
					SingleStrand ss = secondaryStructure.getFactory().createSingleStrand("Single-Strand", secondaryStructure, m, new Location(r.getAbsolutePosition(), m.getLength()));
					Sstrand2D ss2D = new Sstrand2D(rna, secondaryStructure, ss, repository, mediator, gc);
					ss2D.setCoordinates();
					rna.strands.add(ss2D);
					mediator.insertNodeIntoExplorer(rna.getRnaMolecule(), ss);
				}
				else if (Helix2D.class.isInstance(nextResidue.getStructuralDomain())) {
					SingleStrand ss = secondaryStructure.getFactory().createSingleStrand("Single-Strand", secondaryStructure, m, new Location(r.getAbsolutePosition(), nextResidue.getPreviousResidue().getAbsolutePosition()));
					Sstrand2D ss2D = new Sstrand2D(rna, secondaryStructure, ss, repository, mediator, gc);
					ss2D.setCoordinates();
					rna.strands.add(ss2D);
					mediator.insertNodeIntoExplorer(rna.getRnaMolecule(), ss);
				}
				else {
					((Sstrand2D)nextResidue.getStructuralDomain()).extend(new Location(r.getAbsolutePosition(), nextResidue.getAbsolutePosition()-1));
					nextResidue.getStructuralDomain().setCoordinates();
				}
			}
		}

		for (BaseBaseInteraction2D secondaryInteraction : h.getSecondaryInteractions()) {
			mediator.getAlignmentCanvas().removeBaseBaseInteraction(secondaryInteraction.getBaseBaseInteractionFeature());
			secondaryInteraction.getResidue().removeInteraction(secondaryInteraction);
			secondaryInteraction.getPartnerResidue().removeInteraction(secondaryInteraction);		
			// The pair's feature is removed from m, the molecule of the last 5' end visited.
			m.removeFeature(secondaryInteraction.getBaseBaseInteractionFeature());
			// The pair is re-created as a tertiary interaction with the same residues, edges,
			// orientation and dominant value.
			if (keepInteractionsAsTertiary) createTertiaryInteraction(secondaryInteraction.getResidue(), secondaryInteraction.getBaseBaseInteractionFeature().getEdge1(), secondaryInteraction.getPartnerResidue(), secondaryInteraction.getBaseBaseInteractionFeature().getEdge2(), secondaryInteraction.getBaseBaseInteractionFeature().getOrientation(), secondaryInteraction.getBaseBaseInteractionFeature().getDominant());
		}

		// The owning list and explorer node are picked with the same two-molecule test the
		// constructor uses.
		boolean isInterHelix = h.getHelixFeature().getMolecules().size() == 2;
		if (isInterHelix) {
			interMolecularHelices.remove(h);
			mediator.removeNodeFromExplorer(secondaryStructure, h.getHelixFeature());
		}
		else {
			rna.helices.remove(h);
			mediator.removeNodeFromExplorer(rna.getRnaMolecule(), h.getHelixFeature());
		}
		secondaryStructure.removeHelix(h.getHelixFeature());

	}
	
	/**
	 * Builds a tertiary interaction between two residues and registers it in the owning RNA or at
	 * model level, in the explorer and on the alignment canvas.
	 */
	public void createTertiaryInteraction(Residue2D residue1, char edge1, Residue2D residue2, char edge2, char orientation, int dominant) {
		Molecule m1 = residue1.getResidue2DFeature().getMolecules().iterator().next();
		Molecule m2 = residue2.getResidue2DFeature().getMolecules().iterator().next();

		int pos1 = residue1.getAbsolutePosition();
		int pos2 = residue2.getAbsolutePosition();

		try {
			BaseBaseInteraction2D interaction = null;
			BaseBaseInteraction bbi;
			// Within one molecule the lower position comes first, and the edges are swapped with
			// it: pos1 40 and pos2 12 become 12 and 40, with edge1 and edge2 exchanged.
			if (m1 == m2) {
				if (pos1 > pos2) {
					int swapPos = pos2; pos2 = pos1; pos1 = swapPos;
					char swapEdge = edge2; edge2 = edge1; edge1 = swapEdge;
				}
				bbi = getSecondaryStructure().getFactory().createBaseBaseInteraction(edge1, edge2,  orientation, dominant, getSecondaryStructure(), m1,
						new Location(new Location(pos1), new Location(pos2)));
				for (Rna2D rna : getRnas()) {
					// The owning RNA is found by ParadiseID; if none matches, the feature is still
					// created but no 2D interaction is added.
					if (rna.getRnaMolecule().getParadiseID().equals(m1.getParadiseID())) {
						interaction = BaseBaseInteraction2D.getInteraction(bbi, repository, mediator, gc);
						rna.addTertiaryInteraction(interaction);
						mediator.insertNodeIntoExplorer( rna.getRnaMolecule(), bbi );
						mediator.getAlignmentCanvas().addBaseBaseInteraction(bbi);
						break;
					}
				}
			}
			else {
				bbi = getSecondaryStructure().getFactory().createBaseBaseInteraction(edge1, edge2,  orientation, dominant, 
						getSecondaryStructure(), m1,
						new Location(pos1), m2, new Location(pos2));
				interaction = BaseBaseInteraction2D.getInteraction(bbi, repository, mediator, gc);
				mediator.insertNodeIntoExplorer( getSecondaryStructure(), bbi);
				mediator.getAlignmentCanvas().addBaseBaseInteraction(bbi);
				interMolecularTertiaryInteractions.add(interaction);
			}
			// Atom-atom interactions are generated in both branches; a BiologicalSymbolException
			// at any step is only printed.
			bbi.generateAtomAtomInteractions();
		}
		catch (BiologicalSymbolException bioe) {
			bioe.printStackTrace();
		}
		
 	}

	public void removeTertiaryInteraction(BaseBaseInteraction2D interaction) {
		// Secondary interactions belong to helices and are left as they are; only tertiary ones go
		// through the steps below.
		if (interaction.getBaseBaseInteractionFeature().isSecondaryInteraction()) {
			return;
		}
		
		// The getter returns a copy, so removing from the field inside this loop does not disturb
		// it.
		for (BaseBaseInteraction2D candidate : getInterMolecularTertiaryInteractions()) {
			if (candidate == interaction) {
				mediator.getAlignmentCanvas().removeBaseBaseInteraction(candidate.getBaseBaseInteractionFeature());

				interMolecularTertiaryInteractions.remove(interaction);
				mediator.removeNodeFromExplorer( getSecondaryStructure(), interaction.getBaseBaseInteractionFeature() );
				break;
			}
		}
		for (Rna2D rna : getRnas()) {
			// The break right after removal ends the loop over this RNA's list; the search still
			// goes on through the other RNAs.
			for (BaseBaseInteraction2D candidate : rna.getTertiaryInteractions()) {
				if (candidate == interaction) {
					mediator.getAlignmentCanvas().removeBaseBaseInteraction(candidate.getBaseBaseInteractionFeature());

					rna.removeTertiaryInteraction(interaction);
					mediator.removeNodeFromExplorer( rna.getRnaMolecule(), interaction.getBaseBaseInteractionFeature() );
					break;
				}
			}
		}

		// The interaction is then detached from both residues, from the structure and from every
		// molecule of its feature, whichever list held it.
		interaction.getResidue().removeInteraction(interaction);
		interaction.getPartnerResidue().removeInteraction(interaction);

		secondaryStructure.removeBaseBaseInteraction(interaction.getBaseBaseInteractionFeature());
		for (Molecule m : interaction.getBaseBaseInteractionFeature().getMolecules()) m.removeFeature(interaction.getBaseBaseInteractionFeature());
	}
}
