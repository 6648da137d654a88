package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * A symbol, possibly written with its context, as in PacletManager`Package`x.
 */
public class MSymbol extends MExpr {

	private static final MSymbol HEAD = new MSymbol("Symbol");

	private final String name;

	/** @param name the symbol as written, context marks included */
	public MSymbol(String name) {
		this.name = name;
	}

	/** Returns the name without its context, e.g. x for PacletManager`Package`x. */
	public String symbolName() {
		return name.substring(name.lastIndexOf('`') + 1);
	}

	public MExpr head() {
		return HEAD;
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}

	/** Returns the symbol as written. */
	public String toString() {
		return name;
	}
}
