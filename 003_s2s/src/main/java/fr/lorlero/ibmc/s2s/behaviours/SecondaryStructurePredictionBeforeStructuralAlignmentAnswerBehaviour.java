/*
 * Handles the prediction step that runs before a structural alignment. On PROPOSE it copies the
 * first predicted SecondaryStructure against the selected molecules and names it. It then posts a
 * GuiEvent holding a StructuralAlignmentRequestAnswerBehaviour for the alignment's reference
 * molecule and the first selected molecule, plus the alignment agent's name. The animation keeps
 * running after success and is stopped only when an exception or a FAILURE reply ends the chain.
 * INFORM replies print progress.
 */
package fr.lorlero.ibmc.s2s.behaviours;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.analysis.Parameters;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.tools.AbstractParadiseToolAgent;
import fr.lorlero.ibmc.paradise.tools.AnswerBehaviour;
import fr.lorlero.ibmc.paradise.tools.ParadiseToolAgent;
import fr.lorlero.ibmc.s2s.S2S;

import jade.gui.GuiEvent;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.lang.acl.UnreadableException;

import java.util.ArrayList;

public class SecondaryStructurePredictionBeforeStructuralAlignmentAnswerBehaviour
		extends AnswerBehaviour {

	/**
	 * Passed unchanged as the second parameter of the posted event, after the alignment behaviour.
	 */
	private String structuralAlignmentAgentName;

	public SecondaryStructurePredictionBeforeStructuralAlignmentAnswerBehaviour(
			ArrayList<Molecule> selectedMolecules,
			Parameters selectedParameters, String structuralAlignmentAgentName) {
		super(selectedMolecules, selectedParameters);
		this.structuralAlignmentAgentName = structuralAlignmentAgentName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void action() {

		ACLMessage message = myAgent.receive(MessageTemplate
				.MatchConversationId("" + conversationId));

		if (message != null && message.getPerformative() == ACLMessage.PROPOSE) {

			try {
				S2S s2s = (S2S) ((ParadiseToolAgent) myAgent).getParadiseTool();

				// copy the secondary structure
				SecondaryStructure ss = ((ArrayList<Molecule>) message
						.getContentObject()).get(0).getSelectedFeatures(
						SecondaryStructure.class).get(0);
				SecondaryStructure copySS = ss.getFactory().copySecondaryStructure(
						selectedMolecules, ss, false);
				copySS.setName("Secondary Structure");
				monitor.printMessage("End of Analysis");

				GuiEvent ev = new GuiEvent(this, 0);
				ArrayList<Molecule> al = new ArrayList<Molecule>();
				
				Molecule refMol = s2s.getMediator().getAlignmentCanvas().getMainAlignment().getBiologicalReferenceSequence().getMolecule();
				// The reference structure is added to the reference molecule's existing features
				// without clearing them first.
				refMol.addSelectedFeature(s2s.getAlignmentCanvas().getMainAlignment().getReferenceStructure());
				
				// put the SS copy on selected molecule
				selectedMolecules.get(0).addSelectedFeature(copySS);
				// The reference molecule goes first and the selected molecule second, the same
				// order RNAMotifRequestAnswerBehaviour uses for its pair.
				al.add(refMol);
				al.add(selectedMolecules.get(0));
				ev.addParameter(new StructuralAlignmentRequestAnswerBehaviour(
						al, new Parameters()));
				ev.addParameter(this.structuralAlignmentAgentName);

				((AbstractParadiseToolAgent) myAgent).postGuiEvent(ev);

			} catch (Exception e) {
				// No alignment request follows to stop the animation.
				monitor.printException(e);
				monitor.stopAnimation();
			}
			// Set after the try in both outcomes, so this behaviour finishes once the prediction
			// reply has been handled, whether or not the alignment event was posted.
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
}
