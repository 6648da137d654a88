package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

import java.util.ArrayList;

/**
 * A compound expression h[e1, e2, ...]. part(i) counts from 1, getElem(i) counts from 0.
 */
public class MNormal extends MExpr {

	private final MExpr head;
	private final ArrayList<MExpr> elems = new ArrayList<MExpr>();

	/** Creates h[] ; arguments are appended with add. */
	public MNormal(MExpr head) {
		// A compound expression has no text of its own; toString builds it from the head and the
		// arguments.
		super(null);
		this.head = head;
	}

	/** Appends an argument. */
	public void add(MExpr elem) {
		elems.add(elem);
	}

	public MExpr head() {
		return head;
	}

	/** Same as head(). */
	public MExpr getHead() {
		return head;
	}

	/** Returns argument i, counting from 0. */
	public MExpr getElem(int i) {
		return elems.get(i);
	}

	/**
	 * Counts from 1, so part(1) is getElem(0); part(0) throws IndexOutOfBoundsException.
	 */
	public MExpr part(int i) {
		return elems.get(i - 1);
	}

	public int length() {
		return elems.size();
	}

	/** Visits this expression, then its arguments if the visitor asks for them. */
	public void accept(MExprVisitor visitor) {
		// The head is never visited, only the arguments, in order.
		if(visitor.visit(this)) {
			for(MExpr elem : elems)
				elem.accept(visitor);
		}
	}

	/** Prints h[e1, e2, ...]. */
	public String toString() {
		// Example: head f with arguments a and b prints f[a, b]; with no arguments it prints f[].
		StringBuilder buf = new StringBuilder(head.toString()).append('[');
		for(int i = 0; i < elems.size(); i++)
			buf.append(i == 0 ? "" : ", ").append(elems.get(i));
		return buf.append(']').toString();
	}
}
