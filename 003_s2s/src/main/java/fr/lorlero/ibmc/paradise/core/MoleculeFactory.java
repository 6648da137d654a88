package fr.lorlero.ibmc.paradise.core;

/**
 * Supplies the molecules a file reader or a tool works on. A file reader is given one so that the
 * molecules it reads land in the same place (the working session).
 */
public interface MoleculeFactory {

}
