/*
 * Builds an RNA molecule by passing its name and sequence to Molecule's constructor.
 */
package fr.lorlero.ibmc.paradise.core;

/**
 * A ribonucleic acid molecule.
 */
public class RNA extends Molecule {

	private static final long serialVersionUID = 1L;

	public RNA(String name, String sequence) {
		super(name, sequence);
	}

}
