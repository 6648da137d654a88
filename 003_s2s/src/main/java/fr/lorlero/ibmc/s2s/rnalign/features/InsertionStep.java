/*
 * Undoable step for one gap column added at a fixed index to every sequence of an alignment.
 */
package fr.lorlero.ibmc.s2s.rnalign.features;

import fr.lorlero.ibmc.s2s.rnalign.graphics.GraphicContext;

public class InsertionStep implements Step {

	private int insertionPosition;
	
	public InsertionStep(int insertionPosition) {
		this.insertionPosition = insertionPosition;
	}
	
	/**
	 * Removal relies on the column at insertionPosition still holding gaps, as redo left it.
	 */
	public void undo(Alignment alignment, GraphicContext gc) {
		for (int i=0;i<alignment.getSymbolSequenceCount();i++) {
			alignment.getLetterSequenceAt(i).removeGap(insertionPosition);
		}
	}
	
	public void redo(Alignment alignment, GraphicContext gc) {
		for (int i=0;i<alignment.getSymbolSequenceCount();i++) {
			alignment.getLetterSequenceAt(i).insertGap(insertionPosition);
		}
	}

}
