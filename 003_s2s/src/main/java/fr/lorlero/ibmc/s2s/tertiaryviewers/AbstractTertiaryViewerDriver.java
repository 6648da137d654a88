package fr.lorlero.ibmc.s2s.tertiaryviewers;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.features.StructuralDomain;
import fr.lorlero.ibmc.paradise.core.features.TertiaryStructure;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.SelectionListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the external viewer program and writes commands to its standard input, one per line. The
 * viewer's own output goes to the console of S2S.
 * Residues selected in the window are gathered into a current selection (replaced by a plain
 * selection, extended by a Shift one) on which the action of the current state is applied.
 *
 */
public abstract class AbstractTertiaryViewerDriver implements TertiaryViewerDriver {

	/**
	 * The command starting the viewer
	 */
	protected String executablePath;
	/**
	 * The residues gathered by {@link #addResidue(Residue)}, as positions per molecule, in the
	 * order the molecules came
	 */
	protected Map<Molecule, Location> molecules = new LinkedHashMap<Molecule, Location>();
	protected List<TertiaryStructure> tertiaryStructuresDisplayed = new ArrayList<TertiaryStructure>();
	protected List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
	/**
	 * Any value other than CENTER, ZOOM, SHOW or HIDE is handled as a plain select in
	 * applyCurrentState.
	 */
	private int currentState = SELECT;
	/**
	 * Kept across calls so that a Shift selection can extend it. Each residue is held once, in the
	 * order it was first selected.
	 */
	private final List<Residue> selectedResidues = new ArrayList<Residue>();
	/**
	 * Both this and commands stay null until run; evaluate needs run to have been called first.
	 */
	private Process process;
	private Writer commands;

	/**
	 * @param mediator the {@link Mediator} driving this S2S (the driver itself does not use it)
	 * @param executablePath the command starting the viewer; nothing is started before {@link #run(String[], File, String[])}
	 */
	public AbstractTertiaryViewerDriver(Mediator mediator, String executablePath) {
		this.executablePath = executablePath;
	}

	/**
	 * Starts the viewer with the given arguments and keeps its standard input for {@link #evaluate(String)}
	 * @param args the command-line arguments
	 * @param workingDirectory the directory to run in, null for the current one
	 * @param environment not used: the viewer inherits the environment of S2S
	 */
	public void run(String[] args, File workingDirectory, String[] environment) {
		List<String> command = new ArrayList<String>();
		// The program comes first, then its arguments. args may be empty.
		command.add(executablePath);
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory);
		// The viewer's output and errors go straight to S2S's console, so nothing here has to read
		// its streams.
		builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		try {
			process = builder.start();
		} catch (IOException e) {
			// Thrown as the same unchecked type that evaluate throws.
			throw new UncheckedIOException("Cannot start the viewer " + executablePath, e);
		}
		// Commands are encoded as UTF-8 whatever the platform default is.
		commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
	}

	/**
	 * Sends one command line to the viewer
	 * @param command the command, without the line end
	 */
	public void evaluate(String command) {
		try {
			// The viewer reads one command per line. Flushing makes each command reach it now, not
			// when the buffer fills.
			commands.write(command + "\n");
			commands.flush();
		} catch (IOException e) {
			// Writing to a viewer that has exited fails here. applyCurrentState passes over this
			// exception.
			throw new UncheckedIOException("The viewer " + executablePath + " no longer takes commands", e);
		}
	}

	/**
	 * Adds the residue's position to the {@link Location} kept for its molecule in {@link #molecules}
	 */
	public void addResidue(Residue residue) {
		// null means this is the first residue of that molecule. Later residues are joined by
		// union, so 5 then 4 gives 4-5, as LocationTest shows for touching ranges.
		Location location = molecules.get(residue.getMolecule());
		Location position = new Location(residue.getAbsolutePosition());
		// Putting a key that is already present keeps its place in the LinkedHashMap order.
		molecules.put(residue.getMolecule(), location == null ? position : new Location(location, position));
	}

	public List<TertiaryStructure> getTertiaryStructuresDisplayed() {
		return tertiaryStructuresDisplayed;
	}

	public void addTertiaryStructureDisplayed(TertiaryStructure tertiaryStructure) {
		tertiaryStructuresDisplayed.add(tertiaryStructure);
	}

	public void addSelectionListener(SelectionListener selectionListener) {
		selectionListeners.add(selectionListener);
	}

	/**
	 * The value is not checked here; unknown states act as a select.
	 */
	public void setCurrentState(int state) {
		currentState = state;
	}

	public void residuesSelected(Collection<Residue> residues, boolean isShiftDown) {
		applyCurrentState(residues, isShiftDown);
	}

	public void structuralDomainSelected(StructuralDomain structuralDomain, boolean isShiftDown) {
		applyCurrentState(structuralDomain.getResidues(), isShiftDown);
	}

	public void interactionSelected(BaseBaseInteraction interaction, boolean isShiftDown) {
		applyCurrentState(Arrays.asList(interaction.getResidue(), interaction.getPartnerResidue()), isShiftDown);
	}

	/**
	 * Replaces (or extends, with Shift) the current selection by the residues, then applies the action of the
	 * current state to the whole selection. An empty selection is not sent to the viewer, and a viewer that no
	 * longer takes commands is passed over, so that the views go on selecting.
	 */
	private void applyCurrentState(Collection<Residue> residues, boolean isShiftDown) {
		// Without Shift the selection starts again; with Shift the new residues join the earlier
		// ones.
		if (!isShiftDown)
			selectedResidues.clear();
		for (Residue r : residues) {
			// contains uses Residue.equals, so a residue chosen twice is sent only once.
			if (!selectedResidues.contains(r))
				selectedResidues.add(r);
		}
		// The selection is empty only when neither the kept residues nor the new ones hold any.
		if (selectedResidues.isEmpty())
			return;
		try {
			// The whole gathered selection is sent each time, not only the new residues.
			switch (currentState) {
			case CENTER:
				centerSelection(selectedResidues);
				break;
			case ZOOM:
				zoomSelection(selectedResidues);
				break;
			case SHOW:
				showSelection(selectedResidues);
				break;
			case HIDE:
				hideSelection(selectedResidues);
				break;
			default:
				select(selectedResidues);
			}
		} catch (UncheckedIOException e) {
			// the viewer is gone; the 3D menu's actions report it
		}
	}
}
