package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * A real number, kept as written so that a version such as 1.10 prints unchanged.
 */
public class MReal extends MExpr {

	/** @param text the number as written */
	public MReal(String text) {
		// Kept as text, because a double would turn 1.10 into 1.1.
		super(text);
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}
}
