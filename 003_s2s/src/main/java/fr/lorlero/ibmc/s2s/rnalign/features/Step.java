/*
 * Contract for alignment edits that can be reverted and replayed.
 */
package fr.lorlero.ibmc.s2s.rnalign.features;

import fr.lorlero.ibmc.s2s.rnalign.graphics.GraphicContext;

public interface Step {

	public void undo(Alignment alignment, GraphicContext gc);
	public void redo(Alignment alignment, GraphicContext gc);
	
}
