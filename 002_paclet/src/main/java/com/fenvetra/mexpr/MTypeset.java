package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * Typeset (box) input, kept as its source text.
 */
public class MTypeset extends MExpr {

	/** @param boxes the box input as written */
	public MTypeset(String boxes) {
		// The box source is kept as written; nothing here parses it.
		super(boxes);
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}
}
