/*
 * Callbacks for selections of residues, structural domains or base-base interactions; the
 * navigator passes true when Shift or Control is held, asking to extend the current selection
 * rather than replace it.
 */
package fr.lorlero.ibmc.s2s;

import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.features.StructuralDomain;
import fr.lorlero.ibmc.paradise.core.utils.Residue;

import java.util.Collection;

public interface SelectionListener {
    void residuesSelected(Collection<Residue> residues, boolean isShiftDown);

    void structuralDomainSelected(StructuralDomain structuralDomain, boolean isShiftDown);

    void interactionSelected(BaseBaseInteraction interaction, boolean isShiftDown);
}
