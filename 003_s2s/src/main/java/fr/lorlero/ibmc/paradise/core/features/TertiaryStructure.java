package fr.lorlero.ibmc.paradise.core.features;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.ParadiseFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3D structure of one or more molecules, each molecule being one chain of it.
 */
public class TertiaryStructure extends ParadiseFeature {

	private static final long serialVersionUID = 1L;

	private final List<String> labels;

	TertiaryStructure(String name, List<? extends Molecule> molecules, List<String> chainLabels) {
		super(name);
		this.labels = new ArrayList<String>(chainLabels);
		for (Molecule m : molecules) addLocation(m, new Location(1, m.getLength()));
	}

	/**
	 * The chain label of the molecule in the file, or null if the structure does not hold it.
	 */
	public String getMoleculeLabel(Molecule m) {
		int index = getMolecules().indexOf(m);
		// Labels are matched to molecules by index in getMolecules(), so both lists must share the
		// same order.
		return index < 0 ? null : labels.get(index);
	}

}
