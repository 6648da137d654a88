package fr.lorlero.ibmc.paradise.core.features;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.ParadiseFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The secondary structure of one or more molecules: its helices, its single strands and its
 * tertiary interactions (pairs outside helices). It covers each of its molecules whole.
 */
public class SecondaryStructure extends ParadiseFeature {

	private static final long serialVersionUID = 1L;

	private final List<Helix> helices = new ArrayList<Helix>();
	private final List<SingleStrand> singleStrands = new ArrayList<SingleStrand>();
	private final List<BaseBaseInteraction> tertiaryInteractions = new ArrayList<BaseBaseInteraction>();
	private SecondaryStructureDisplay display;

	SecondaryStructure(String name, Collection<? extends Molecule> molecules) {
		super(name);
		// Each molecule is covered from position 1 to its length.
		for (Molecule m : molecules) addLocation(m, new Location(1, m.getLength()));
	}

	void addHelix(Helix h) {
		helices.add(h);
	}

	void addSingleStrand(SingleStrand ss) {
		singleStrands.add(ss);
	}

	void addTertiaryInteraction(BaseBaseInteraction interaction) {
		tertiaryInteractions.add(interaction);
	}

	/**
	 * Set by FeatureFactory when a display is created or copied; null until then.
	 */
	void setDisplay(SecondaryStructureDisplay display) {
		this.display = display;
	}

	/**
	 * The current layout of the structure, or null.
	 */
	public SecondaryStructureDisplay getDisplay() {
		return display;
	}

	public List<Helix> getHelices() {
		return new ArrayList<Helix>(helices);
	}

	public List<SingleStrand> getSingleStrands() {
		return new ArrayList<SingleStrand>(singleStrands);
	}

	/**
	 * Returns a new list of all the pairs: those of the helices, then the tertiary ones. The caller
	 * may change it freely.
	 */
	public List<BaseBaseInteraction> getBaseBaseInteractions() {
		List<BaseBaseInteraction> interactions = new ArrayList<BaseBaseInteraction>();
		// Helix pairs come first, helix by helix, then the tertiary ones.
		for (Helix h : helices) interactions.addAll(h.getBaseBaseInteractions());
		interactions.addAll(tertiaryInteractions);
		return interactions;
	}

	/**
	 * Returns a new list of the pairs that belong to no helix.
	 */
	public List<BaseBaseInteraction> getTertiaryInteractions() {
		return new ArrayList<BaseBaseInteraction>(tertiaryInteractions);
	}

	/**
	 * Takes the helix and its pairs out of the structure and off their molecules.
	 */
	public void removeHelix(Helix h) {
		// The helix's pairs come off the molecules, but its own list of pairs is left unchanged.
		helices.remove(h);
		for (BaseBaseInteraction interaction : h.getBaseBaseInteractions()) unregister(interaction);
		unregister(h);
	}

	/**
	 * Takes the single strand out of the structure and off its molecule.
	 */
	public void removeSingleStrand(SingleStrand ss) {
		singleStrands.remove(ss);
		unregister(ss);
	}

	/**
	 * Takes the pair out of the structure (or out of its helix) and off its molecules.
	 */
	public void removeBaseBaseInteraction(BaseBaseInteraction interaction) {
		// Works for either kind of pair, since removing from a list that lacks the pair changes
		// nothing.
		tertiaryInteractions.remove(interaction);
		for (Helix h : interaction.getParentFeatures(Helix.class)) h.removeBaseBaseInteraction(interaction);
		unregister(interaction);
	}

	private static void unregister(ParadiseFeature f) {
		for (Molecule m : f.getMolecules()) m.removeFeature(f);
	}

}
