package fr.lorlero.ibmc.paradise.tools;

import fr.lorlero.ibmc.paradise.tools.component.ProgressMonitor;

import jade.core.Agent;
import jade.core.behaviours.OneShotBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAException;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.gui.GuiAgent;
import jade.lang.acl.ACLMessage;
import jade.wrapper.StaleProxyException;

import java.io.IOException;
import java.util.UUID;

import javax.swing.SwingUtilities;

/**
 * The agent of a paradise tool. Creating it puts it on the working session's container and starts
 * it; its setup shows the tool window. The tool posts GUI events to it, and it answers them with a
 * {@link ListAgentsBehaviour} that asks the platform's service agents.
 */
public abstract class AbstractParadiseToolAgent extends GuiAgent implements ParadiseToolAgent {

	protected ParadiseTool paradiseTool;

	public AbstractParadiseToolAgent(ParadiseTool paradiseTool) throws StaleProxyException {
		this.paradiseTool = paradiseTool;
		// Set before the agent starts, so getAgent is not null by the time setup shows the window.
		paradiseTool.setAgent(this);
		// The name is the class name plus the first 8 characters of a random UUID, for example
		// "S2SAgent-1a2b3c4d", so several tools of one class can share a container without a name
		// clash.
		paradiseTool.getWorkingSession().getContainer().acceptNewAgent(
				getClass().getSimpleName() + "-" + UUID.randomUUID().toString().substring(0, 8), this)
				.start();
	}

	/**
	 * Shows the tool window on the event dispatch thread.
	 */
	@Override
	protected void setup() {
		// setup runs on the agent's thread; Swing components are only touched on the event
		// dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				paradiseTool.setVisible(true);
			}
		});
	}

	public ParadiseTool getParadiseTool() {
		return paradiseTool;
	}

	/**
	 * Finds the agents that offer a service in the platform's DF, sends them a request for the
	 * molecules and parameters of an answer behaviour, and starts that behaviour to wait for their
	 * answers. The request is a REQUEST whose conversation id is the answer behaviour's and whose
	 * ontology is the service type. Its content object is
	 * <code>Object[] { ArrayList&lt;Molecule&gt; molecules, Parameters parameters, String conversationId }</code>.
	 */
	public static class ListAgentsBehaviour extends OneShotBehaviour {

		private String targetedAgentName;
		private String serviceType;
		private AnswerBehaviour answerBehaviour;
		private ProgressMonitor monitor;

		public ListAgentsBehaviour(Agent a, String serviceType, AnswerBehaviour answerBehaviour,
				ProgressMonitor monitor) {
			// A null name asks every agent that offers the service.
			this(a, null, serviceType, answerBehaviour, monitor);
		}

		/**
		 * Only the agent with that name (local or full) is asked, if it offers the service.
		 */
		public ListAgentsBehaviour(Agent a, String targetedAgentName, String serviceType,
				AnswerBehaviour answerBehaviour, ProgressMonitor monitor) {
			super(a);
			this.targetedAgentName = targetedAgentName;
			this.serviceType = serviceType;
			this.answerBehaviour = answerBehaviour;
			this.monitor = monitor;
		}

		@Override
		public void action() {
			DFAgentDescription template = new DFAgentDescription();
			ServiceDescription service = new ServiceDescription();
			service.setType(serviceType);
			template.addServices(service);

			ACLMessage request = new ACLMessage(ACLMessage.REQUEST);
			try {
				// The template holds only the service type, so every agent registered with that
				// type is returned.
				for (DFAgentDescription agent : DFService.search(myAgent, template))
					if (targetedAgentName == null
							|| targetedAgentName.equals(agent.getName().getLocalName())
							|| targetedAgentName.equals(agent.getName().getName()))
						request.addReceiver(agent.getName());
				// With no receiver, nothing is sent and the answer behaviour is never added, so
				// the animation is stopped here.
				if (!request.getAllReceiver().hasNext()) {
					monitor.printMessage("No agent offers the service \"" + serviceType + "\""
							+ (targetedAgentName != null ? " under the name " + targetedAgentName : ""));
					monitor.stopAnimation();
					return;
				}

				// A fresh id for each request lets the answer behaviour tell its replies from
				// those of earlier requests.
				String conversationId = myAgent.getLocalName() + "-" + UUID.randomUUID();
				// The id and the monitor are given to the answer behaviour before it is added,
				// since it reads them once it runs.
				answerBehaviour.conversationId = conversationId;
				answerBehaviour.monitor = monitor;
				request.setConversationId(conversationId);
				request.setOntology(serviceType);
				// setContentObject serializes the array; a molecule or parameter that can't be
				// serialized raises the IOException reported below.
				request.setContentObject(new Object[] { answerBehaviour.selectedMolecules,
						answerBehaviour.selectedParameters, conversationId });
				myAgent.send(request);
				monitor.printMessage("Request sent for the service \"" + serviceType + "\"");
				// Added only once the request is sent, so it never waits on a conversation that
				// was not started.
				myAgent.addBehaviour(answerBehaviour);
			} catch (FIPAException | IOException e) {
				monitor.printException(e);
				monitor.stopAnimation();
			}
		}
	}
}
