package fr.lorlero.ibmc.s2s.tertiaryviewers;

import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.Mediator;
import fr.lorlero.ibmc.s2s.S2SConfig;

import java.io.File;
import java.util.Collection;

/**
 * TertiaryViewerDriver for VMD (see http://www.ks.uiuc.edu/Research/vmd/), actually used to display tertiary structures, not to notify
 * or receive notifications on residue selection.
 *
 */
public class VMDDriver extends AbstractTertiaryViewerDriver {

    /**
     * Constructor, executes a VMD process
     * @param mediator the {@link Mediator} driving this S2S
     */
    public VMDDriver(Mediator mediator) {
        super(mediator, S2SConfig.getVMDPath());
        // No command-line options are passed, unlike the -px given to PyMOL.
        run(new String[]{}, null, null);  // starting process
    }

    public void loadTertiaryStructure(File f) {
        evaluate("mol new " + f.getAbsolutePath());
    }

    // VMD does not notify feature selection nor select according to residue selection
    public void select(Collection<Residue> residues) {
    }

    /**
     * The selection methods do nothing, so residues selected in other viewers are never shown in
     * VMD.
     */
    public void showSelection(Collection<Residue> residues) {
    }
    
    public void hideSelection(Collection<Residue> residues) {
    }

    public void zoomSelection(Collection<Residue> residues) {
    }

    public void centerSelection(Collection<Residue> residues) {
    }

    /**
     * Does nothing, so structures loaded with mol new stay displayed.
     */
    public void clearDisplay() {
    }
}
