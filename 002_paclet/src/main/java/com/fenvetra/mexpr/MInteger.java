package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * An integer, kept as its digits so that it prints as written.
 */
public class MInteger extends MExpr {

	private static final MSymbol HEAD = new MSymbol("Integer");

	private final String digits;

	/** @param digits the integer as written */
	public MInteger(String digits) {
		this.digits = digits;
	}

	public MExpr head() {
		return HEAD;
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}

	public String toString() {
		return digits;
	}
}
