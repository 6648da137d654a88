package fr.lorlero.ibmc.paradise.tools;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.analysis.Parameters;
import fr.lorlero.ibmc.paradise.tools.component.ProgressMonitor;

import jade.core.behaviours.Behaviour;

import java.util.ArrayList;

/**
 * Waits for the answers of the service agents to one request. The molecules and parameters are
 * sent with the request; the conversation id and the monitor are given by the
 * {@link AbstractParadiseToolAgent.ListAgentsBehaviour} that sends it. A subclass reads the
 * messages of its conversation and sets done when the answer is in.
 */
public abstract class AnswerBehaviour extends Behaviour {

	protected ArrayList<Molecule> selectedMolecules;
	protected Parameters selectedParameters;
	protected ProgressMonitor monitor;
	/**
	 * False until the subclass has its answer; JADE keeps calling action while it is false.
	 */
	protected boolean done;
	/**
	 * Null in the constructor; ListAgentsBehaviour sets it and the monitor just before adding the
	 * behaviour.
	 */
	protected String conversationId;

	public AnswerBehaviour(ArrayList<Molecule> selectedMolecules, Parameters selectedParameters) {
		this.selectedMolecules = selectedMolecules;
		this.selectedParameters = selectedParameters;
	}

	@Override
	public boolean done() {
		return done;
	}
}
