package fr.lorlero.ibmc.paradise.core;

import fr.lorlero.ibmc.paradise.core.features.FeatureFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An annotation on one or more molecules: a location on each molecule it annotates, a name, and
 * the parent features it belongs to (a helix belongs to a secondary structure, a base pair to a
 * helix or a secondary structure). Molecules are kept in the order they were given.
 */
public abstract class ParadiseFeature implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	// Two parallel lists rather than a map: molecules are compared by ParadiseID only when asked,
	// never while a message or a file is being read back.
	private final List<Molecule> molecules = new ArrayList<Molecule>();
	private final List<Location> locations = new ArrayList<Location>();
	private final List<ParadiseFeature> parentFeatures = new ArrayList<ParadiseFeature>();

	protected ParadiseFeature(String name) {
		this.name = name;
	}

	/**
	 * Gives the feature a location on a molecule. A second location on the same molecule is
	 * merged with the first.
	 */
	protected void addLocation(Molecule molecule, Location location) {
		// indexOf relies on Molecule.equals, so a molecule read back from a message or a file
		// finds the original's entry.
		int index = molecules.indexOf(molecule);
		if (index < 0) {
			molecules.add(molecule);
			// A copy, so a later in-place remove on the caller's location does not change this
			// feature.
			locations.add(new Location(location));
		} else {
			// The entry at index is replaced with the union, which keeps the two lists aligned;
			// for example, 3-5 then 6-8 stores 3-8.
			locations.set(index, new Location(locations.get(index), location));
		}
	}

	protected void addParentFeature(ParadiseFeature parent) {
		// There is no duplicate check, so the same parent added twice appears twice.
		parentFeatures.add(parent);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns a new list of the molecules this feature annotates.
	 */
	public List<Molecule> getMolecules() {
		// Changing the returned list leaves this feature unchanged.
		return new ArrayList<Molecule>(molecules);
	}

	public boolean annotates(Molecule molecule) {
		return molecules.contains(molecule);
	}

	/**
	 * Returns a copy of the positions of this feature on the molecule, or null if the feature does
	 * not annotate it.
	 */
	public Location getFullLocation(Molecule molecule) {
		int index = molecules.indexOf(molecule);
		// A copy, so remove on the result does not change the feature.
		return index < 0 ? null : new Location(locations.get(index));
	}

	/**
	 * Returns a new list of the parent features of the given class.
	 */
	public <T> List<T> getParentFeatures(Class<T> type) {
		return filter(parentFeatures, type);
	}

	/**
	 * Returns a new list of the features of the list that are of the given class.
	 */
	static <T> List<T> filter(List<ParadiseFeature> features, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (ParadiseFeature f : features) {
			// isInstance also accepts subclasses of the given class.
			if (type.isInstance(f)) result.add(type.cast(f));
		}
		return result;
	}

	/**
	 * The factory that creates and copies features.
	 */
	public FeatureFactory getFactory() {
		return FeatureFactory.getInstance();
	}

}
