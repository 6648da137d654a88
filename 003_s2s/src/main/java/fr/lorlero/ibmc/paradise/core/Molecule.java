package fr.lorlero.ibmc.paradise.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A molecule: a name, a sequence of residues numbered from 1, and the features that annotate it.
 * Its selected features are the ones handed to an analysis service with a request, or sent back
 * with an answer. Two molecules are equal when they have the same ParadiseID, so a copy read back
 * from a message or a file stands for the original.
 */
public abstract class Molecule implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ParadiseID paradiseID;
	private final String name;
	private final String sequence;
	private final List<ParadiseFeature> features;
	private final List<ParadiseFeature> selectedFeatures;

	protected Molecule(String name, String sequence) {
		// Every new molecule gets a new ID, so two molecules with the same name and sequence are
		// still not equal.
		this.paradiseID = new ParadiseID();
		this.name = name;
		this.sequence = sequence;
		this.features = new ArrayList<ParadiseFeature>();
		this.selectedFeatures = new ArrayList<ParadiseFeature>();
	}

	public ParadiseID getParadiseID() {
		return paradiseID;
	}

	public String getName() {
		return name;
	}

	/**
	 * The residues as text, without gaps.
	 */
	public String getSequence() {
		return sequence;
	}

	/**
	 * The residue at a position counted from 1.
	 */
	public char getSymbol(int position) {
		// Position 1 is the first character; 0 or a position past getLength throws
		// StringIndexOutOfBoundsException.
		return sequence.charAt(position - 1);
	}

	/**
	 * The number of residues, which is also the last position.
	 */
	public int getLength() {
		return sequence.length();
	}

	/**
	 * Returns a new list of the features of the given class registered on this molecule.
	 */
	public <T> List<T> getFeatures(Class<T> type) {
		return ParadiseFeature.filter(features, type);
	}

	public void addFeature(ParadiseFeature feature) {
		// Duplicates are ignored here, unlike in addSelectedFeature.
		if (!features.contains(feature)) features.add(feature);
	}

	public void removeFeature(ParadiseFeature feature) {
		features.remove(feature);
		// A removed feature also leaves the selection, but List.remove drops only its first
		// occurrence there.
		selectedFeatures.remove(feature);
	}

	/**
	 * Returns a new list of the selected features of the given class, in the order they were added.
	 */
	public <T extends ParadiseFeature> List<T> getSelectedFeatures(Class<T> type) {
		return ParadiseFeature.filter(selectedFeatures, type);
	}

	public void addSelectedFeature(ParadiseFeature feature) {
		// No duplicate check, and the feature need not have been added with addFeature.
		selectedFeatures.add(feature);
	}

	public void removeAllSelectedFeatures() {
		selectedFeatures.clear();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Molecule && ((Molecule)o).paradiseID.equals(this.paradiseID);
	}

	@Override
	public int hashCode() {
		// Based on the ID only, to match equals.
		return paradiseID.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}

}
