package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

/**
 * An expression read from the kernel's input syntax. The base class describes an atom: it prints as
 * written, has no parts, and two atoms of the same class are the same when they print the same.
 */
public abstract class MExpr {

	/** The symbol Rule, the head of a -> b. */
	public static final MExpr RULEexpr = new MSymbol("Rule");

	/** The symbol List, the head of {...}. */
	public static final MExpr LISTexpr = new MSymbol("List");

	/**
	 * The "no expression" value that a filter's endNode returns.
	 */
	public static final MExpr ENULLexpr = new MSymbol("Null");

	private final String text;

	/** @param text the atom as written; null for MNormal, which prints its parts */
	MExpr(String text) {
		this.text = text;
	}

	/** Returns the head of this expression; for an atom, the symbol naming its kind (String, Integer, ...). */
	public MExpr head() {
		// Drops the first letter of the class name: MString gives String. This relies on each
		// subclass name being M plus its kind.
		return new MSymbol(getClass().getSimpleName().substring(1));
	}

	/** Calls the visitor's method for this kind of expression. */
	public abstract void accept(MExprVisitor visitor);

	/**
	 * Returns the argument at index i, counting from 1.
	 * @throws IndexOutOfBoundsException if there is no such part
	 */
	public MExpr part(int i) {
		// Atoms have no parts, so every index fails here, 0 included.
		throw new IndexOutOfBoundsException("Part " + i + " of " + this + " does not exist");
	}

	/** Returns the number of arguments; 0 for atoms. */
	public int length() {
		return 0;
	}

	/** Tells whether e is of the same class and prints the same. */
	public boolean sameQ(MExpr e) {
		// The class must match exactly, so a subclass never equals its parent, and atoms of
		// different kinds never match even when they print alike.
		return e != null && e.getClass() == getClass() && e.toString().equals(toString());
	}

	public String toString() {
		return text;
	}
}
