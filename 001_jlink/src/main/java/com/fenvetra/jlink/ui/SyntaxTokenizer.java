package com.fenvetra.jlink.ui;

/**
 * Splits text in the kernel's input syntax into records (symbols, strings, numbers, comments,
 * operators), for colouring and for parsing. White space yields no record. Nothing inside a string
 * or a comment is reported as a symbol.
 */
public class SyntaxTokenizer {

	/** A string or comment that the text ends inside. */
	public static final int UNTERMINATED = 0;
	/** A comment (* ... *), which may nest. */
	public static final int COMMENT = 1;
	/** A string "...", quotes and escapes included. */
	public static final int STRING = 2;
	/** A symbol, context marks included. */
	public static final int SYMBOL = 3;
	/** An integer or real number. */
	public static final int NUMBER = 4;
	/** An operator: -> or :>, or any other single character. */
	public static final int OPERATOR = 5;

	/**
	 * One piece of the text: its type and where it lies.
	 */
	public static class SyntaxRecord {
		public int type;
		public int start;
		public int length;

		SyntaxRecord(int type, int start, int length) {
			this.type = type;
			this.start = start;
			this.length = length;
		}
	}

	private String text = "";
	private int pos;

	/** Sets the text to split and starts again at its beginning. */
	public void setText(String text) {
		this.text = text;
		this.pos = 0;
	}

	/** Tells whether another record follows (white space does not count). */
	public boolean hasMoreRecords() {
		while(pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		return pos < text.length();
	}

	/** Returns the next record; call hasMoreRecords first. */
	public SyntaxRecord getNextRecord() {
		// Skips white space so start lands on the record. With nothing left, charAt throws
		// StringIndexOutOfBoundsException.
		hasMoreRecords();
		int start = pos;
		int n = text.length();
		char c = text.charAt(pos++);
		int type = OPERATOR;
		if(c == '"') {
			type = UNTERMINATED;
			while(pos < n) {
				char d = text.charAt(pos++);
				// A backslash takes the next character with it, so \" does not close the string.
				if(d == '\\')
					pos++;
				else if(d == '"') {
					type = STRING;
					break;
				}
			}
			// A backslash as the last character moves pos one past the end.
			pos = Math.min(pos, n);
		} else if(c == '(' && pos < n && text.charAt(pos) == '*') {
			type = UNTERMINATED;
			int depth = 1;
			// Starts past the opening '*', so "(*)" does not close itself. When depth reaches 0,
			// pos ends just after the final ')'.
			for(pos++; pos < n && depth > 0; pos++) {
				if(text.startsWith("(*", pos)) {
					depth++;
					pos++;
				} else if(text.startsWith("*)", pos)) {
					depth--;
					pos++;
				}
			}
			if(depth == 0)
				type = COMMENT;
		} else if(Character.isLetter(c) || c == '$' || c == '`') {
			type = SYMBOL;
			// A symbol cannot start with a digit, so "2x" gives the number 2 and then the symbol
			// x.
			while(pos < n && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '$' || text.charAt(pos) == '`'))
				pos++;
		} else if(Character.isDigit(c) || (c == '.' && pos < n && Character.isDigit(text.charAt(pos)))) {
			type = NUMBER;
			boolean dot = (c == '.');
			// Only one dot is taken, so "1.2.3" gives 1.2 and then .3. A leading sign is never
			// part of a number: "-5" is an operator, then a number.
			while(pos < n && (Character.isDigit(text.charAt(pos)) || (!dot && text.charAt(pos) == '.'))) {
				if(text.charAt(pos) == '.')
					dot = true;
				pos++;
			}
		} else if((c == '-' || c == ':') && pos < n && text.charAt(pos) == '>') {
			pos++;
		}
		return new SyntaxRecord(type, start, pos - start);
	}
}
