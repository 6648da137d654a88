/*
 * Runs an S2S tool for a working session as an agent and turns its GUI events into searches for
 * other agents that offer a named kind of service. Each event can carry, in order, the behaviour
 * that will get the answer and the name of one target agent. The event type picks the service
 * description, and the matching ListAgentsBehaviour is added to this agent.
 */
package fr.lorlero.ibmc.s2s;

import fr.lorlero.ibmc.paradise.tools.AbstractParadiseToolAgent;
import fr.lorlero.ibmc.paradise.tools.AnswerBehaviour;
import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;

import jade.gui.GuiEvent;
import jade.wrapper.StaleProxyException;

import java.util.Iterator;

public class S2SAgent extends AbstractParadiseToolAgent {

	public S2SAgent( ParadiseWorkingSession workingSession) throws StaleProxyException {
		super(new S2S(workingSession));
	}

	@Override	
	public void onGuiEvent(GuiEvent event) {
		// Parameters are read by position: the first must be an AnswerBehaviour and the second a
		// String name. A missing one stays null, and a value of another type fails the cast.
		Iterator<?> iterator=event.getAllParameter();
		AnswerBehaviour behaviour = null;
		String targetedAgentName = null;
		if(iterator.hasNext())
			behaviour = (AnswerBehaviour)iterator.next();
		if(iterator.hasNext())
			targetedAgentName = (String)iterator.next();
		
		AbstractParadiseToolAgent.ListAgentsBehaviour listAgent=null;
		// If a target name is present, the search is limited to that agent; otherwise any agent
		// offering the service is sought. For example, type 8 with no name searches for
		// "non-coding RNAs candidates searching". Types 3 and 4 both ask for "2D drawing", and any
		// type not listed leaves listAgent null.
		switch(event.getType()) {
			case 0 :
				if(targetedAgentName!=null)
					listAgent=new ListAgentsBehaviour(this, targetedAgentName,"structural alignment", behaviour, this.paradiseTool.getProgressMonitor());
				else
					listAgent=new ListAgentsBehaviour(this, "structural alignment", behaviour, this.paradiseTool.getProgressMonitor());
				break;
			case 1 :		
				if(targetedAgentName!=null)
					listAgent=new ListAgentsBehaviour(this, targetedAgentName,"2D prediction", behaviour, this.paradiseTool.getProgressMonitor());
				else
					listAgent=new ListAgentsBehaviour(this, "2D prediction", behaviour, this.paradiseTool.getProgressMonitor());
				break;
			case 2 :	
				if(targetedAgentName!=null)
					listAgent=new ListAgentsBehaviour(this, targetedAgentName,"3D annotation", behaviour, this.paradiseTool.getProgressMonitor());
				else
					listAgent=new ListAgentsBehaviour(this, "3D annotation", behaviour, this.paradiseTool.getProgressMonitor());		
				break;
			case 3:
				if(targetedAgentName!=null)
					listAgent=new ListAgentsBehaviour(this, targetedAgentName,"2D drawing", behaviour, this.paradiseTool.getProgressMonitor());
				else
					listAgent=new ListAgentsBehaviour(this, "2D drawing", behaviour, this.paradiseTool.getProgressMonitor());		
				break;
			case 4:
				if(targetedAgentName!=null)
					listAgent=new ListAgentsBehaviour(this, targetedAgentName,"2D drawing", behaviour, this.paradiseTool.getProgressMonitor());
				else
					listAgent=new ListAgentsBehaviour(this, "2D drawing", behaviour, this.paradiseTool.getProgressMonitor());		
				break;
			case 8:
				if(targetedAgentName!=null)
					listAgent=new ListAgentsBehaviour(this, targetedAgentName,"non-coding RNAs candidates searching", behaviour, this.paradiseTool.getProgressMonitor());
				else
					listAgent=new ListAgentsBehaviour(this,  "non-coding RNAs candidates searching", behaviour, this.paradiseTool.getProgressMonitor());		
				break;
		}
		
		// Only an event type matched by a case adds a behaviour.
		if(listAgent!=null)
			this.addBehaviour(listAgent);
	}

}
