/*
 * Holds a named list of residues that starts empty and grows through addResidue; toString returns
 * the name, so the object prints as its name.
 */
package fr.lorlero.ibmc.s2s;

import fr.lorlero.ibmc.paradise.core.utils.Residue;

import java.util.ArrayList;
import java.util.List;

public class UserSelection {

	private String name;
	private Mediator mediator;
	private List<Residue> residues;

	public UserSelection(Mediator mediator, String name) {
		this.mediator = mediator;
		this.name = name;
		this.residues = new ArrayList<Residue>();
	}

	public void addResidue(Residue r) {
		residues.add(r);
	}

	/**
	 * Returns the live list, so changes made by callers change this selection.
	 */
	public List<Residue> getResidues() {
		return residues;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}

}
