package com.fenvetra.mexpr.visitors;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;

/**
 * Receives the nodes of an expression while the parser builds them.
 */
public interface MExprFilter {

	/** Called when a node begins: an atom when read, a compound expression before its arguments. */
	void startNode(MExpr expr);

	/**
	 * Called when a compound expression is complete; nested ones end first. The parser keeps the
	 * expression as built, whatever this returns.
	 */
	MExpr endNode(MNormal expr);
}
