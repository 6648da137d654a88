package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * Typeset (box) input, kept as its source text.
 */
public class MTypeset extends MExpr {

	private static final MSymbol HEAD = new MSymbol("Typeset");

	private final String boxes;

	/** @param boxes the box input as written */
	public MTypeset(String boxes) {
		this.boxes = boxes;
	}

	public MExpr head() {
		return HEAD;
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}

	public String toString() {
		return boxes;
	}
}
