/*
 * Keeps references to the main window's parts (alignment canvas, 2D viewer, structure navigator,
 * sequences list, undo and redo buttons) and passes calls between them, so those parts reach each
 * other only through it. Each part comes in through a setter, and it must be set before any method
 * that uses it, or that method fails with a NullPointerException. The mediator also holds shared
 * view state: the user selections, the linked flag, a selection mode and one pending link given as
 * a molecule and a position. It builds the main alignment view in a background task.
 */
package fr.lorlero.ibmc.s2s;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.core.features.StructuralAlignment;
import fr.lorlero.ibmc.paradise.tools.component.ParadiseTask;
import fr.lorlero.ibmc.s2s.rnalign.features.Alignment;
import fr.lorlero.ibmc.s2s.rnalign.graphics.AlignmentCanvas;
import fr.lorlero.ibmc.s2s.rnalign.graphics.AlignmentView;
import fr.lorlero.ibmc.s2s.rnalign.graphics.SequencesList;
import fr.lorlero.ibmc.s2s.ssviewer.features.Model2D;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.Rna2DViewer;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.SecondaryCanvas;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

public class Mediator {

	/**
	 * Starts at 25 and is only stored and returned here.
	 */
	private int horizontalStep = 25;
	private Rna2DViewer rna2dViewer;
	private AlignmentCanvas canvas;
	private S2S s2s;
	private SequencesList sequencesList;
	private JButton redoButton, undoButton;
	private SecondaryStructureNavigator secondaryStructureNavigator;
	private JButton alignmentViewOptionsButton;
	/**
	 * Starts true.
	 */
	private boolean linked = true;
	/**
	 * Grows through addUserSelection and is emptied by clearSession.
	 */
	private List<UserSelection> userSelections;
	/**
	 * Starts at 0 and is only stored and returned here.
	 */
	private byte selectionMode = 0;

	public Mediator(S2S s2s) {
		this.s2s = s2s;
		this.userSelections = new ArrayList<UserSelection>();
	}

	/**
	 * Keeps the selection here and also hands it to the navigator, so the navigator must already
	 * be set.
	 */
	public void addUserSelection(UserSelection userSelection) {
		userSelections.add(userSelection);
		secondaryStructureNavigator.addUserSelection(userSelection);
	}

	public void setPreferencesPanel(
			boolean areSecondaryInteractionsDisplayed,
			boolean areTertiaryInteractionsDisplayed,
			boolean isLinkedToNextView,
			int sequencesDisplayed) {
		s2s.setPreferencesPanel(areSecondaryInteractionsDisplayed, areTertiaryInteractionsDisplayed, isLinkedToNextView, sequencesDisplayed);
	}

	public SecondaryStructureNavigator getSecondaryStructureNavigator() {
		return secondaryStructureNavigator;
	}

	public SecondaryCanvas getSecondaryCanvas() {
		return rna2dViewer.getSecondaryCanvas();
	}

	public void insertNodeIntoExplorer(Object parentNode, Object newNode) {
		secondaryStructureNavigator.insertNode(parentNode, newNode);
	}

	public void removeNodeFromExplorer(Object parentNode, Object childNode) {
		secondaryStructureNavigator.removeNode(parentNode, childNode);
	}

	public void updateNodeInExplorer(Object parentNode, Object childNode) {
		secondaryStructureNavigator.updateNode(parentNode, childNode);
	}

	public void selectNodeInSecondaryStructureExplorer(Object node) {
		secondaryStructureNavigator.selectNode(node);
	}

	/**
	 * Clears the alignment canvas, the selections, the sequences list and the 2D viewer, then
	 * refreshes the navigator last so it shows the emptied state. All four components must be set.
	 * System.gc only asks the JVM to reclaim the released display data.
	 */
	public void clearSession() {
		this.canvas.clearDisplay();
		this.userSelections.clear();
		this.sequencesList.clearList();
		this.rna2dViewer.clearDisplay();
		this.secondaryStructureNavigator.updateNavigator();
		System.gc();
	}

	public void setSecondaryStructureNavigator(
			SecondaryStructureNavigator secondaryStructureNavigator) {
		this.secondaryStructureNavigator = secondaryStructureNavigator;
	}

	public Rna2DViewer getRna2dViewer() {
		return rna2dViewer;
	}

	public void setRna2dViewer(Rna2DViewer rna2dViewer) {
		this.rna2dViewer = rna2dViewer;
	}

	public void setAlignmentViewOptionsButton(
			JButton alignmentViewOptionsButton) {
		this.alignmentViewOptionsButton = alignmentViewOptionsButton;
	}

	public JButton getAlignmentViewOptionsButton() {
		return alignmentViewOptionsButton;
	}

	public void setRedoButton(JButton redoButton) {
		this.redoButton = redoButton;
	}

	public void setUndoButton(JButton undoButton) {
		this.undoButton = undoButton;
	}

	/**
	 * Copies the main alignment's undo and redo availability onto the two buttons, so the canvas
	 * must already hold a main alignment and both buttons must be set.
	 */
	public void setRedoUndoButtonsState() {
		if (this.canvas.getMainAlignment().hasMoreRedo())
			this.redoButton.setEnabled(true);
		else
			this.redoButton.setEnabled(false);
		if (this.canvas.getMainAlignment().hasMoreUndo())
			this.undoButton.setEnabled(true);
		else
			this.undoButton.setEnabled(false);
	}

	/**
	 * The work runs in the task's doInBackground, started by execute(). It builds an Alignment
	 * from the structural alignment and the reference molecule and structure, then installs it on
	 * the canvas while the progress animation runs. If the Alignment constructor throws, the
	 * remaining steps are skipped.
	 */
	void setMainAlignment(final StructuralAlignment alignment,
			final Molecule referenceMolecule,
			final SecondaryStructure referenceStructure) {
		new ParadiseTask(s2s, s2s.getProgressMonitor()) {
			@Override
			protected Void doInBackground() throws InterruptedException {
				setMessage("Construction of the alignment view");
				s2s.getProgressMonitor().startAnimation();
				Alignment a = new Alignment(s2s, alignment, referenceMolecule,
						referenceStructure);
				canvas.setMainAlignment(a);
				s2s.getProgressMonitor().stopAnimation();
				finished();
				return null;
			}

		}.execute();
	}

	public void setSequencesList(SequencesList sequencesList) {
		this.sequencesList = sequencesList;
	}

	public SequencesList getSequencesList() {
		return sequencesList;
	}

	public void setAlignmentCanvas(AlignmentCanvas canvas) {
		this.canvas = canvas;
	}

	public AlignmentCanvas getAlignmentCanvas() {
		return canvas;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	public boolean isLinked() {
		return linked;
	}

	public AlignmentView getSelectedAlignmentView() {
		return getAlignmentCanvas().getSelectedView();
	}

	/**
	 * The index selects a biological sequence of the canvas's main alignment, so a main alignment
	 * must be loaded.
	 */
	public Molecule getMoleculeAt(int index) {
		return getAlignmentCanvas().getMainAlignment()
				.getBiologicalSequenceAt(index).getMolecule();
	}

	public S2S getS2s() {
		return s2s;
	}

	public void setHorizontalStep(int step) {
		this.horizontalStep = step;

	}

	public int getHorizontalStep() {
		return horizontalStep;
	}

	/**
	 * Writes the same field as setRna2dViewer, so either setter can be used.
	 */
	public void setRna2DViewer(Rna2DViewer rna2DViewer) {
		this.rna2dViewer = rna2DViewer;
	}

	public Model2D getCurrentModel2D() {
		return getSecondaryCanvas().getModel2D();
	}

	/**
	 * Loads the structure and its display into the current secondary canvas, refreshes the
	 * navigator, then activates the navigator and the 2D viewer in the main window. The return
	 * value is always null, so callers get the canvas through getSecondaryCanvas.
	 */
	public SecondaryCanvas setModel(SecondaryStructure ss,
			SecondaryStructureDisplay ssd) {
		getSecondaryCanvas().setModel2D(ss, ssd);
		secondaryStructureNavigator.updateNavigator();
		s2s.activeSecondaryStructureNavigator();
		s2s.activeRna2DViewer();
		return null;
	}

	public byte getSelectionMode() {
		return selectionMode;
	}

	public void setSelectionMode(byte selectionMode) {
		this.selectionMode = selectionMode;
	}

	/**
	 * A null molecule with position -1 means no link is pending.
	 */
	private Molecule linkMolecule = null;
	private int linkPosition = -1;

	void setToBeLinked(Molecule molecule, int indexPosition) {
		linkMolecule = molecule;
		linkPosition = indexPosition;
	}

	void clearToBeLinked() {
		linkMolecule = null;
		linkPosition = -1;
	}

	/**
	 * Compares the molecule by identity, so only the same Molecule instance given to setToBeLinked
	 * matches, and only at that exact position.
	 */
	public boolean isToBeLinked(Molecule molecule, int indexPosition) {
		return linkMolecule == molecule && linkPosition == indexPosition;
	}
}
