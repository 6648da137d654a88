package fr.lorlero.ibmc.s2s.tertiaryviewers;

/**
 * A driver of an external program, started by S2S and fed with text commands.
 *
 */
public interface Driver {

}
