/*
 * Handles replies to an RNA motif request. On PROPOSE, each returned molecule is added to the
 * working session and its first SecondaryStructure is copied against the session's molecules. A
 * structural alignment is then queued by posting a GuiEvent that holds a new
 * StructuralAlignmentRequestAnswerBehaviour for a pair: the alignment's reference molecule with
 * the reference structure, and the returned molecule with its own structure. INFORM replies print
 * progress, while PROPOSE and FAILURE stop the animation and mark the behaviour done.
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
import java.util.Arrays;

public class RNAMotifRequestAnswerBehaviour extends AnswerBehaviour {

	public RNAMotifRequestAnswerBehaviour(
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
				// If the content is not a list of molecules or a molecule lacks a
				// SecondaryStructure, the catch below only prints the exception and the loop
				// stops.
				ArrayList<Molecule> molecules = (ArrayList<Molecule>) message
						.getContentObject();
				for (Molecule m : molecules) {
					// add molecule
					S2S s2s = (S2S) ((ParadiseToolAgent) myAgent).getParadiseTool();
					s2s.getWorkingSession()
							.addAllMolecules(Arrays.asList(new Molecule[] { m }));
					// copy secondary structure
					SecondaryStructure ss = m
							.getSelectedFeatures(SecondaryStructure.class).get(
									0);
					// The copy returned here is not kept; the original ss is the one attached to m
					// further down.
					ss.getFactory().copySecondaryStructure(
							s2s.getWorkingSession().getMolecules(), ss,
							false);

					GuiEvent ev = new GuiEvent(this, 0);
					ArrayList<Molecule> al = new ArrayList<Molecule>();
					// get reference RNA
					Molecule referenceMolecule = s2s.getMediator()
							.getAlignmentCanvas().getMainAlignment()
							.getBiologicalReferenceSequence().getMolecule();
					// get the reference SS
					SecondaryStructure refSS = s2s.getMediator()
							.getAlignmentCanvas().getMainAlignment()
							.getStructure2D3D().getReferenceSecondaryStructure();

					// put the reference secondary structure on the first RNA
					referenceMolecule.removeAllSelectedFeatures();
					// Clearing the selected features first leaves the reference molecule with only
					// the reference structure, so each molecule sent to the alignment carries
					// exactly one structure.
					referenceMolecule.addSelectedFeature(refSS);
					al.add(referenceMolecule);

					// put the secondary structure on the molecule
					m.removeAllSelectedFeatures();
					m.addSelectedFeature(ss);
					al.add(m);
					// One event is posted per returned molecule, so three returned molecules queue
					// three separate alignment requests.
					ev.addParameter(new StructuralAlignmentRequestAnswerBehaviour(
							al, new Parameters()));

					((AbstractParadiseToolAgent) myAgent).postGuiEvent(ev);
				}
			} catch (Exception e) {
				monitor.printException(e);
			}

			// Runs after success and after an exception alike, ending the conversation either way.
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
