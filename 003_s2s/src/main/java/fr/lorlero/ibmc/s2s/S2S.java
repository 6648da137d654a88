package fr.lorlero.ibmc.s2s;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.analysis.Parameters;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.core.features.StructuralAlignment;
import fr.lorlero.ibmc.paradise.core.features.TertiaryStructure;
import fr.lorlero.ibmc.paradise.tools.ParadiseTool;
import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;
import fr.lorlero.ibmc.paradise.tools.component.ParadiseTask;
import fr.lorlero.ibmc.paradise.tools.AnswerBehaviour;
import fr.lorlero.ibmc.s2s.behaviours.HelixReorganizationRequestAnswerBehaviour;
import fr.lorlero.ibmc.s2s.behaviours.RNAMotifRequestAnswerBehaviour;
import fr.lorlero.ibmc.s2s.behaviours.SecondaryStructureDrawingRequestAnswerBehaviour;
import fr.lorlero.ibmc.s2s.behaviours.SecondaryStructurePredictionBeforeStructuralAlignmentAnswerBehaviour;
import fr.lorlero.ibmc.s2s.behaviours.SecondaryStructurePredictionRequestAnswerBehaviour;
import fr.lorlero.ibmc.s2s.behaviours.StructuralAlignmentRequestAnswerBehaviour;
import fr.lorlero.ibmc.s2s.rnalign.features.Alignment;
import fr.lorlero.ibmc.s2s.rnalign.graphics.AlignmentCanvas;
import fr.lorlero.ibmc.s2s.rnalign.graphics.SequencesList;
import fr.lorlero.ibmc.s2s.ssviewer.graphics.Rna2DViewer;
import fr.lorlero.ibmc.s2s.tertiaryviewers.PyMOLDriver;
import fr.lorlero.ibmc.s2s.tertiaryviewers.TertiaryViewerDriver;
import fr.lorlero.ibmc.s2s.tertiaryviewers.VMDDriver;

import jade.gui.GuiEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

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
	/**
	 * The 3D viewers started from the 3D menu, and the action they apply to the selections
	 */
	private List<TertiaryViewerDriver> tertiaryViewers = new ArrayList<TertiaryViewerDriver>();
	private int tertiaryViewerState = TertiaryViewerDriver.SELECT;

	public S2S(ParadiseWorkingSession workingSession) {
		super(workingSession, "S2S");
		// The mediator comes first: each part takes it in its constructor and is then handed back
		// to it.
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
		// Disabled until the mediator sets the buttons' state after a change.
		undoButton.setEnabled(false);
		undoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The mediator then updates both buttons, and the canvas is repainted to show the
				// restored state.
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
				// Reads the fields when clicked, after the constructor has set them.
				S2S.this.leftTabs.setSelectedComponent(S2S.this.preferencesPanel);
			}
		});
		this.mediator.setAlignmentViewOptionsButton(optionsButton);
		toolBar.add(optionsButton);

		// Also creates the check boxes and the spinner that setPreferencesPanel fills.
		this.preferencesPanel = createPreferencesPanel();
		this.navigatorPane = new JScrollPane(this.secondaryStructureNavigator);
		this.leftTabs = new JTabbedPane();
		this.leftTabs.addTab("Navigator", this.navigatorPane);
		this.leftTabs.addTab("View options", this.preferencesPanel);
		this.leftTabs.setPreferredSize(new Dimension(300, 600));

		JPanel alignmentPanel = new JPanel(new BorderLayout());
		JScrollPane alignmentPane = new JScrollPane(this.alignmentCanvas);
		// The row header scrolls vertically with the canvas, so each name stays in line with its
		// row.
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
		// pack sizes the window from the preferred sizes above: 300 wide on the left, 800 wide on
		// the right, 250 plus 450 high.
		pack();
	}

	/**
	 * Opens the splash screen, whose Connect button starts the agent and this window.
	 */
	public static void main(String[] args) {
		// The splash screen is built on the event dispatch thread.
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
				// A parser is built here only for its file filter.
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
				// Ends the JVM, the agent container with it.
				System.exit(0);
			}
		});
		fileMenu.add(quit);
		menuBar.add(fileMenu);
		menuBar.add(createAnalysesMenu());
		menuBar.add(createTertiaryMenu());
		return menuBar;
	}

	/**
	 * The analyses asked to the platform's agents; each item is enabled, when the menu opens, only
	 * if its input is there: the alignment, the structure of the 2D view, the selected sequence.
	 */
	private JMenu createAnalysesMenu() {
		final JMenu menu = new JMenu("Analyses");
		final JMenuItem prediction = new JMenuItem("2D prediction");
		prediction.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// menuSelected enables this item only when a row is selected.
				predictSecondaryStructure(getSelectedSequence());
			}
		});
		final JMenuItem predictionAlignment = new JMenuItem("2D prediction and structural alignment...");
		predictionAlignment.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JTextField name = new JTextField("sequence"), sequence = new JTextField(40), agent = new JTextField();
				Object[] fields = { "Name", name, "Sequence", sequence, "Alignment agent (blank: any)", agent };
				if (JOptionPane.showConfirmDialog(S2S.this, fields, "New sequence",
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
					predictThenAlign(addSequence(name.getText().trim(), sequence.getText().trim()),
							agent.getText().trim().isEmpty() ? null : agent.getText().trim());
			}
		});
		final JMenuItem drawing = new JMenuItem("2D drawing");
		drawing.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Enabled only when the 2D view shows a model, so getCurrentModel2D is not null
				// here.
				drawSecondaryStructure(mediator.getCurrentModel2D().getSecondaryStructure());
			}
		});
		final JMenuItem reorganization = new JMenuItem("Helix reorganization");
		reorganization.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				reorganizeHelices(mediator.getCurrentModel2D().getSecondaryStructure());
			}
		});
		final JMenuItem search = new JMenuItem("Non-coding RNA candidates search");
		search.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchNonCodingRNACandidates(getSelectedSequence());
			}
		});
		final JMenuItem alignment = new JMenuItem("Structural alignment");
		alignment.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				alignStructurally(getSelectedSequence());
			}
		});
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				Alignment main = alignmentCanvas.getMainAlignment();
				Molecule selected = getSelectedSequence();
				// True only when an alignment is shown and the selected row is not its reference
				// sequence.
				boolean other = main != null && selected != null
						&& !selected.equals(main.getBiologicalReferenceSequence().getMolecule());
				boolean shown = mediator.getCurrentModel2D() != null;
				prediction.setEnabled(selected != null);
				// Needs only an alignment: the sequence is typed into the dialog.
				predictionAlignment.setEnabled(main != null);
				drawing.setEnabled(shown);
				reorganization.setEnabled(shown);
				search.setEnabled(other);
				alignment.setEnabled(other);
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		for (JMenuItem item : new JMenuItem[] { prediction, predictionAlignment, drawing, reorganization,
				search, alignment })
			menu.add(item);
		return menu;
	}

	/**
	 * Starts PyMOL or VMD (commands from {@link S2SConfig}), loads 3D structure files into the
	 * started viewers, sets the action they apply to the selections made in the navigator and the
	 * 2D view, and clears their display.
	 */
	private JMenu createTertiaryMenu() {
		JMenu menu = new JMenu("3D");
		JMenuItem pymol = new JMenuItem("Start PyMOL");
		// A ViewerAction reports an UncheckedIOException in the monitor; other exceptions pass
		// through.
		pymol.addActionListener(new ViewerAction() {
			@Override
			void run() {
				addTertiaryViewer(new PyMOLDriver(mediator));
			}
		});
		menu.add(pymol);
		JMenuItem vmd = new JMenuItem("Start VMD");
		vmd.addActionListener(new ViewerAction() {
			@Override
			void run() {
				addTertiaryViewer(new VMDDriver(mediator));
			}
		});
		menu.add(vmd);
		JMenuItem load = new JMenuItem("Load structure...");
		load.addActionListener(new ViewerAction() {
			@Override
			void run() {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(S2S.this) == JFileChooser.APPROVE_OPTION)
					loadTertiaryStructure(chooser.getSelectedFile());
			}
		});
		menu.add(load);
		menu.addSeparator();
		ButtonGroup states = new ButtonGroup();
		// Names and values are paired by index; both arrays keep the same length and order.
		String[] names = { "Select", "Center", "Zoom", "Show", "Hide" };
		final int[] values = { TertiaryViewerDriver.SELECT, TertiaryViewerDriver.CENTER,
				TertiaryViewerDriver.ZOOM, TertiaryViewerDriver.SHOW, TertiaryViewerDriver.HIDE };
		for (int i = 0; i < names.length; i++) {
			final int state = values[i];
			// The item of the current state starts selected; the ButtonGroup keeps exactly one
			// selected.
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(names[i], state == tertiaryViewerState);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Kept so that viewers started later get the same action.
					tertiaryViewerState = state;
					for (TertiaryViewerDriver driver : tertiaryViewers)
						driver.setCurrentState(state);
				}
			});
			states.add(item);
			menu.add(item);
		}
		menu.addSeparator();
		JMenuItem clear = new JMenuItem("Clear 3D display");
		clear.addActionListener(new ViewerAction() {
			@Override
			void run() {
				for (TertiaryViewerDriver driver : tertiaryViewers)
					driver.clearDisplay();
			}
		});
		menu.add(clear);
		return menu;
	}

	/**
	 * A 3D menu action; a viewer that cannot be started or no longer takes commands is reported in
	 * the progress monitor.
	 */
	private abstract class ViewerAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				run();
			} catch (UncheckedIOException ex) {
				getProgressMonitor().printException(ex);
			}
		}

		abstract void run();
	}

	/**
	 * Sends the selections of the navigator and the 2D view to a started viewer, which applies the
	 * action chosen in the 3D menu.
	 */
	public void addTertiaryViewer(TertiaryViewerDriver driver) {
		// The state is set before the listeners are added, so the first selection already uses the
		// chosen action.
		driver.setCurrentState(tertiaryViewerState);
		this.secondaryStructureNavigator.addSelectionListener(driver);
		this.rna2DViewer.getSecondaryCanvas().addSelectionListener(driver);
		tertiaryViewers.add(driver);
	}

	/**
	 * Loads the 3D structure file into the started viewers and registers there the tertiary
	 * structures of the session's molecules, whose chain labels name the molecules in the viewer.
	 */
	public void loadTertiaryStructure(File file) {
		// Only viewers already started load the file; a viewer started afterwards doesn't get it.
		for (TertiaryViewerDriver driver : tertiaryViewers) {
			driver.loadTertiaryStructure(file);
			// A tertiary structure already registered with a driver is not added twice.
			for (Molecule m : getWorkingSession().getMolecules())
				for (TertiaryStructure ts : m.getFeatures(TertiaryStructure.class))
					if (!driver.getTertiaryStructuresDisplayed().contains(ts))
						driver.addTertiaryStructureDisplayed(ts);
		}
	}

	private JPanel createPreferencesPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		this.secondaryInteractionsBox = new JCheckBox("Secondary interactions");
		this.tertiaryInteractionsBox = new JCheckBox("Tertiary interactions");
		this.linkedBox = new JCheckBox("Linked to the next view");
		// Starts at 0, ranges from 0 to Integer.MAX_VALUE in steps of 1.
		this.sequencesDisplayedSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		// the view reports what it draws; only the link to the next view is set from here
		this.secondaryInteractionsBox.setEnabled(false);
		this.tertiaryInteractionsBox.setEnabled(false);
		this.sequencesDisplayedSpinner.setEnabled(false);
		// The box starts from the mediator's current link state.
		this.linkedBox.setSelected(this.mediator.isLinked());
		this.linkedBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				S2S.this.mediator.setLinked(S2S.this.linkedBox.isSelected());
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
			protected Void doInBackground() throws Exception {
				// an error ends the task, and done() shows it after the messages published before
				setMessage("Reading " + file.getName());
				S2SAlignmentParser parser = new S2SAlignmentParser(getWorkingSession());
				parser.parseFile(file, getProgressMonitor());
				// Only the first structural alignment of the file is shown; a file with none
				// throws IndexOutOfBoundsException here, which done() shows.
				StructuralAlignment alignment = parser.getStructuralAlignments().get(0);
				Molecule referenceMolecule = alignment.getReferenceMolecule();
				SecondaryStructure referenceStructure = alignment.getReferenceStructure();
				mediator.setMainAlignment(alignment, referenceMolecule, referenceStructure);
				// Called from the worker thread; the view change inside is queued onto the event
				// dispatch thread.
				loadRNASecondaryStructure(referenceStructure);
				finished();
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
			// Queued, because openAlignment calls this from its worker thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					mediator.setModel(secondaryStructure, display);
				}
			});
		} else {
			// With no display yet, the drawing agent's answer brings one back to this method.
			drawSecondaryStructure(secondaryStructure);
		}
	}

	/**
	 * Asks a "2D prediction" agent for the structure of the molecule; the answer is drawn and shown.
	 */
	public void predictSecondaryStructure(Molecule molecule) {
		// The event type numbers (0, 1, 3, 4, 8) go to the tool's agent; prediction and prediction
		// before alignment share 1 and differ only in the behaviour passed.
		post(1, new SecondaryStructurePredictionRequestAnswerBehaviour(list(molecule), new Parameters()));
	}

	/**
	 * Adds a new RNA to the working session.
	 */
	public RNA addSequence(String name, String sequence) {
		RNA rna = new RNA(name, sequence);
		// Wrapped in a one-element list because the session takes only collections.
		getWorkingSession().addAllMolecules(Arrays.asList(new Molecule[] { rna }));
		return rna;
	}

	/**
	 * Asks a "2D prediction" agent for the structure of the molecule, then the "structural
	 * alignment" agent of that name (any one if null) to align the molecule with it on the
	 * reference of the alignment shown.
	 */
	public void predictThenAlign(Molecule molecule, String structuralAlignmentAgentName) {
		post(1, new SecondaryStructurePredictionBeforeStructuralAlignmentAnswerBehaviour(list(molecule),
				new Parameters(), structuralAlignmentAgentName));
	}

	/**
	 * Asks a "2D drawing" agent for a display of the structure, which is then shown.
	 */
	public void drawSecondaryStructure(SecondaryStructure secondaryStructure) {
		post(3, new SecondaryStructureDrawingRequestAnswerBehaviour(selecting(secondaryStructure),
				new Parameters()));
	}

	/**
	 * Asks a "2D drawing" agent for a new layout of the structure shown in the 2D view, whose
	 * residues are moved there.
	 */
	public void reorganizeHelices(SecondaryStructure secondaryStructure) {
		post(4, new HelixReorganizationRequestAnswerBehaviour(selecting(secondaryStructure),
				new Parameters()));
	}

	/**
	 * Asks a "non-coding RNAs candidates searching" agent for the parts of the sequence that can
	 * fold as the reference structure of the alignment shown; each candidate is then aligned into it.
	 */
	public void searchNonCodingRNACandidates(Molecule sequence) {
		// The reference comes first, then the sequence; this order is the order sent in the
		// request.
		ArrayList<Molecule> molecules = selectingReference();
		molecules.add(sequence);
		post(8, new RNAMotifRequestAnswerBehaviour(molecules, new Parameters()));
	}

	/**
	 * Asks a "structural alignment" agent to align the molecule on the reference of the alignment
	 * shown; the answer is merged into it.
	 */
	public void alignStructurally(Molecule molecule) {
		ArrayList<Molecule> molecules = selectingReference();
		molecules.add(molecule);
		post(0, new StructuralAlignmentRequestAnswerBehaviour(molecules, new Parameters()));
	}

	/**
	 * @return the molecule of the row selected in the sequences list, or null
	 */
	public Molecule getSelectedSequence() {
		// -1 when no row is selected.
		int index = this.sequencesList.getSelectedIndex();
		Alignment main = this.alignmentCanvas.getMainAlignment();
		// A row past the biological sequences gives null, for example index 5 with 5 sequences.
		return index < 0 || main == null || index >= main.getBiologicalSequenceCount() ? null
				: mediator.getMoleculeAt(index);
	}

	private void post(int type, AnswerBehaviour behaviour) {
		// Started before posting; ListAgentsBehaviour stops it when no agent offers the service or
		// the request fails.
		getProgressMonitor().startAnimation();
		GuiEvent event = new GuiEvent(this, type);
		event.addParameter(behaviour);
		// The event is handled on the agent's thread, not the event dispatch thread.
		getAgent().postGuiEvent(event);
	}

	private static ArrayList<Molecule> list(Molecule molecule) {
		// A growable copy, since callers add molecules to the list returned.
		return new ArrayList<Molecule>(Arrays.asList(new Molecule[] { molecule }));
	}

	/**
	 * The molecules of the structure, each with the structure as its only selected feature
	 */
	private static ArrayList<Molecule> selecting(SecondaryStructure secondaryStructure) {
		ArrayList<Molecule> molecules = new ArrayList<Molecule>(secondaryStructure.getMolecules());
		for (Molecule m : molecules) {
			// Clears the selections left by earlier requests, so the structure is the only one
			// selected.
			m.removeAllSelectedFeatures();
			m.addSelectedFeature(secondaryStructure);
		}
		return molecules;
	}

	/**
	 * The reference molecule of the alignment shown, with its reference structure as its only
	 * selected feature
	 */
	private ArrayList<Molecule> selectingReference() {
		Alignment main = this.alignmentCanvas.getMainAlignment();
		// Callers run only from menu items enabled when an alignment is shown, so main is not null
		// here.
		Molecule reference = main.getBiologicalReferenceSequence().getMolecule();
		reference.removeAllSelectedFeatures();
		reference.addSelectedFeature(main.getReferenceStructure());
		return list(reference);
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
		// The navigator sits inside navigatorPane, so selecting that tab brings the tree forward.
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
