/*
 * Handles replies to a secondary structure prediction request. On PROPOSE it copies the first
 * returned SecondaryStructure against the selected molecules, names the copy "Secondary Structure"
 * and loads it into the S2S tool. INFORM replies print progress, and FAILURE prints the exception
 * it carries.
 */
package fr.lorlero.ibmc.s2s.behaviours;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.analysis.Parameters;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.tools.AnswerBehaviour;
import fr.lorlero.ibmc.paradise.tools.ParadiseToolAgent;
import fr.lorlero.ibmc.s2s.S2S;

import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.lang.acl.UnreadableException;

import java.util.ArrayList;

public class SecondaryStructurePredictionRequestAnswerBehaviour extends
		AnswerBehaviour {

	public SecondaryStructurePredictionRequestAnswerBehaviour(
			ArrayList<Molecule> selectedMolecules, Parameters selectedParameters) {
		super(selectedMolecules, selectedParameters);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void action() {

		// Only this behaviour's conversation id matches; the result is null when no reply is
		// waiting, so done stays false.
		ACLMessage message = myAgent.receive(MessageTemplate
				.MatchConversationId("" + conversationId));

		if (message != null && message.getPerformative() == ACLMessage.PROPOSE) {

			try {

				// copy the secondary structure
				SecondaryStructure ss = ((ArrayList<Molecule>) message
						.getContentObject()).get(0).getSelectedFeatures(
						SecondaryStructure.class).get(0);
				// The canvas is given this copy, built against selectedMolecules, rather than the
				// structure from the reply.
				SecondaryStructure copySS = ss.getFactory().copySecondaryStructure(
						selectedMolecules, ss, false);
				copySS.setName("Secondary Structure");

				// load the ss on the canvas
				((S2S) ((ParadiseToolAgent) myAgent).getParadiseTool())
						.loadRNASecondaryStructure(copySS);

				monitor.printMessage("End of Analysis");

			} catch (Exception e) {
				monitor.printException(e);
			}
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

			// A FAILURE reply stops the animation and sets done even when its exception payload
			// cannot be read.
			monitor.stopAnimation();
			done = true;
		}
	}
}
