package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * An integer, kept as its digits so that it prints as written.
 */
public class MInteger extends MExpr {

	/** @param digits the integer as written */
	public MInteger(String digits) {
		// The digits are kept as text, so leading zeros and long values print unchanged.
		super(digits);
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}
}
