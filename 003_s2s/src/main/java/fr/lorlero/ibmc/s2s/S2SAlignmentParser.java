/*
 * Loads S2S alignment files, which hold a Java-serialized StructuralAlignment, and passes its
 * content to the working session. Deserialization is limited by a class filter, the object read
 * must be a StructuralAlignment, and its molecules are collected and registered with the session.
 * The parser gives back the alignment and its molecules and returns empty lists of secondary and
 * tertiary structures. Any failure is reported as a FileParsingException.
 */
package fr.lorlero.ibmc.s2s;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.MoleculeFactory;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.StructuralAlignment;
import fr.lorlero.ibmc.paradise.core.features.TertiaryStructure;
import fr.lorlero.ibmc.paradise.core.io.AbstractParadiseFileIO;
import fr.lorlero.ibmc.paradise.core.io.FileParsingException;
import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;
import fr.lorlero.ibmc.paradise.tools.component.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class S2SAlignmentParser extends AbstractParadiseFileIO {

	/** The classes an alignment file holds: the paradise model, its lists, strings and arrays */
	private static final ObjectInputFilter ALIGNMENT_CLASSES = ObjectInputFilter.Config.createFilter(
			"fr.lorlero.ibmc.paradise.core.**;java.util.ArrayList;java.lang.String;java.lang.Object;!*");

	/**
	 * Null before the first parse, then replaced with a new list on each call to parseFile.
	 */
	private List<Molecule> molecules;
	private StructuralAlignment alignment;
	
	public S2SAlignmentParser(MoleculeFactory moleculeFactory) {
		super("S2S structural alignement parser", moleculeFactory);
	}

	@Override
	public List<Molecule> getMolecules() {
		return molecules;
	}
	
	@Override
	public List<StructuralAlignment> getStructuralAlignments() {
		// Before a successful parse this is a one-element list holding null.
		return Arrays.asList(this.alignment);
	}
	
	@Override
	public List<SecondaryStructure> getSecondaryStructures() {
		return new ArrayList<SecondaryStructure>();
	}
	
	@Override
	public List<TertiaryStructure> getTertiaryStructures() {
		return new ArrayList<TertiaryStructure>();
	}
	
	@Override
	public void parseFile(File f, ProgressMonitor monitor)
			throws FileParsingException, InterruptedException {

		// The list is reset first, so after a failed parse it is empty or holds only what was
		// added before the failure.
		molecules=new ArrayList<Molecule>();
		try (FileInputStream in = new FileInputStream(f); ObjectInputStream ois= new ObjectInputStream(in)) {
			// The filter is set before readObject, so each class in the stream is checked against
			// the pattern. Any class outside it is rejected by the stream with an
			// InvalidClassException.
			ois.setObjectInputFilter(ALIGNMENT_CLASSES);
			Object o=ois.readObject();
			if(StructuralAlignment.class.isInstance(o)) {
				this.alignment = (StructuralAlignment)o;
				// Registering the molecules casts the factory to ParadiseWorkingSession, so this
				// parser must be built with a session. Any other factory throws a
				// ClassCastException, which becomes a FileParsingException.
				this.molecules.addAll(this.alignment.getMolecules());
				((ParadiseWorkingSession)(this.moleculeFactory)).addAllMolecules(molecules);
			}
			else
				throw new InvalidObjectException(f.getName() + " holds no structural alignment");
		}
		catch (Exception e) {
		// Every exception is wrapped here, whether from I/O, class loading, filter rejection, the
		// wrong top-level object or the cast. The try-with-resources has already closed both
		// streams.
		throw new FileParsingException(e);
		}			
	}
	
	public FileFilter getFileFilter() {
		return new javax.swing.filechooser.FileFilter() {
			@Override
			public boolean accept(File f) {
				// Directories are accepted so the chooser can move through folders. The name test
				// has no dot, so any name ending in "s2s" passes, for example "runs2s".
				return (f.isDirectory())|| (f.getName().endsWith("s2s"));
			}
			@Override
			public String getDescription() {
				return "S2S alignments";
			}
		};
	}

}
