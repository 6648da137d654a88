package com.fenvetra.mexpr.visitors;

import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;

/**
 * Visits an expression tree through MExpr.accept.
 */
public interface MExprVisitor {

	/**
	 * Only the MNormal visit returns whether to go deeper, since atoms have no children;
	 * MNormal.accept never passes its head.
	 */
	void visit(MSymbol symbol);

	void visit(MString string);

	void visit(MTypeset typeset);

	/**
	 * Visits a compound expression.
	 * @return true to go on into its arguments
	 */
	boolean visit(MNormal normal);

	void visit(MReal real);

	void visit(MInteger integer);
}
