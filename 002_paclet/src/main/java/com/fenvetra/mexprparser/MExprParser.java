package com.fenvetra.mexprparser;

import com.fenvetra.jlink.ui.SyntaxTokenizer;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.visitors.MExprFilter;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads expressions in the kernel's input syntax, as PacletInfo.m and PacletSite.m files use it:
 * symbols (with contexts), strings (with escapes), integers, reals, h[...], {...}, a -> b, a :> b
 * and comments (* ... *). The filter, if set, sees every node; compound expressions end
 * innermost first. A syntax error stops reading; isParseError then tells so, and getCharPosition,
 * getLine and getColumn tell where.
 */
public class MExprParser {

	private MExprFilter filter;
	private String text;
	private ArrayList<SyntaxTokenizer.SyntaxRecord> tokens;
	private int next;
	private boolean parseError;
	private int errorPosition;

	/** Thrown inside the parser to unwind to generate at a syntax error. */
	private static class SyntaxError extends Exception {
		final int position;

		SyntaxError(int position) {
			this.position = position;
		}
	}

	/** Sets the filter that receives the nodes as they are built. */
	public void setMExprFilter(MExprFilter filter) {
		this.filter = filter;
	}

	/**
	 * Reads all of the input.
	 * @return the top-level expressions read before any syntax error
	 * @throws IOException if the input can't be read
	 */
	public MExpr[] generate(Reader in) throws IOException {
		StringBuilder buf = new StringBuilder();
		char[] chunk = new char[8192];
		// Reads until read returns -1 (or 0). The whole text is kept so that an error offset can
		// be turned into a line and a column.
		for(int n; (n = in.read(chunk)) > 0;)
			buf.append(chunk, 0, n);
		text = buf.toString();
		tokens = new ArrayList<SyntaxTokenizer.SyntaxRecord>();
		SyntaxTokenizer tokenizer = new SyntaxTokenizer();
		tokenizer.setText(text);
		while(tokenizer.hasMoreRecords()) {
			SyntaxTokenizer.SyntaxRecord rec = tokenizer.getNextRecord();
			// Comments are dropped before parsing, so they may stand between any two tokens.
			if(rec.type != SyntaxTokenizer.COMMENT)
				tokens.add(rec);
		}
		ArrayList<MExpr> result = new ArrayList<MExpr>();
		try {
			// Each top-level expression is added as soon as it is complete, so after an error the
			// result still holds those before it.
			while(next < tokens.size())
				result.add(parseExpr());
		} catch(SyntaxError e) {
			parseError = true;
			errorPosition = e.position;
		}
		return result.toArray(new MExpr[result.size()]);
	}

	/** Tells whether the last generate stopped at a syntax error. */
	public boolean isParseError() {
		return parseError;
	}

	/** Returns the offset (from 0) of the character where the syntax error was found. */
	public int getCharPosition() {
		return errorPosition;
	}

	/** Returns the line (from 1) of the syntax error. */
	public int getLine() {
		// Counts the newlines before the error offset.
		int line = 1;
		for(int i = 0; i < errorPosition; i++) {
			if(text.charAt(i) == '\n')
				line++;
		}
		return line;
	}

	/** Returns the column (from 1) of the syntax error. */
	public int getColumn() {
		// With no newline before the offset, lastIndexOf gives -1. Offset 18 on the first line
		// therefore gives column 19.
		return errorPosition - text.lastIndexOf('\n', errorPosition - 1);
	}

	// expr := primary [ ("->" | ":>") expr ]
	private MExpr parseExpr() throws SyntaxError {
		MExpr lhs = parsePrimary();
		boolean delayed = false;
		// || tries :> only when -> is absent, so delayed is true only for :>.
		if(takeIf("->") || (delayed = takeIf(":>"))) {
			// The rule starts after its left side, so a filter sees the left side's nodes before
			// the rule's startNode.
			MNormal rule = start(new MNormal(delayed ? new MSymbol("RuleDelayed") : MExpr.RULEexpr));
			rule.add(lhs);
			// Right recursion: a -> b -> c reads as a -> (b -> c).
			rule.add(parseExpr());
			return end(rule);
		}
		return lhs;
	}

	// primary := (symbol | string | number | "{" args "}") { "[" args "]" }
	private MExpr parsePrimary() throws SyntaxError {
		SyntaxTokenizer.SyntaxRecord rec = take();
		String s = text.substring(rec.start, rec.start + rec.length);
		MExpr e;
		if(rec.type == SyntaxTokenizer.SYMBOL) {
			e = start(new MSymbol(s));
		} else if(rec.type == SyntaxTokenizer.STRING) {
			e = start(new MString(unescape(s)));
		} else if(rec.type == SyntaxTokenizer.NUMBER) {
			// Any number with a point is a real, kept as written, e.g. 1.10.
			e = start(s.indexOf('.') >= 0 ? new MReal(s) : new MInteger(s));
		} else if(s.equals("{")) {
			e = parseArgs(start(new MNormal(MExpr.LISTexpr)), "}");
		} else {
			// Any other token, such as ] or a comma where an expression belongs, stops reading at
			// that token.
			throw new SyntaxError(rec.start);
		}
		// Brackets chain: f[a][b] is a compound whose head is f[a].
		while(takeIf("["))
			e = parseArgs(start(new MNormal(e)), "]");
		return e;
	}

	// args := [ expr { "," expr } ] close
	private MExpr parseArgs(MNormal normal, String close) throws SyntaxError {
		// An empty list or argument sequence is allowed. A trailing comma is not, since parseExpr
		// then meets the closing token.
		if(!takeIf(close)) {
			do {
				normal.add(parseExpr());
			} while(takeIf(","));
			// Without the closing token, the error lies at the next token or at the end of the
			// text.
			if(!takeIf(close))
				throw new SyntaxError(position());
		}
		return end(normal);
	}

	private <T extends MExpr> T start(T expr) {
		if(filter != null)
			filter.startNode(expr);
		return expr;
	}

	private MExpr end(MNormal normal) {
		if(filter != null)
			filter.endNode(normal);
		return normal;
	}

	/** Returns where the next token starts, or the end of the text. */
	private int position() {
		return next < tokens.size() ? tokens.get(next).start : text.length();
	}

	private SyntaxTokenizer.SyntaxRecord take() throws SyntaxError {
		if(next >= tokens.size())
			throw new SyntaxError(text.length());
		return tokens.get(next++);
	}

	private boolean takeIf(String operator) {
		if(next < tokens.size()) {
			SyntaxTokenizer.SyntaxRecord rec = tokens.get(next);
			// Only operator tokens of exactly this text match. A string holding [, or a longer
			// operator token beginning with ->, does not count.
			if(rec.type == SyntaxTokenizer.OPERATOR && text.startsWith(operator, rec.start) && rec.length == operator.length()) {
				next++;
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns a quoted string token into its text: \n, \" and \\ are resolved, any other escape
	 * stays as written.
	 */
	private static String unescape(String s) {
		StringBuilder buf = new StringBuilder(s.length());
		// Starts at 1 and stops before the last character, which drops the surrounding quotes. The
		// token "a\"b" gives a"b.
		for(int i = 1; i < s.length() - 1; i++) {
			char c = s.charAt(i);
			if(c == '\\') {
				// An escape other than \n, \" and \\ keeps its backslash; \t gives the two
				// characters \ and t.
				c = s.charAt(++i);
				if(c == 'n')
					c = '\n';
				else if(c != '"' && c != '\\')
					buf.append('\\');
			}
			buf.append(c);
		}
		return buf.toString();
	}
}
