/*
 * Contract every paclet extension fulfils: a type name, an attach hook, and rendering into a
 * buffer with long or short keys.
 */
package com.fenvetra.paclet.extension;

import java.io.Externalizable;

public abstract class Extension implements Externalizable {
	
	static final long serialVersionUID = -4660161971173291655L;
	
	public abstract String getType();
	
	public abstract void attach();
	
	public abstract void toFormattedString(StringBuffer buffer, int indentLevel, boolean manifestFormat);
	
}
