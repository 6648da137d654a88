package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * A real number, kept as written so that a version such as 1.10 prints unchanged.
 */
public class MReal extends MExpr {

	private static final MSymbol HEAD = new MSymbol("Real");

	private final String text;

	/** @param text the number as written */
	public MReal(String text) {
		this.text = text;
	}

	public MExpr head() {
		return HEAD;
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}

	public String toString() {
		return text;
	}
}
