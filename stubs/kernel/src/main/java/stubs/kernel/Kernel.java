package stubs.kernel;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.StreamKernelLink;
import com.fenvetra.jlink.ui.SyntaxTokenizer;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexprparser.MExprParser;

/**
 * Stand-in for the kernel: the computation engine that
 * <code>MathLinkFactory.createKernelLink("-linkmode launch -linkname '...'")</code> starts. It
 * speaks the link's stream format over its own stdin/stdout with StreamKernelLink, and writes
 * every packet it receives to stderr.
 * <p>
 * An EvaluatePacket, or a bare top-level expression, is answered with a ReturnPacket holding its
 * value; other packets are skipped. Evaluation: arguments first, then
 * <ul>
 * <li>ToExpression["text"] reads the text. -&gt; :&gt; + - * / ^ and a leading - are read here (at
 * the top level and inside parentheses); every operand between them is read by MExprParser
 * (symbols, numbers, strings, h[...], {...}), so operators inside [...] or {...} are not read.
 * Text that can't be read gives $Failed.</li>
 * <li>Plus, Times, Subtract, Divide, Power and Minus of numbers are computed: exact on integers
 * and Rational[p, q], in doubles as soon as a real takes part. A result beyond 64-bit integers or
 * a division by zero leaves the expression as it is.</li>
 * <li>ToString[e, form, ...] gives e's text: InputForm quotes strings, any other form doesn't.</li>
 * <li>ExportString[e, "PNG", ...] gives a PNG of e's text (a string's own characters), as a
 * string of characters 0-255; ImageSize -&gt; {w, h} sets its size if both are above 0.</li>
 * <li>PacletManager`Package`passwordDialog[...] gives {user, password} as given at start
 * (arguments <code>user password</code>), else $Canceled.</li>
 * </ul>
 * Anything else comes back as it is, with its arguments evaluated. The program ends when its
 * link is closed.
 */
public class Kernel {

	private static final Expr FAILED = new Expr(Expr.SYMBOL, "$Failed");

	private final String user;
	private final String password;

	public Kernel(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) {
		System.setProperty("java.awt.headless", "true");
		Kernel kernel = args.length >= 2 ? new Kernel(args[0], args[1]) : new Kernel(null, null);
		KernelLink link = new StreamKernelLink(new FileInputStream(FileDescriptor.in), new FileOutputStream(FileDescriptor.out));
		try {
			while (true) {
				System.err.println("kernel received: " + link.peekExpr());
				int pkt = link.nextPacket();
				// Only evaluation and bare expression packets get an answer; the kernel this
				// stands in for also answers text-entry packets.
				if (pkt != KernelLink.EVALUATEPKT && pkt != KernelLink.EXPRESSIONPKT) {
					link.newPacket();
					continue;
				}
				Expr e = link.getExpr();
				link.newPacket();
				link.putFunction("ReturnPacket", 1);
				Expr value;
				try {
					value = kernel.evaluate(e);
				} catch (RuntimeException x) {
					System.err.println("kernel: " + x);
					value = FAILED;
				}
				link.put(value);
				link.endPacket();
			}
		} catch (MathLinkException e) {
			if (e.getErrCode() != KernelLink.MLEDEAD) {
				System.err.println("kernel: " + e.getMessage());
				System.exit(1);
			}
		}
	}

	/** Evaluates an expression as described in the class comment. */
	public Expr evaluate(Expr e) {
		if (e.atomQ()) {
			return e;
		}
		Expr head = evaluate(e.head());
		Expr[] a = e.args();
		for (int i = 0; i < a.length; i++) {
			a[i] = evaluate(a[i]);
		}
		String h = head.symbolQ() ? head.asString() : "";
		if (h.equals("ToExpression") && a.length == 1 && a[0].stringQ()) {
			return evaluate(read(a[0].asString()));
		} else if (h.equals("ToString") && a.length >= 1) {
			return new Expr(text(a[0], a.length > 1 && a[1].toString().equals("InputForm")));
		} else if (h.equals("ExportString") && a.length >= 2 && a[1].stringQ() && a[1].asString().equals("PNG")) {
			return new Expr(png(text(a[0], false), a));
		} else if (h.equals("PacletManager`Package`passwordDialog")) {
			return user == null ? new Expr(Expr.SYMBOL, "$Canceled") : new Expr(Expr.SYM_LIST, new Expr[] {new Expr(user), new Expr(password)});
		}
		Expr n = arithmetic(h, a);
		// Unlike the real kernel, a Subtract, Divide or Minus that can't be computed stays as
		// read, rather than being rewritten into Plus and Times.
		return n != null ? n : new Expr(head, a);
	}

	// ---------------------------------------------------------------- arithmetic

	private static Expr arithmetic(String h, Expr[] a) {
		for (Expr x : a) {
			if (!x.integerQ() && !x.realQ() && exact(x) == null) {
				return null;
			}
		}
		try {
			if ((h.equals("Plus") || h.equals("Times")) && a.length > 0) {
				Expr r = a[0];
				for (int i = 1; i < a.length; i++) {
					r = h.equals("Plus") ? plus(r, a[i]) : times(r, a[i]);
				}
				return r;
			} else if (h.equals("Minus") && a.length == 1) {
				return times(new Expr(-1), a[0]);
			} else if (h.equals("Subtract") && a.length == 2) {
				return plus(a[0], times(new Expr(-1), a[1]));
			} else if (h.equals("Divide") && a.length == 2) {
				// Division by zero throws here and leaves the expression unevaluated; the real
				// kernel gives ComplexInfinity.
				return times(a[0], power(a[1], new Expr(-1)));
			} else if (h.equals("Power") && a.length == 2) {
				return power(a[0], a[1]);
			}
		} catch (ArithmeticException e) {
			// overflow or division by zero: left unevaluated
		}
		return null;
	}

	/** {p, q} for an integer or Rational[p, q]; null for a real. */
	private static BigInteger[] exact(Expr x) {
		if (x.integerQ()) {
			return new BigInteger[] {BigInteger.valueOf(x.asLong()), BigInteger.ONE};
		} else if (x.toString().startsWith("Rational[") && x.length() == 2 && x.part(1).integerQ() && x.part(2).integerQ()) {
			return new BigInteger[] {BigInteger.valueOf(x.part(1).asLong()), BigInteger.valueOf(x.part(2).asLong())};
		}
		return null;
	}

	private static double real(Expr x) {
		BigInteger[] r = exact(x);
		return r == null ? x.asDouble() : r[0].doubleValue() / r[1].doubleValue();
	}

	/** p/q in lowest terms: an integer, or Rational[p, q] with q > 1. */
	private static Expr number(BigInteger p, BigInteger q) {
		// Results are limited to 64-bit integers. Past them longValueExact throws and the
		// expression is left unevaluated, where the real kernel has integers of any size.
		BigInteger g = p.gcd(q).multiply(BigInteger.valueOf(q.signum()));
		p = p.divide(g);
		q = q.divide(g);
		return q.equals(BigInteger.ONE) ? new Expr(p.longValueExact())
			: new Expr(new Expr(Expr.SYMBOL, "Rational"), new Expr[] {new Expr(p.longValueExact()), new Expr(q.longValueExact())});
	}

	private static Expr plus(Expr x, Expr y) {
		BigInteger[] a = exact(x), b = exact(y);
		return a != null && b != null ? number(a[0].multiply(b[1]).add(b[0].multiply(a[1])), a[1].multiply(b[1]))
			: new Expr(real(x) + real(y));
	}

	private static Expr times(Expr x, Expr y) {
		BigInteger[] a = exact(x), b = exact(y);
		return a != null && b != null ? number(a[0].multiply(b[0]), a[1].multiply(b[1])) : new Expr(real(x) * real(y));
	}

	private static Expr power(Expr x, Expr y) {
		BigInteger[] a = exact(x);
		if (a != null && y.integerQ()) {
			int n = Math.toIntExact(Math.abs(y.asLong()));
			BigInteger p = a[0].pow(n), q = a[1].pow(n);
			return y.asLong() >= 0 ? number(p, q) : number(q, p);
		}
		double d = Math.pow(real(x), real(y));
		// A power whose result is NaN, such as a negative base to 0.5, stays unevaluated; the real
		// kernel gives a complex number.
		return Double.isNaN(d) ? null : new Expr(d);
	}

	// ---------------------------------------------------------------- reading text

	/**
	 * Reads text input: rules, sums, products, quotients, powers and signs of operands read by
	 * MExprParser; $Failed if it can't be read.
	 */
	static Expr read(String text) {
		Reader r = new Reader(text);
		try {
			Expr e = r.rule();
			if (r.next < r.tokens.size()) {
				throw new IOException("unexpected " + r.token(r.next));
			}
			return e;
		} catch (IOException | RuntimeException e) {
			System.err.println("kernel: can't read " + text + ": " + e.getMessage());
			return FAILED;
		}
	}

	/** A precedence reader over the tokens of SyntaxTokenizer. */
	private static final class Reader {
		final String text;
		final ArrayList<SyntaxTokenizer.SyntaxRecord> tokens = new ArrayList<SyntaxTokenizer.SyntaxRecord>();
		int next;

		Reader(String text) {
			this.text = text;
			SyntaxTokenizer t = new SyntaxTokenizer();
			t.setText(text);
			while (t.hasMoreRecords()) {
				SyntaxTokenizer.SyntaxRecord rec = t.getNextRecord();
				if (rec.type != SyntaxTokenizer.COMMENT) {
					tokens.add(rec);
				}
			}
		}

		String token(int i) {
			SyntaxTokenizer.SyntaxRecord rec = tokens.get(i);
			return text.substring(rec.start, rec.start + rec.length);
		}

		/** Takes the next token if it is one of the operators (one character each). */
		String take(String operators) {
			if (next < tokens.size() && tokens.get(next).type == SyntaxTokenizer.OPERATOR) {
				String s = token(next);
				if (s.length() == 1 && operators.contains(s)) {
					next++;
					return s;
				}
			}
			return null;
		}

		Expr rule() throws IOException {
			Expr e = sum();
			for (String op : new String[] {"->", ":>"}) {
				if (next < tokens.size() && token(next).equals(op)) {
					next++;
					return apply(op.equals("->") ? "Rule" : "RuleDelayed", e, rule());
				}
			}
			return e;
		}

		Expr sum() throws IOException {
			Expr e = product();
			for (String op; (op = take("+-")) != null;) {
				e = op.equals("+") ? flat("Plus", e, product()) : apply("Subtract", e, product());
			}
			return e;
		}

		Expr product() throws IOException {
			Expr e = sign();
			for (String op; (op = take("*/")) != null;) {
				e = op.equals("*") ? flat("Times", e, sign()) : apply("Divide", e, sign());
			}
			return e;
		}

		Expr sign() throws IOException {
			return take("-") != null ? apply("Minus", sign()) : power();
		}

		Expr power() throws IOException {
			Expr e = operand();
			return take("^") != null ? apply("Power", e, sign()) : e;
		}

		/** ( sum ), or the tokens up to the next operator outside brackets, read by MExprParser. */
		Expr operand() throws IOException {
			if (take("(") != null) {
				Expr e = rule();
				if (take(")") == null) {
					throw new IOException("missing )");
				}
				return e;
			}
			int first = next;
			for (int depth = 0; next < tokens.size(); next++) {
				String s = token(next);
				if (tokens.get(next).type == SyntaxTokenizer.OPERATOR) {
					if (depth == 0 && (s.length() == 1 && "+-*/^)".contains(s) || s.equals("->") || s.equals(":>"))) {
						break;
					}
					depth += "[{(".contains(s) ? 1 : "]})".contains(s) ? -1 : 0;
				}
			}
			if (next == first) {
				throw new IOException(next < tokens.size() ? "unexpected " + token(next) : "incomplete input");
			}
			int end = tokens.get(next-1).start + tokens.get(next-1).length;
			MExprParser parser = new MExprParser();
			MExpr[] read = parser.generate(new StringReader(text.substring(tokens.get(first).start, end)));
			if (parser.isParseError() || read.length != 1) {
				throw new IOException("syntax error in " + text.substring(tokens.get(first).start, end));
			}
			return convert(read[0]);
		}

		static Expr apply(String f, Expr... args) {
			return new Expr(new Expr(Expr.SYMBOL, f), args);
		}

		/** f[x, y], with the arguments of x spliced in when x is an f[...] too. */
		static Expr flat(String f, Expr x, Expr y) {
			if (!x.atomQ() && x.head().toString().equals(f)) {
				Expr[] a = java.util.Arrays.copyOf(x.args(), x.length() + 1);
				a[a.length-1] = y;
				return apply(f, a);
			}
			return apply(f, x, y);
		}

		static Expr convert(MExpr m) {
			if (m instanceof MInteger) {
				return new Expr(Expr.INTEGER, m.toString());
			} else if (m instanceof MReal) {
				return new Expr(Expr.REAL, m.toString());
			} else if (m instanceof MString) {
				return new Expr(((MString)m).toJavaString());
			} else if (m instanceof MSymbol) {
				return new Expr(Expr.SYMBOL, m.toString());
			}
			Expr[] a = new Expr[m.length()];
			for (int i = 0; i < a.length; i++) {
				a[i] = convert(m.part(i+1));
			}
			return new Expr(convert(m.head()), a);
		}
	}

	// ---------------------------------------------------------------- output

	/** The text of e: InputForm (strings quoted) or OutputForm (strings as they are). */
	static String text(Expr e, boolean input) {
		if (e.stringQ()) {
			return input ? e.toString() : e.asString();
		} else if (e.atomQ() || input) {
			return e.toString();
		}
		StringBuilder sb = new StringBuilder(e.listQ() ? "{" : text(e.head(), false) + "[");
		for (int i = 1; i <= e.length(); i++) {
			sb.append(i > 1 ? ", " : "").append(text(e.part(i), false));
		}
		return sb.append(e.listQ() ? "}" : "]").toString();
	}

	/** A PNG of the text, as a string of characters 0-255; the size from ImageSize -> {w, h} in the options. */
	static String png(String text, Expr[] options) {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(font);
		int w = fm.stringWidth(text) + 8, h = fm.getHeight() + 8;
		for (Expr o : options) {
			Expr size = o.toString().startsWith("Rule[ImageSize, ") ? o.part(2) : null;
			if (size != null && size.listQ() && size.length() == 2 && size.part(1).integerQ() && size.part(2).integerQ()
					&& size.part(1).asLong() > 0 && size.part(2).asLong() > 0) {
				w = (int)size.part(1).asLong();
				h = (int)size.part(2).asLong();
			}
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLACK);
		g.setFont(font);
		g.drawString(text, 4, 4 + fm.getAscent());
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", b);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
