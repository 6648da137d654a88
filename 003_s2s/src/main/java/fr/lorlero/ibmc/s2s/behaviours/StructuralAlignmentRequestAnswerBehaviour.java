package fr.lorlero.ibmc.s2s.behaviours;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.analysis.Parameters;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.StructuralAlignment;
import fr.lorlero.ibmc.paradise.tools.AnswerBehaviour;
import fr.lorlero.ibmc.paradise.tools.ParadiseToolAgent;
import fr.lorlero.ibmc.s2s.S2S;
import fr.lorlero.ibmc.s2s.rnalign.features.Alignment;
import fr.lorlero.ibmc.s2s.rnalign.features.BiologicalSequence;

import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.lang.acl.UnreadableException;

import java.util.ArrayList;
import java.util.List;

/**
 * Waits for the answer of a "structural alignment" agent. The selected molecules are the
 * reference molecule first, with its selected secondary structure, then the molecules to align
 * on it. The answered alignment, put on the local molecules, becomes the main alignment of the
 * window; when the window already shows an alignment on the same reference, the answered rows are
 * aligned into it through the reference row.
 */
public class StructuralAlignmentRequestAnswerBehaviour extends AnswerBehaviour {

	public StructuralAlignmentRequestAnswerBehaviour(
			ArrayList<Molecule> selectedMolecules, Parameters selectedParameters) {
		super(selectedMolecules, selectedParameters);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void action() {

		// Only messages of this conversation are taken. receive does not wait and returns null
		// when none is queued.
		ACLMessage message = myAgent.receive(MessageTemplate
				.MatchConversationId("" + conversationId));

		// PROPOSE carries the result and ends the wait, INFORM only reports progress, and FAILURE
		// also ends the wait. A message of any other performative is taken from the queue and
		// ignored.
		if (message != null && message.getPerformative() == ACLMessage.PROPOSE) {

			try {
				S2S s2s = (S2S) ((ParadiseToolAgent) myAgent).getParadiseTool();

				// the alignment sent back with the aligned molecules
				StructuralAlignment answer = ((ArrayList<Molecule>) message
						.getContentObject()).get(0).getSelectedFeatures(
						StructuralAlignment.class).get(0);

				// its rows, on the local molecules (same ParadiseID)
				List<Molecule> molecules = new ArrayList<Molecule>();
				List<String> rows = new ArrayList<String>();
				for (Molecule m : answer.getMolecules()) {
					// The answered copy is matched to the local molecule through Molecule.equals.
					// If no local molecule matches, indexOf gives -1, get throws, and the
					// exception is printed below.
					molecules.add(selectedMolecules.get(selectedMolecules
							.indexOf(m)));
					rows.add(answer.getAlignedSequence(m));
				}

				// The reference is the first selected molecule, with its first selected secondary
				// structure.
				Molecule referenceMolecule = selectedMolecules.get(0);
				SecondaryStructure referenceStructure = referenceMolecule
						.getSelectedFeatures(SecondaryStructure.class).get(0);

				Alignment current = s2s.getAlignmentCanvas().getMainAlignment();
				// Rows are merged only when the window's alignment has the same reference
				// molecule; otherwise the answer replaces it.
				if (current != null
						&& current.getBiologicalReferenceSequence().getMolecule()
								.equals(referenceMolecule))
					mergeIntoCurrent(current, referenceMolecule, molecules, rows);

				// After a merge, molecules and rows hold the merged rows, the window's rows first.
				StructuralAlignment alignment = answer.getFactory()
						.createStructuralAlignment("Structural Alignment",
								molecules, rows, referenceStructure);
				// shown at once, so that the next answer is merged into this one
				s2s.getAlignmentCanvas().setMainAlignment(
						new Alignment(s2s, alignment, referenceMolecule,
								referenceStructure));

				monitor.printMessage("End of Analysis");
			} catch (Exception e) {
				monitor.printException(e);
			}

			// Reached even when handling the answer threw, so a bad answer still ends the wait.
			monitor.stopAnimation();
			done = true;

		} else if (message != null
				&& message.getPerformative() == ACLMessage.INFORM) {
			monitor.printMessage(message.getContent());
		} else if (message != null
				&& message.getPerformative() == ACLMessage.FAILURE) {
			try {
				monitor.printException((Exception) message.getContentObject());
			} catch (UnreadableException e) {
				e.printStackTrace();
			}

			monitor.stopAnimation();
			done = true;
		}

	}

	/**
	 * Replaces molecules and rows by the rows of the current alignment (but those the answer
	 * realigns) followed by the answered rows, all made of the same columns: a gap of either
	 * reference row opens a column holding gaps on the other side.
	 */
	private static void mergeIntoCurrent(Alignment current,
			Molecule referenceMolecule, List<Molecule> molecules,
			List<String> rows) {
		BiologicalSequence currentReference = current
				.getBiologicalReferenceSequence();
		// The answer must hold the reference molecule, or indexOf gives -1 and get throws.
		String answerReference = rows.get(molecules.indexOf(referenceMolecule));
		List<BiologicalSequence> kept = new ArrayList<BiologicalSequence>();
		for (int k = 0; k < current.getBiologicalSequenceCount(); k++) {
			BiologicalSequence sequence = current.getBiologicalSequenceAt(k);
			// The window's reference row is always kept. Rows the answer realigns are dropped, and
			// the answered reference row is never added, so the reference appears once, with its
			// current gaps.
			if (sequence == currentReference
					|| !molecules.contains(sequence.getMolecule()))
				kept.add(sequence);
		}
		List<Molecule> mergedMolecules = new ArrayList<Molecule>();
		for (BiologicalSequence sequence : kept)
			mergedMolecules.add(sequence.getMolecule());
		List<String> added = new ArrayList<String>();
		for (int k = 0; k < molecules.size(); k++)
			if (!molecules.get(k).equals(referenceMolecule)) {
				mergedMolecules.add(molecules.get(k));
				added.add(rows.get(k));
			}

		StringBuilder[] merged = new StringBuilder[mergedMolecules.size()];
		for (int k = 0; k < merged.length; k++)
			merged[k] = new StringBuilder();
		// Kept rows can be longer than the reference row. Their extra columns count as gaps of the
		// reference.
		int currentLength = 0;
		for (BiologicalSequence sequence : kept)
			currentLength = Math.max(currentLength, sequence.size());
		int i = 0, j = 0;
		// Each pass writes one column and advances i, j or both, so the loop ends. Residues of the
		// two reference rows are paired by order only, not compared. For example, current
		// reference A-C and answered reference AC- give 4 columns: A from both, the current gap, C
		// from both, then the answered gap.
		while (i < currentLength || j < answerReference.length()) {
			boolean currentGap = i < currentLength
					&& (i >= currentReference.size() || currentReference.isGap(i));
			boolean answerGap = j < answerReference.length()
					&& answerReference.charAt(j) == '-';
			// When both references show a gap, the current column goes first and the answered one
			// comes on a later pass.
			boolean takeCurrent = i < currentLength
					&& (currentGap || !answerGap);
			boolean takeAnswer = j < answerReference.length() && !currentGap;
			for (int k = 0; k < kept.size(); k++) {
				BiologicalSequence sequence = kept.get(k);
				// A kept row shorter than the column gets '-'.
				merged[k].append(takeCurrent && i < sequence.size() ? sequence
						.getSymbol(i).getSymbol() : '-');
			}
			for (int k = 0; k < added.size(); k++) {
				String row = added.get(k);
				// An answered row shorter than the answered reference gets '-'.
				merged[kept.size() + k].append(takeAnswer && j < row.length() ? row
						.charAt(j) : '-');
			}
			if (takeCurrent)
				i++;
			if (takeAnswer)
				j++;
		}

		// The lists are changed in place, so the caller sees the merged rows.
		molecules.clear();
		molecules.addAll(mergedMolecules);
		rows.clear();
		for (StringBuilder row : merged)
			rows.add(row.toString());
	}

}
