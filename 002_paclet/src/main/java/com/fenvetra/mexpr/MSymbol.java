package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * A symbol, possibly written with its context, as in PacletManager`Package`x. It prints as written.
 */
public class MSymbol extends MExpr {

	/** @param name the symbol as written, context marks included */
	public MSymbol(String name) {
		super(name);
	}

	/** Returns the name without its context, e.g. x for PacletManager`Package`x. */
	public String symbolName() {
		// With no context mark lastIndexOf gives -1, so the whole name comes back; a`b`x gives x.
		return toString().substring(toString().lastIndexOf('`') + 1);
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}
}
