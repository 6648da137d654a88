/*
 * Handles replies to a helix reorganization request in a single conversation, picking messages
 * with its conversation id from the agent's queue. A PROPOSE reply carries molecules whose first
 * has a SecondaryStructureDisplay. Each 2D residue's coordinates are copied onto the matching
 * residue of the mediator's current 2D model, then the canvas graphic context is reinitialized and
 * repainted. INFORM replies print progress, while PROPOSE and FAILURE stop the monitor animation
 * and end the behaviour.
 */
package fr.lorlero.ibmc.s2s.behaviours;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.analysis.Parameters;
import fr.lorlero.ibmc.paradise.core.features.Residue2D;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.paradise.tools.AnswerBehaviour;
import fr.lorlero.ibmc.paradise.tools.ParadiseToolAgent;
import fr.lorlero.ibmc.s2s.S2S;

import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.lang.acl.UnreadableException;

import java.util.ArrayList;

public class HelixReorganizationRequestAnswerBehaviour extends AnswerBehaviour {

	public HelixReorganizationRequestAnswerBehaviour(
			ArrayList<Molecule> selectedMolecules, Parameters selectedParameters) {
		super(selectedMolecules, selectedParameters);

	}

	@Override
	public void action() {

		// receive does not block and returns null when no matching message is waiting; then none
		// of the branches run and done stays false.
		ACLMessage message = myAgent.receive(MessageTemplate
				.MatchConversationId("" + conversationId));

		if (message != null && message.getPerformative() == ACLMessage.PROPOSE) {

			try {
				// recupere la molecule renvoyée et ses secondary structure
				// display
				Molecule m = ((ArrayList<Molecule>) message.getContentObject())
						.get(0);

				SecondaryStructureDisplay newSS = m.getSelectedFeatures(
						SecondaryStructureDisplay.class).get(0);

				// positionne les localisation des residus sur la canvas
				for (Residue2D res : newSS.getResidues2D()) {
					// Only the first residue of each 2D residue is used to find its counterpart,
					// looked up by molecule id and absolute position.
					Residue residue = res.getResidues().iterator().next();
					fr.lorlero.ibmc.s2s.ssviewer.features.Residue2D residue2D = ((S2S) ((ParadiseToolAgent) myAgent)
							.getParadiseTool()).getMediator()
							.getCurrentModel2D().getRepository().getResidue(
									residue.getMoleculeId(), residue.getAbsolutePosition());

					residue2D.setRealCoordinates(res.getX(), res.getY());

				}

				// repaint the 2D display
				((S2S) ((ParadiseToolAgent) myAgent).getParadiseTool()).getMediator()
						.getSecondaryCanvas().getGraphicContext().initialize();
				((S2S) ((ParadiseToolAgent) myAgent).getParadiseTool()).getMediator()
						.getSecondaryCanvas().repaint();

				monitor.printMessage("End of Analysis");
			} catch (Exception e) {
				monitor.printException(e);
			}

			// Reached after success and after a caught exception alike, so the animation stops and
			// the behaviour finishes either way.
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

}
