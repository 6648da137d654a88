package fr.lorlero.ibmc.s2s;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.analysis.Parameters;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.core.features.StructuralAlignment;
import fr.lorlero.ibmc.paradise.tools.ParadiseTool;
import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;
import fr.lorlero.ibmc.paradise.tools.component.ParadiseTask;
import fr.lorlero.ibmc.s2s.behaviours.SecondaryStructureDrawingRequestAnswerBehaviour;
import fr.lorlero.ibmc.s2s.rnalign.graphics.AlignmentCanvas;
import fr.lorlero.ibmc.s2s.rnalign.graphics.SequencesList;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.Rna2DViewer;

import jade.gui.GuiEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * The main window of S2S: the alignment (sequence names and canvas) on top, the 2D view below,
 * and on the left the navigator of the displayed secondary structure and the options of the
 * selected alignment view. Every part is handed to one Mediator, through which the parts reach
 * each other.
 */
public class S2S extends ParadiseTool {

	private Mediator mediator;
	private AlignmentCanvas alignmentCanvas;
	private SequencesList sequencesList;
	private Rna2DViewer rna2DViewer;
	private SecondaryStructureNavigator secondaryStructureNavigator;
	private JTabbedPane leftTabs, bottomTabs;
	private JScrollPane navigatorPane;
	private JCheckBox secondaryInteractionsBox, tertiaryInteractionsBox, linkedBox;
	private JSpinner sequencesDisplayedSpinner;
	private JPanel preferencesPanel;

	public S2S(ParadiseWorkingSession workingSession) {
		super(workingSession, "S2S");
		this.mediator = new Mediator(this);
		this.alignmentCanvas = new AlignmentCanvas(this.mediator);
		this.mediator.setAlignmentCanvas(this.alignmentCanvas);
		this.sequencesList = new SequencesList(this.mediator);
		this.mediator.setSequencesList(this.sequencesList);
		this.rna2DViewer = new Rna2DViewer(this.mediator);
		this.mediator.setRna2DViewer(this.rna2DViewer);
		// the navigator hands itself to the mediator
		this.secondaryStructureNavigator = new SecondaryStructureNavigator(this.mediator);
		// a click in the tree selects on the 2D view and on the alignment
		this.secondaryStructureNavigator.addSelectionListener(this.rna2DViewer.getSecondaryCanvas());
		this.secondaryStructureNavigator.addSelectionListener(this.alignmentCanvas);
		// a click on the 2D view reaches the navigator through the mediator, and the alignment here
		this.rna2DViewer.getSecondaryCanvas().addSelectionListener(this.alignmentCanvas);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		final JButton undoButton = new JButton("Undo");
		undoButton.setEnabled(false);
		undoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				S2S.this.mediator.getAlignmentCanvas().getMainAlignment().undo();
				S2S.this.mediator.setRedoUndoButtonsState();
				S2S.this.alignmentCanvas.repaint();
			}
		});
		this.mediator.setUndoButton(undoButton);
		toolBar.add(undoButton);
		final JButton redoButton = new JButton("Redo");
		redoButton.setEnabled(false);
		redoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				S2S.this.mediator.getAlignmentCanvas().getMainAlignment().redo();
				S2S.this.mediator.setRedoUndoButtonsState();
				S2S.this.alignmentCanvas.repaint();
			}
		});
		this.mediator.setRedoButton(redoButton);
		toolBar.add(redoButton);
		JButton optionsButton = new JButton("View options");
		optionsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				S2S.this.leftTabs.setSelectedComponent(S2S.this.preferencesPanel);
			}
		});
		this.mediator.setAlignmentViewOptionsButton(optionsButton);
		toolBar.add(optionsButton);

		this.preferencesPanel = createPreferencesPanel();
		this.navigatorPane = new JScrollPane(this.secondaryStructureNavigator);
		this.leftTabs = new JTabbedPane();
		this.leftTabs.addTab("Navigator", this.navigatorPane);
		this.leftTabs.addTab("View options", this.preferencesPanel);
		this.leftTabs.setPreferredSize(new Dimension(300, 600));

		JPanel alignmentPanel = new JPanel(new BorderLayout());
		JScrollPane alignmentPane = new JScrollPane(this.alignmentCanvas);
		alignmentPane.setRowHeaderView(this.sequencesList);
		alignmentPanel.add(alignmentPane, BorderLayout.CENTER);
		alignmentPanel.setPreferredSize(new Dimension(800, 250));
		this.bottomTabs = new JTabbedPane();
		this.bottomTabs.addTab("2D view", this.rna2DViewer);
		this.bottomTabs.setPreferredSize(new Dimension(800, 450));
		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, alignmentPanel, this.bottomTabs);
		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.leftTabs, right);

		setLayout(new BorderLayout());
		add(toolBar, BorderLayout.NORTH);
		add(main, BorderLayout.CENTER);
		add(getProgressMonitor(), BorderLayout.SOUTH);
		setJMenuBar(createMenuBar());
		pack();
	}

	/**
	 * Opens the splash screen, whose Connect button starts the agent and this window.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new SplashScreen();
			}
		});
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		JMenuItem open = new JMenuItem("Open...");
		open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new S2SAlignmentParser(getWorkingSession()).getFileFilter());
				if (chooser.showOpenDialog(S2S.this) == JFileChooser.APPROVE_OPTION) {
					openAlignment(chooser.getSelectedFile());
				}
			}
		});
		fileMenu.add(open);
		JMenuItem quit = new JMenuItem("Quit");
		quit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		fileMenu.add(quit);
		menuBar.add(fileMenu);
		return menuBar;
	}

	private JPanel createPreferencesPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		this.secondaryInteractionsBox = new JCheckBox("Secondary interactions");
		this.tertiaryInteractionsBox = new JCheckBox("Tertiary interactions");
		this.linkedBox = new JCheckBox("Linked to the next view");
		this.sequencesDisplayedSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		// the view reports what it draws; only the link to the next view is set from here
		this.secondaryInteractionsBox.setEnabled(false);
		this.tertiaryInteractionsBox.setEnabled(false);
		this.sequencesDisplayedSpinner.setEnabled(false);
		this.linkedBox.setSelected(this.mediator.isLinked());
		this.linkedBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				S2S.this.mediator.isLinked(S2S.this.linkedBox.isSelected());
			}
		});
		panel.add(this.secondaryInteractionsBox);
		panel.add(this.tertiaryInteractionsBox);
		panel.add(this.linkedBox);
		JPanel sequences = new JPanel();
		sequences.add(new JLabel("Sequences displayed"));
		sequences.add(this.sequencesDisplayedSpinner);
		panel.add(sequences);
		return panel;
	}

	/**
	 * Reads an .s2s file into the working session and shows its alignment, with the reference
	 * structure in the 2D view.
	 */
	public void openAlignment(final File file) {
		new ParadiseTask(this, getProgressMonitor()) {
			@Override
			protected Void doInBackground() throws InterruptedException {
				setMessage("Reading " + file.getName());
				try {
					S2SAlignmentParser parser = new S2SAlignmentParser(getWorkingSession());
					parser.parseFile(file, getProgressMonitor());
					StructuralAlignment alignment = parser.getStructuralAlignments().get(0);
					Molecule referenceMolecule = alignment.getReferenceMolecule();
					SecondaryStructure referenceStructure = alignment.getReferenceStructure();
					setMainAlignment(alignment, referenceMolecule, referenceStructure);
					loadRNASecondaryStructure(referenceStructure);
					finished();
				} catch (Exception e) {
					getProgressMonitor().printException(e);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Shows the structure in the 2D view and the navigator. A structure with no drawing yet is
	 * sent to a "2D drawing" agent, whose answer comes back here with its display.
	 */
	public void loadRNASecondaryStructure(final SecondaryStructure secondaryStructure) {
		final SecondaryStructureDisplay display = secondaryStructure.getDisplay();
		if (display != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					mediator.setModel(secondaryStructure, display);
				}
			});
		} else {
			ArrayList<Molecule> molecules = new ArrayList<Molecule>(secondaryStructure.getMolecules());
			for (Molecule m : molecules) {
				m.removeAllSelectedFeatures();
				m.addSelectedFeature(secondaryStructure);
			}
			getProgressMonitor().startAnimation();
			GuiEvent event = new GuiEvent(this, 3);
			event.addParameter(new SecondaryStructureDrawingRequestAnswerBehaviour(molecules, new Parameters()));
			getAgent().postGuiEvent(event);
		}
	}

	/**
	 * Shows the alignment in the alignment canvas, with the reference structure row.
	 */
	public void setMainAlignment(StructuralAlignment alignment, Molecule referenceMolecule,
			SecondaryStructure referenceStructure) {
		mediator.setMainAlignment(alignment, referenceMolecule, referenceStructure);
	}

	public Mediator getMediator() {
		return mediator;
	}

	public AlignmentCanvas getAlignmentCanvas() {
		return alignmentCanvas;
	}

	/**
	 * Shows the options of the selected alignment view.
	 */
	public void setPreferencesPanel(boolean areSecondaryInteractionsDisplayed,
			boolean areTertiaryInteractionsDisplayed, boolean isLinkedToNextView,
			int sequencesDisplayed) {
		this.secondaryInteractionsBox.setSelected(areSecondaryInteractionsDisplayed);
		this.tertiaryInteractionsBox.setSelected(areTertiaryInteractionsDisplayed);
		this.linkedBox.setSelected(isLinkedToNextView);
		this.sequencesDisplayedSpinner.setValue(sequencesDisplayed);
	}

	/**
	 * Brings the navigator forward; its tree has just been rebuilt.
	 */
	public void activeSecondaryStructureNavigator() {
		this.leftTabs.setSelectedComponent(this.navigatorPane);
		this.secondaryStructureNavigator.revalidate();
		this.secondaryStructureNavigator.repaint();
	}

	public void activeRna2DViewer() {
		this.bottomTabs.setSelectedComponent(this.rna2DViewer);
		this.rna2DViewer.revalidate();
		this.rna2DViewer.repaint();
	}
}
