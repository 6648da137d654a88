package fr.lorlero.ibmc.s2s.rnalign.graphics;

import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.rnalign.features.Alignment;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The names of the aligned molecules, one per row of the canvas. Selecting a name selects its row
 * on the canvas.
 */
public class SequencesList extends JList<String> {

	private Mediator mediator;
	private DefaultListModel<String> names;

	public SequencesList(Mediator mediator) {
		super(new DefaultListModel<String>());
		this.mediator = mediator;
		// The model is the DefaultListModel given to super, so the cast holds.
		this.names = (DefaultListModel<String>)getModel();
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events of a drag and the -1 index of a cleared selection,
				// so the canvas only receives a real row.
				if (!e.getValueIsAdjusting() && getSelectedIndex() >= 0)
					SequencesList.this.mediator.getAlignmentCanvas().selectSequence(getSelectedIndex());
			}

		});
	}

	/**
	 * Lists the names of the alignment's molecules, in row order.
	 */
	void setSequences(Alignment alignment) {
		// Cleared first so rows of a previous alignment never remain. List index i is then row i
		// of the canvas.
		names.clear();
		for (int i = 0; i < alignment.getBiologicalSequenceCount(); i++)
			names.addElement(alignment.getBiologicalSequenceAt(i).getMolecule().getName());
	}

	public void clearList() {
		names.clear();
	}

}
