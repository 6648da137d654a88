package fr.lorlero.ibmc.s2s.tertiaryviewers;

import fr.lorlero.ibmc.paradise.core.features.TertiaryStructure;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.SelectionListener;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Interface for tertiary structure viewers (such as PyMol or VMD).
 * A TertiaryViewerDriver is driven ind synchronized by a {@link Mediator}, that means it is requested to display things
 * by the {@link Mediator} and can send asynchronous feedback on user selection to the {@link Mediator}.
 * When a {@link Mediator} sets the tertiary structure to be displayed, it will call {@link #loadTertiaryStructure(java.io.File)}
 * to instruct the {@link TertiaryViewerDriver} to load the given structure. When the user selects some {@link Residue}
 * on the structure, the feature selection also propagates accross all featureViewers attached to the
 * {@link TertiaryViewerDriver}. In return, when the user selects {@link Residue}s on any
 * feature viewer, such selection can be displayed in the structure viewers by using the <tt>showSelection</tt> method family.
 *
 */
public interface TertiaryViewerDriver extends Driver, SelectionListener {

	/**
	 * Displays only the current selection (other residues are hidden). Can be used to zoom on the currently selected region.
	 * @param residues the {@link Residue}s selected by the user in CytoView and the SequenceViewer
	 */
	public void showSelection(Collection<Residue> residues);

	/**
	 * Hides the current selection (other residues are displayed).
	 * @param residues the {@link Residue}s selected by the user in CytoView and the SequenceViewer
	 */
	public void hideSelection(Collection<Residue> residues);

	/**
	 * Displays only the current selection (other residues are hidden), and centers the view on the selected {@link Residue}.
	 * @param residues the {@link Residue}s selected by the user in CytoView and the SequenceViewer
	 */
	public void zoomSelection(Collection<Residue> residues);

	/**
	 * Centers the view on the current selection.
	 * @param residues the {@link Residue}s selected by the user in CytoView and the SequenceViewer
	 */
	public void centerSelection(Collection<Residue> residues);

	/**
	 * Removes all previously displayed tertiary structures.
	 */
	public void clearDisplay();

	/**
	 * Displays the 3D structure stored in the given file.
	 * @param f the file describing the 3D structure of a molecule
	 */
	public void loadTertiaryStructure(File f);

	/**
	 * Select the given residues in the viewer
	 * @param residues the residues to be selected
	 */
    public void select(Collection<Residue> residues);

	/**
	 * All TertiaryStructures that are currently displayed in the {@link TertiaryViewerDriver}
	 * @return a list of TertiaryStructures currently displayed
	 */
	public List<TertiaryStructure> getTertiaryStructuresDisplayed();

	/**
	 * Notifies the {@link TertiaryViewerDriver} that the given TertiaryStructure has just been added to the
	 * displayed TertiaryStructures.
	 * @param tertiaryStructure the newly displayed TertiaryStructure
	 */
	public void addTertiaryStructureDisplayed(TertiaryStructure tertiaryStructure);

    /**
     * Add a new {@link fr.lorlero.ibmc.s2s.SelectionListener} to the current {@link TertiaryViewerDriver}.
     * @param selectionListener the new listener
     */
    public void addSelectionListener(SelectionListener selectionListener);

	/**
	 * List of possible actions for a tertiary structure viewer : to select, center, zoom, show or hide some residues
	 */
	static int SELECT = 0, CENTER = 1,  ZOOM = 2, SHOW = 3, HIDE = 4;

	/**
	 * Sets the current action of this viewer
	 * @param state the current action
	 */
    public void setCurrentState(int state);

}
