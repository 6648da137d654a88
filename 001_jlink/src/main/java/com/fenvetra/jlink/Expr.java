package com.fenvetra.jlink;

import java.util.Arrays;

/**
 * An expression of the kernel: an atom (integer, real, string or symbol) or a normal expression
 * head[arg1, arg2, ...]. Exprs are not changed after they are built.
 */
public final class Expr
{
	/** Type codes of atoms, as type() reports them. */
	public static final int INTEGER = 1;
	public static final int REAL = 2;
	public static final int STRING = 3;
	public static final int SYMBOL = 4;
	/** Type code of a normal expression head[args]. */
	public static final int FUNCTION = 100;

	/**
	 * listQ compares heads with SYM_LIST by equals, so any symbol Expr named List counts, not just
	 * this instance.
	 */
	public static final Expr SYM_LIST = new Expr(SYMBOL, "List");
	public static final Expr SYM_TRUE = new Expr(SYMBOL, "True");
	public static final Expr SYM_FALSE = new Expr(SYMBOL, "False");
	public static final Expr SYM_NULL = new Expr(SYMBOL, "Null");

	private final int type;
	/** Long, Double or String for atoms; null for a normal expression. */
	private final Object value;
	private final Expr head;
	private final Expr[] args;

/**
 * A string atom. A null string gives the symbol Null, as put(null) sends it.
 */
public Expr(String s) {
	this(s == null ? SYMBOL : STRING, s == null ? "Null" : s);
}
/**
 * An atom of the given type (INTEGER, REAL, STRING or SYMBOL) read from its text, e.g.
 * new Expr(Expr.SYMBOL, "Global`x") or new Expr(Expr.INTEGER, "42").
 */
public Expr(int type, String text) {
	this.type = type;
	head = null;
	args = null;
	switch (type) {
		case INTEGER:
			// Long.valueOf and Double.valueOf throw NumberFormatException on text they can't
			// parse, e.g. "4.2" for INTEGER.
			value = Long.valueOf(text);
			break;
		case REAL:
			value = Double.valueOf(text);
			break;
		case STRING: case SYMBOL:
			value = text;
			break;
		default:
			throw new IllegalArgumentException("not an atom type: " + type);
	}
}
public Expr(long i) {
	type = INTEGER;
	value = Long.valueOf(i);
	head = null;
	args = null;
}
public Expr(double d) {
	type = REAL;
	value = Double.valueOf(d);
	head = null;
	args = null;
}
/**
 * The normal expression head[args...]. A null argument stands for the symbol Null.
 */
public Expr(Expr head, Expr[] args) {
	type = FUNCTION;
	value = null;
	this.head = head;
	// The arguments are copied, so later changes to the caller's array don't reach this Expr.
	this.args = new Expr[args.length];
	for (int i = 0; i < args.length; i++) {
		this.args[i] = args[i] == null ? SYM_NULL : args[i];
	}
}
/**
 * @return INTEGER, REAL, STRING, SYMBOL or FUNCTION
 */
public int type() {
	return type;
}
/**
 * @return the head of a normal expression; null for an atom
 */
public Expr head() {
	return head;
}
/**
 * @return a copy of the arguments; empty for an atom
 */
public Expr[] args() {
	// A copy, so callers can't change the arguments of an Expr.
	return args == null ? new Expr[0] : args.clone();
}
/**
 * @return the number of arguments (0 for an atom)
 */
public int length() {
	return args == null ? 0 : args.length;
}
/**
 * @return the i-th argument of a normal expression, counted from 1
 */
public Expr part(int i) {
	// Counted from 1: part(1) is the first argument, not the head.
	return args[i-1];
}
public boolean atomQ() {
	return type != FUNCTION;
}
public boolean integerQ() {
	return type == INTEGER;
}
public boolean realQ() {
	return type == REAL;
}
public boolean stringQ() {
	return type == STRING;
}
public boolean symbolQ() {
	return type == SYMBOL;
}
public boolean listQ() {
	return type == FUNCTION && SYM_LIST.equals(head);
}
/**
 * @return the text of a string atom or the name of a symbol
 * @throws IllegalStateException for any other expression
 */
public String asString() {
	if (type != STRING && type != SYMBOL) {
		throw new IllegalStateException("not a string or symbol: " + this);
	}
	return (String)value;
}
/**
 * @return the value of an integer
 */
public long asLong() {
	// Only for an integer; a real here throws ClassCastException, while asDouble takes both.
	return ((Long)value).longValue();
}
/**
 * @return the value of an integer or real
 */
public double asDouble() {
	return ((Number)value).doubleValue();
}
public boolean equals(Object o) {
	if (!(o instanceof Expr)) {
		return false;
	}
	Expr e = (Expr)o;
	if (type != e.type) {
		return false;
	}
	if (type == FUNCTION) {
		// Heads and arguments compare recursively, so two f[1] built apart are equal; 1 and 1.0
		// differ because their types differ.
		return head.equals(e.head) && Arrays.equals(args, e.args);
	}
	return value.equals(e.value);
}
public int hashCode() {
	return type == FUNCTION ? 31*head.hashCode() + Arrays.hashCode(args) : value.hashCode();
}
/**
 * The expression in the kernel's input syntax, e.g. f[1, 2.5, "a", x] or {1, 2}.
 */
public String toString() {
	StringBuilder sb = new StringBuilder();
	appendTo(sb);
	return sb.toString();
}
private void appendTo(StringBuilder sb) {
	switch (type) {
		case INTEGER: case SYMBOL:
			sb.append(value);
			break;
		case REAL:
			// Double.toString writes large or small values as 1.0E10; the kernel's syntax is
			// 1.0*^10, so the E is replaced. 2.5 stays 2.5.
			String d = value.toString();
			int e = d.indexOf('E');
			sb.append(e < 0 ? d : d.substring(0, e) + "*^" + d.substring(e+1));
			break;
		case STRING:
			sb.append('"');
			String s = (String)value;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Quotes and backslashes get a backslash and a newline becomes \n, so the text
				// reads back as the same string: a"b gives "a\"b".
				if (c == '"' || c == '\\') {
					sb.append('\\');
				}
				sb.append(c == '\n' ? "\\n" : String.valueOf(c));
			}
			sb.append('"');
			break;
		default:
			boolean list = listQ();
			// A List prints in braces, {1, 2}; any other head as head[args].
			if (list) {
				sb.append('{');
			} else {
				head.appendTo(sb);
				sb.append('[');
			}
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				args[i].appendTo(sb);
			}
			sb.append(list ? '}' : ']');
	}
}
}
