package com.fenvetra.paclet;

import java.util.Comparator;

/**
 * Special comparator used to compare two paclet versions using
 * the compareVersions function used by our classes.
 */
class VersionNumberComparator implements Comparator {

	private static VersionNumberComparator instance = new VersionNumberComparator();
	
	static VersionNumberComparator getInstance() { return instance; }
	
	public int compare( Object o1, Object o2 ) {
		// Negated so that sorting puts the newest version first: compareVersions("2.0", "1.5") is
		// 1, so this returns -1 and 2.0 sorts ahead.
		return -1 * Utils.compareVersions(((IPaclet)o1).getVersion(), ((IPaclet)o2).getVersion());
	}

}
