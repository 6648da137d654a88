package fr.lorlero.ibmc.paradise.tools;

/**
 * An agent that works for a paradise tool window.
 */
public interface ParadiseToolAgent {

	/**
	 * The tool window this agent works for.
	 */
	ParadiseTool getParadiseTool();
}
