package fr.lorlero.ibmc.s2s.rnalign.features;

import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.utils.Residue;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of the reference structure row: the reference residue in dot-bracket notation.
 * Unpaired residues are '.', gaps '-'. A pair nested in the pairs already written is '(' and ')';
 * a pair crossing them takes the first letter pair, 'A' and 'a', then 'B' and 'b'..., in which it
 * nests.
 */
public class StructuralSymbol extends Symbol {

	private SymbolSequence sequence;
	private Residue residue;
	private List<BaseBaseInteraction> referenceBaseBaseInteractions;

	/**
	 * An unpaired residue of the sequence, '.' until a pair is added.
	 */
	public StructuralSymbol(SymbolSequence sequence, Residue residue) {
		super('.');
		this.sequence = sequence;
		this.residue = residue;
		this.referenceBaseBaseInteractions = new ArrayList<BaseBaseInteraction>();
	}

	/**
	 * @return a new gap of the sequence: no residue, '-'
	 */
	public static StructuralSymbol createGap(SymbolSequence sequence) {
		StructuralSymbol gap = new StructuralSymbol(sequence, null);
		// Overwrites the '.' set by the constructor. The gap holds no residue.
		gap.symbol = '-';
		return gap;
	}

	/**
	 * @return the reference residue, null for a gap
	 */
	public Residue getResidue() {
		return residue;
	}

	/**
	 * @return the reference interactions added to this symbol
	 */
	public List<BaseBaseInteraction> getReferenceBaseBaseInteractions() {
		return referenceBaseBaseInteractions;
	}

	/**
	 * Records an interaction between this symbol, the next one to be appended to the sequence, and
	 * partner, already in it. If both are still unpaired they get the brackets of the first
	 * notation in which the pair nests with the pairs between them; a residue already paired
	 * keeps its character.
	 */
	public void addReferenceBaseBaseInteraction(BaseBaseInteraction interaction, StructuralSymbol partner) {
		referenceBaseBaseInteractions.add(interaction);
		// The interaction is recorded either way, but only the first pair of a residue shows in
		// the notation.
		if (this.symbol != '.' || partner.symbol != '.')
			return;
		// This symbol is not yet in the row, so the scan below runs from after the partner to the
		// current end.
		int partnerIndex = sequence.symbols.indexOf(partner);
		// Page 0 is round brackets, pages 1 to 26 are A/a to Z/z. If none of the 27 fits, both
		// stay '.'.
		for (int page = 0; page <= 26; page++) {
			char open = page == 0 ? '(' : (char)('A' + page - 1);
			char close = page == 0 ? ')' : (char)('a' + page - 1);
			int depth = 0;
			// A close without its open (depth below 0) or an open left pending (depth above 0)
			// means the new pair would cross. For example, in the row (.( with the partner at 1,
			// the ( after it is still open, so the pair takes A and a.
			for (int i = partnerIndex + 1; i < sequence.symbols.size() && depth >= 0; i++) {
				char c = sequence.symbols.get(i).getSymbol();
				if (c == open)
					depth++;
				else if (c == close)
					depth--;
			}
			if (depth == 0) {
				partner.symbol = open;
				this.symbol = close;
				return;
			}
		}
	}

}
