package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * An expression read from the kernel's input syntax. The base class describes an atom: it has no
 * parts, and two atoms of the same class are the same when they print the same.
 */
public abstract class MExpr {

	/** The symbol Rule, the head of a -> b. */
	public static final MExpr RULEexpr = new MSymbol("Rule");

	/** The symbol List, the head of {...}. */
	public static final MExpr LISTexpr = new MSymbol("List");

	/**
	 * The "no expression" value. A filter's endNode returns it to keep the node as it was built.
	 */
	public static final MExpr ENULLexpr = new MSymbol("Null");

	/** Returns the head of this expression (a symbol such as String for atoms). */
	public abstract MExpr head();

	/** Calls the visitor's method for this kind of expression. */
	public abstract void accept(MExprVisitor visitor);

	/**
	 * Returns the part at index i, where 1 is the first argument and 0 the head.
	 * @throws IndexOutOfBoundsException if there is no such part
	 */
	public MExpr part(int i) {
		if(i == 0)
			return head();
		throw new IndexOutOfBoundsException("Part " + i + " of " + this + " does not exist");
	}

	/** Returns the number of arguments; 0 for atoms. */
	public int length() {
		return 0;
	}

	/** Tells whether e is structurally identical to this expression. */
	public boolean sameQ(MExpr e) {
		return e != null && e.getClass() == getClass() && e.toString().equals(toString());
	}
}
