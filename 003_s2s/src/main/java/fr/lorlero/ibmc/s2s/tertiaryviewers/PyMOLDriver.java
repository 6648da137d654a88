/*
 * Drives a PyMOL process by sending it command strings. The constructor starts it with "-px", and
 * structures are loaded by absolute path. Each show, hide, zoom or center call first runs select
 * to rebuild a PyMOL selection named "s2s" from the residues, then applies one or two commands to
 * that selection. select groups residues by molecule, turns each molecule's location boundaries
 * into residue ranges, and tags each range with a chain label taken from the displayed tertiary
 * structures.
 */
package fr.lorlero.ibmc.s2s.tertiaryviewers;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.features.TertiaryStructure;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.S2SConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * TertiaryViewerDriver for PyMOL (see http://www.pymol.org)
 *
 */
public class PyMOLDriver extends AbstractTertiaryViewerDriver {

    /**
     * Constructor, executes PyMOL and launches the remote pipe
     * @param mediator the {@link Mediator} driving this S2S
     */
    public PyMOLDriver(Mediator mediator) {
        super(mediator, S2SConfig.getPyMOLPath());
        run(new String[]{"-px"}, null, null);  // starting process (without GUI)
    }

    public void select(Collection<Residue> residues) {
        final Iterator it = residues.iterator();
        // An empty collection sends nothing, so the previous "s2s" selection stays in effect for
        // the caller's follow-up command.
        if (it.hasNext()) {
            Residue r = residues.iterator().next();
            final List<TertiaryStructure> selectedTS = new ArrayList<TertiaryStructure>();
            for (TertiaryStructure ts : tertiaryStructuresDisplayed) {
                if (ts.annotates(r.getMolecule()))
                    selectedTS.add(ts);
            }
            StringBuffer command = new StringBuffer();
            for (Residue residue : residues) {
                addResidue(residue);
            }
            // The molecules map is read after the addResidue calls and cleared at the end, so one
            // call's molecules do not leak into the next.
            for (Map.Entry<Molecule, Location> e : molecules.entrySet()) {
                // "?" stays only when no displayed structure annotates the molecule; otherwise the
                // first matching structure supplies the chain label.
                String moleculeLabel = "?";
                for (TertiaryStructure ts : tertiaryStructuresDisplayed) {
                    if (ts.annotates(e.getKey())) {
                        moleculeLabel = ts.getMoleculeLabel(e.getKey());
                        break;
                    }
                }
                // Boundaries are read as start/end pairs: {5,9,12,12} with chain A gives "resi 5-9
                // and chain A or resi 12-12 and chain A".
                int[] ends = e.getValue().getBoundaries();
                if (ends.length >= 2) {
                    for (int i = 0; i < ends.length; i += 2) {
                        if (command.length() != 0)
                            command.append(" or ");
                        command.append("resi ");
                        command.append((ends[i] + "-" + ends[i + 1]));
                        command.append(" and chain " + moleculeLabel);
                    }
                    // The command is not reset between molecules, so each call re-selects all
                    // ranges gathered so far, and the last call covers every molecule.
                    evaluate(new StringBuffer("select s2s, ").append(command).toString());
                }
            }
            molecules.clear();
        }
    }

    /**
     * select must run first, because the following command acts on the "s2s" selection it defines.
     */
    public void showSelection(Collection<Residue> residues) {
        select(residues);
        evaluate("show lines, (s2s)");
    }

    public void hideSelection(Collection<Residue> residues) {
		select(residues);
		evaluate("hide (s2s)");
	}

	public void zoomSelection(Collection<Residue> residues) {
		select(residues);
		evaluate("show lines, (s2s)");
		evaluate("zoom (s2s)");
	}

	public void centerSelection(Collection<Residue> residues) {
		select(residues);
		evaluate("show lines, (s2s)");
		evaluate("center (s2s)");
	}

	public void clearDisplay() {
		evaluate("delete all");
	}

    public void loadTertiaryStructure(File f) {
        evaluate("load " + f.getAbsolutePath());
    }
}
