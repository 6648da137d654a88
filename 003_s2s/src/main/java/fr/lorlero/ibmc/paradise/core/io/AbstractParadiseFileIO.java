package fr.lorlero.ibmc.paradise.core.io;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.MoleculeFactory;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.StructuralAlignment;
import fr.lorlero.ibmc.paradise.core.features.TertiaryStructure;
import fr.lorlero.ibmc.paradise.tools.component.ProgressMonitor;

import java.io.File;
import java.util.List;

/**
 * Base of the file readers. A reader parses a file, then hands out what it found; the molecules it
 * reads go to its molecule factory.
 */
public abstract class AbstractParadiseFileIO {

	private final String name;

	/**
	 * Protected and not final, so subclasses can reach and replace the factory.
	 */
	protected MoleculeFactory moleculeFactory;

	public AbstractParadiseFileIO(String name, MoleculeFactory moleculeFactory) {
		this.name = name;
		this.moleculeFactory = moleculeFactory;
	}

	public String getName() {
		return name;
	}

	/**
	 * These getters hand out what parseFile found, so parseFile must run first.
	 */
	public abstract List<Molecule> getMolecules();

	public abstract List<StructuralAlignment> getStructuralAlignments();

	public abstract List<SecondaryStructure> getSecondaryStructures();

	public abstract List<TertiaryStructure> getTertiaryStructures();

	/**
	 * Reads the file, reporting progress on the monitor.
	 */
	public abstract void parseFile(File f, ProgressMonitor monitor) throws FileParsingException, InterruptedException;

}
