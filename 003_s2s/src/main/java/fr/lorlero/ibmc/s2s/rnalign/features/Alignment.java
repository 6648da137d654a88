package fr.lorlero.ibmc.s2s.rnalign.features;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.StructuralAlignment;
import fr.lorlero.ibmc.s2s.S2S;
import fr.lorlero.ibmc.s2s.rnalign.graphics.GraphicContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The alignment shown by the canvas: one row per aligned molecule, the reference structure row
 * under them, the edits that can be undone and redone, and a conservation score per column.
 */
public class Alignment {

	private List<BiologicalSequence> biologicalSequences;
	private BiologicalSequence biologicalReferenceSequence;
	private Structure2D3D structure2D3D;
	private Stack<Step> undoSteps;
	private Stack<Step> redoSteps;
	/**
	 * The context of the view the last step was done in, handed back to the steps on undo/redo.
	 */
	private GraphicContext gc;
	private float[] conservationScores;

	/**
	 * Builds the rows from the gapped sequences of the structural alignment, in its row order, and
	 * the reference structure row from the reference molecule's row and refSS.
	 * 
	 * @param s2s the window showing the alignment (the alignment itself does not use it)
	 */
	public Alignment(S2S s2s, StructuralAlignment structuralAlignment, Molecule refMolecule, SecondaryStructure refSS) {
		this.biologicalSequences = new ArrayList<BiologicalSequence>();
		for (Molecule m : structuralAlignment.getMolecules()) {
			BiologicalSequence sequence = new BiologicalSequence(m, structuralAlignment.getAlignedSequence(m));
			biologicalSequences.add(sequence);
			// The reference row is found by Molecule.equals. The structure row below is built from
			// it.
			if (m.equals(refMolecule))
				biologicalReferenceSequence = sequence;
		}
		this.structure2D3D = new Structure2D3D(biologicalReferenceSequence, refSS);
		this.structure2D3D.calculateBasePairs();
		this.undoSteps = new Stack<Step>();
		this.redoSteps = new Stack<Step>();
		// An empty array makes the first scoring see a change of length and size the array.
		this.conservationScores = new float[0];
		// On an empty alignment, to is -1 and no column is scored.
		updateConservationScores(0, getLength() - 1);
	}

	/**
	 * @return the number of rows: the molecules' rows, then the reference structure row
	 */
	public int getSymbolSequenceCount() {
		return biologicalSequences.size() + 1;
	}

	/**
	 * @return the row at index; the last one is the reference structure row
	 */
	public SymbolSequence getLetterSequenceAt(int index) {
		if (index < biologicalSequences.size())
			return biologicalSequences.get(index);
		return structure2D3D;
	}

	public int getBiologicalSequenceCount() {
		return biologicalSequences.size();
	}

	public BiologicalSequence getBiologicalSequenceAt(int index) {
		return biologicalSequences.get(index);
	}

	public BiologicalSequence getBiologicalReferenceSequence() {
		return biologicalReferenceSequence;
	}

	public Structure2D3D getStructure2D3D() {
		return structure2D3D;
	}

	/**
	 * @return the reference secondary structure, as getStructure2D3D().getReferenceSecondaryStructure()
	 */
	public SecondaryStructure getReferenceStructure() {
		return structure2D3D.getReferenceSecondaryStructure();
	}

	/**
	 * @return the number of columns (the longest row)
	 */
	public int getLength() {
		int length = 0;
		for (int i = 0; i < getSymbolSequenceCount(); i++)
			length = Math.max(length, getLetterSequenceAt(i).size());
		return length;
	}

	/**
	 * Applies a user edit (redo does it the first time) and records it for undo. A new edit
	 * drops the steps that could be redone.
	 */
	public void doStep(Step step, GraphicContext gc) {
		// Kept because undo and redo get no context from the caller.
		this.gc = gc;
		step.redo(this, gc);
		undoSteps.push(step);
		// Cleared after the push: a new edit makes the undone steps unreachable.
		redoSteps.clear();
		rescoreIfResized();
	}

	public boolean hasMoreUndo() {
		return !undoSteps.isEmpty();
	}

	public boolean hasMoreRedo() {
		return !redoSteps.isEmpty();
	}

	/**
	 * Reverts the last edit done or redone.
	 */
	public void undo() {
		// Throws EmptyStackException when hasMoreUndo is false. redo does the same with
		// hasMoreRedo.
		Step step = undoSteps.pop();
		step.undo(this, gc);
		redoSteps.push(step);
		rescoreIfResized();
	}

	/**
	 * Reapplies the last edit undone.
	 */
	public void redo() {
		Step step = redoSteps.pop();
		step.redo(this, gc);
		undoSteps.push(step);
		rescoreIfResized();
	}

	/**
	 * A gap column added or removed shifts every column, so all of them are scored again.
	 */
	private void rescoreIfResized() {
		// Only a change in the number of columns rescores here. An edit keeping the count is not
		// rescored by this method.
		if (conservationScores.length != getLength())
			updateConservationScores(0, getLength() - 1);
	}

	/**
	 * Scores the columns from..to (inclusive): the share of the molecules' rows holding the most
	 * frequent residue of the column (case ignored, T counted as U). Gaps count as rows without
	 * that residue. If the alignment length changed, every column is scored.
	 */
	public void updateConservationScores(int from, int to) {
		int length = getLength();
		if (conservationScores.length != length) {
			conservationScores = new float[length];
			from = 0;
			to = length - 1;
		}
		// from and to are clamped to the columns, so out-of-range bounds are safe.
		for (int column = Math.max(0, from); column <= Math.min(to, length - 1); column++) {
			Map<Character, Integer> counts = new HashMap<Character, Integer>();
			int best = 0;
			for (BiologicalSequence sequence : biologicalSequences) {
				if (column < sequence.size() && !sequence.isGap(column)) {
					char residue = Character.toUpperCase(sequence.getSymbol(column).getSymbol());
					if (residue == 'T')
						residue = 'U';
					Integer count = counts.get(residue);
					count = count == null ? 1 : count + 1;
					counts.put(residue, count);
					best = Math.max(best, count);
				}
			}
			// The divisor counts every molecule row, gapped or not. For example, rows A, a, G and
			// a gap give 2/4 = 0.5. With no molecule row this is 0f/0, NaN.
			conservationScores[column] = (float)best / biologicalSequences.size();
		}
	}

	/**
	 * @return the score of the column, between 0 and 1
	 */
	public float getConservationScore(int column) {
		// column must be below the length last scored, or this throws
		// ArrayIndexOutOfBoundsException.
		return conservationScores[column];
	}

}
