/*
 * Handles replies to a secondary structure drawing request. On PROPOSE it takes the
 * SecondaryStructureDisplay of the first returned molecule. It copies that display through the
 * structure's factory onto the first SecondaryStructure of the first originally selected molecule,
 * then loads that structure into the S2S tool. INFORM replies print progress, while PROPOSE and
 * FAILURE stop the animation and end the behaviour.
 */
package fr.lorlero.ibmc.s2s.behaviours;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.analysis.Parameters;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.tools.AnswerBehaviour;
import fr.lorlero.ibmc.paradise.tools.ParadiseToolAgent;
import fr.lorlero.ibmc.s2s.S2S;

import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.lang.acl.UnreadableException;

import java.util.ArrayList;

public class SecondaryStructureDrawingRequestAnswerBehaviour extends
		AnswerBehaviour {

	public SecondaryStructureDrawingRequestAnswerBehaviour(
			ArrayList<Molecule> selectedMolecules, Parameters selectedParameters) {
		super(selectedMolecules, selectedParameters);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void action() {

		ACLMessage message = myAgent.receive(MessageTemplate
				.MatchConversationId("" + conversationId));

		if (message != null && message.getPerformative() == ACLMessage.PROPOSE) {

			try {
				// recupere la molecule renvoyée et ses secondary structure
				// display
				Molecule m = ((ArrayList<Molecule>) message.getContentObject())
						.get(0);

				// The first molecule in the reply must carry at least one display; otherwise
				// get(0) throws and the catch below prints the exception.
				SecondaryStructureDisplay display = m.getSelectedFeatures(
						SecondaryStructureDisplay.class).get(0);

				// get the secondary structure
				SecondaryStructure ss = selectedMolecules.get(0)
						.getSelectedFeatures(SecondaryStructure.class).get(0);

				// copy the secondary structure display onto the parameter ss
				ss.getFactory().copySecondaryStructureDisplay(selectedMolecules,
						display, ss);

				((S2S) ((ParadiseToolAgent) myAgent).getParadiseTool())
						.loadRNASecondaryStructure(ss);

				monitor.printMessage("End of Analysis");
			} catch (Exception e) {
				monitor.printException(e);
			}

			// Runs whether the drawing succeeded or threw, so a malformed reply still ends the
			// conversation.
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
				// If the failure payload cannot be deserialized, only the stack trace is printed;
				// the behaviour still finishes below.
				e.printStackTrace();
			}

			monitor.stopAnimation();
			done = true;
		}

	}

}
