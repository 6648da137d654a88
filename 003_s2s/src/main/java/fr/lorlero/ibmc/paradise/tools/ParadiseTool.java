package fr.lorlero.ibmc.paradise.tools;

import fr.lorlero.ibmc.paradise.tools.component.ProgressMonitor;

import javax.swing.JFrame;

/**
 * The window of a paradise tool. It works on a working session, reports through its progress
 * monitor and asks the platform's services through its agent.
 */
public abstract class ParadiseTool extends JFrame {

	private ParadiseWorkingSession workingSession;
	private ProgressMonitor progressMonitor;
	private AbstractParadiseToolAgent agent;

	/**
	 * The progress monitor is created here; the subclass places it in its layout.
	 */
	protected ParadiseTool(ParadiseWorkingSession workingSession, String title) {
		super(title);
		this.workingSession = workingSession;
		// Created here so it exists before the subclass constructor places it in its layout.
		this.progressMonitor = new ProgressMonitor();
		// Closing the window ends the whole JVM, with the agent container and the agents on it.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

	public ProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

	public ParadiseWorkingSession getWorkingSession() {
		return workingSession;
	}

	/**
	 * Set by the agent when it is created for this tool.
	 */
	public void setAgent(AbstractParadiseToolAgent agent) {
		// Null until the agent is built; the agent's constructor calls this.
		this.agent = agent;
	}

	/**
	 * The agent to post GUI events to.
	 */
	public AbstractParadiseToolAgent getAgent() {
		return agent;
	}
}
