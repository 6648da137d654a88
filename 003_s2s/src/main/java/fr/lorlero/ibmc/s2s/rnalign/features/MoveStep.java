/*
 * Undoable step that shifts gaps within several sequences at once. Each entry pairs a sequence
 * with the index a gap was taken from and the index it was put at. Redo and undo replay the move
 * in opposite directions for each sequence. After each sequence is moved, the conservation scores
 * over the span between the two indices are refreshed. Entries are collected with add before the
 * step is replayed.
 */
package fr.lorlero.ibmc.s2s.rnalign.features;

import fr.lorlero.ibmc.s2s.rnalign.graphics.GraphicContext;

import java.util.ArrayList;
import java.util.List;

public class MoveStep implements Step {

	/**
	 * One entry per moved sequence, in the order add was called; both undo and redo walk it in
	 * that order.
	 */
	private List<SymbolSequenceStep> symbolSequenceSteps;
	
	private class SymbolSequenceStep {
	
		private SymbolSequence symbolSequence;
		private Positions positions;
		
		public SymbolSequenceStep(SymbolSequence symbolSequence, Positions positions) {
			this.symbolSequence = symbolSequence;
			this.positions = positions;
		}
		
	}
	
	private class Positions {
		private int insertionPosition;
		private int deletionPosition;
		
		public Positions(int insertionPosition, int deletionPosition) {
			this.insertionPosition = insertionPosition;
			this.deletionPosition = deletionPosition;
		}
	}
	
	public MoveStep() {
		symbolSequenceSteps = new ArrayList<SymbolSequenceStep>(); 
	}
	
	/**
	 * Zero when add was never called, in which case undo and redo change nothing.
	 */
	public int size() {
		return symbolSequenceSteps.size();
	}
	
	public void add(SymbolSequence symbolSequence, int insertionPosition, int deletionPosition) {
		symbolSequenceSteps.add(new SymbolSequenceStep(symbolSequence, new Positions(insertionPosition, deletionPosition)));
	}

	/**
	 * Reverses a move: drops the gap at the index it reached and puts one back at the index it
	 * came from.
	 */
	public void undo(Alignment alignment, GraphicContext gc) {
		for (SymbolSequenceStep s : symbolSequenceSteps) {
			s.symbolSequence.removeGap(s.positions.insertionPosition);
			s.symbolSequence.insertGap(s.positions.deletionPosition);
			// The refreshed range runs from the smaller index to the larger, e.g. insertion 7 and
			// deletion 3 give start 3 and end 7, covering every column whose content shifted.
			int start =
				(s.positions.insertionPosition < s.positions.deletionPosition) ?
						s.positions.insertionPosition :
							s.positions.deletionPosition;
			int end =
				(s.positions.insertionPosition < s.positions.deletionPosition) ?
						s.positions.deletionPosition :
							s.positions.insertionPosition;				
			alignment.updateConservationScores(start, end);			
		}		
	}
	
	/**
	 * Replays the move: the gap leaves deletionPosition and reappears at insertionPosition, then
	 * the same span as in undo is rescored.
	 */
	public void redo(Alignment alignment, GraphicContext gc) {
		for (SymbolSequenceStep s : symbolSequenceSteps) {
			s.symbolSequence.removeGap(s.positions.deletionPosition);
			s.symbolSequence.insertGap(s.positions.insertionPosition);
			int start =
				(s.positions.insertionPosition < s.positions.deletionPosition) ?
						s.positions.insertionPosition :
							s.positions.deletionPosition;
			int end =
				(s.positions.insertionPosition < s.positions.deletionPosition) ?
						s.positions.deletionPosition :
							s.positions.insertionPosition;				
			alignment.updateConservationScores(start, end);			
		}		
	}

}
