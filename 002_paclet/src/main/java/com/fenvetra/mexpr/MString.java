package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * A string. toString gives the text between double quotes, as the readers of paclet files expect
 * (they trim the quotes); toJavaString gives the text itself.
 */
public class MString extends MExpr {

	private final String value;

	/** @param value the text, with escapes already resolved */
	public MString(String value) {
		// toString is value inside double quotes with no escapes put back; toJavaString gives
		// value itself.
		super("\"" + value + "\"");
		this.value = value;
	}

	/** Returns the text without quotes or escapes. */
	public String toJavaString() {
		return value;
	}

	public void accept(MExprVisitor visitor) {
		visitor.visit(this);
	}
}
