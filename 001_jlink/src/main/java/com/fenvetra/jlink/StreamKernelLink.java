package com.fenvetra.jlink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A KernelLink over any pair of byte streams. Both ends of a link use this class: a program
 * talking to the kernel, and the kernel side on its own stdin/stdout.
 * <p>
 * <b>Stream format.</b> The stream is a sequence of tokens. Each starts with one byte; numbers
 * are big-endian (java.io.DataOutputStream):
 * <pre>
 *  'F' (70)  int32 n     a function with n arguments; its head follows, then the n arguments
 *  '"' (34)  int32 len, len bytes of UTF-8    a string
 *  '#' (35)  int32 len, len bytes of UTF-8    a symbol (context-qualified name as given)
 *  '+' (43)  int64       an integer
 *  '*' (42)  float64     a real
 *  'E' (69)              end of packet, written by endPacket()
 *  'M' (77)  int32 code  a message (putMessage); it is taken out of the token order when read
 *                        and reported by messageReady()/getMessage()
 * </pre>
 * The first five bytes are the token types getNext() and getType() report (MLTKFUNC, MLTKSTR,
 * MLTKSYM, MLTKINT, MLTKREAL). A packet is one top-level expression followed by 'E'; packets
 * are functions whose head is a packet symbol (EvaluatePacket, ReturnPacket, TextPacket, ...,
 * KernelLinkCOM's ...PKT fields give their codes). nextPacket() reports a top-level expression
 * with any other head as EXPRESSIONPKT and leaves all of it to be read. Byte strings
 * (putByteString) go over as strings whose characters are the bytes 0-255. Arrays go over as nested List[...] functions, booleans as
 * the symbols True and False, null as the symbol Null, and any other Java object as the string
 * of its toString(). There is no handshake: a link is ready as soon as its streams are.
 * <p>
 * Marks are kept locally: tokens read after createMark() stay in memory until the mark is
 * destroyed, and seekMark() goes back to them. After a failure, error() gives its code and every
 * get or put throws until clearError(); a get of the wrong type consumes nothing.
 * <p>
 * evaluate(s) sends EvaluatePacket[ToExpression["s"]]. The evaluateTo... methods send:
 * <pre>
 *  evaluateToOutputForm  EvaluatePacket[ToString[ToExpression["s"], OutputForm, PageWidth -> n]]
 *  evaluateToInputForm   EvaluatePacket[ToString[ToExpression["s"], InputForm, PageWidth -> n]]
 *  evaluateToImage       EvaluatePacket[ExportString[ToExpression["s"], "PNG", ImageSize -> {w, h}, ImageResolution -> dpi]]
 *  evaluateToTypeset     EvaluatePacket[ExportString[ToString[ToExpression["s"], StandardForm|TraditionalForm, PageWidth -> n], "PNG"]]
 * </pre>
 * and read the answer of a ReturnPacket as a string (text forms) or a byte string (images). A
 * width, height or dpi of 0 leaves the choice to the kernel; there is no front end behind this
 * link, so useFE has no effect. On failure they return null and error() tells why.
 */
public class StreamKernelLink implements KernelLink
{
	/**
	 * 'E' (69) and 'M' (77) are no token types: peekContent skips ends and readAhead moves
	 * messages aside, so getNext() never returns either.
	 */
	static final int TK_END = 'E';
	static final int TK_MSG = 'M';

	/** Packet heads and their codes: 1, 2, ... in this order. */
	private static final Map<String,Integer> PACKETS = new HashMap<String,Integer>();
	static {
		// The order is significant: the position, from 1, is the packet code, so ReturnPacket 3,
		// EvaluatePacket 13 and ReturnExpressionPacket 16 match KernelLink. Inserting a name
		// renumbers all after it.
		String[] names = {"InputPacket", "TextPacket", "ReturnPacket", "ReturnTextPacket",
			"MessagePacket", "MenuPacket", "CallPacket", "InputNamePacket", "OutputNamePacket",
			"SyntaxPacket", "DisplayPacket", "DisplayEndPacket", "EvaluatePacket",
			"EnterTextPacket", "EnterExpressionPacket", "ReturnExpressionPacket", "SuspendPacket",
			"ResumePacket", "BeginDialogPacket", "EndDialogPacket", "InputStringPacket"};
		for (int i = 0; i < names.length; i++) {
			PACKETS.put(names[i], Integer.valueOf(i+1));
		}
	}

	/** One token read from the stream. */
	private static final class Token {
		/**
		 * argc holds a function's argument count or a message code; bytes and text a string or
		 * symbol; integer and real the numeric atoms.
		 */
		int kind;
		int argc;
		long integer;
		double real;
		byte[] bytes;
		String text;
	}

	private final DataInputStream in;
	private final DataOutputStream out;
	/** The launched kernel process, if MathLinkFactory started one; close() ends it. */
	Process process;
	/**
	 * Once set, dead stays true: clearError() refuses after the stream ended or failed, or after
	 * close().
	 */
	private boolean dead;
	private int errCode;
	private String errMsg;

	// read side: tokens read ahead or kept for marks; buffer.get(0) has the index bufStart
	private final ArrayList<Token> buffer = new ArrayList<Token>();
	/**
	 * pos and bufStart count tokens since the link began, messages not included; bufStart <= pos
	 * <= bufStart + buffer.size().
	 */
	private long bufStart;
	private long pos;
	/**
	 * marks maps each marked position to atBoundary there; markList has one entry per createMark,
	 * so two marks at one position are both counted.
	 */
	private final Map<Long,Boolean> marks = new HashMap<Long,Boolean>();
	private final ArrayList<Long> markList = new ArrayList<Long>();
	private final LinkedList<Integer> messages = new LinkedList<Integer>();
	/** The token getNext() returned, until the next read. */
	private Token fresh;
	/**
	 * Bytes of fresh already returned by getData.
	 */
	private int freshOffset;
	/** True when the next token read starts a new packet. */
	private boolean atBoundary = true;

	// write side: items still owed by each open function (head plus arguments)
	private final LinkedList<int[]> open = new LinkedList<int[]>();
	/**
	 * True once a complete top-level expression was put and before its 'E', so waitForAnswer knows
	 * to end the packet.
	 */
	private boolean unended;
	/**
	 * 0, or the MLTKFUNC, MLTKSTR or MLTKSYM token begun by putNext and not yet written.
	 */
	private int pendingPut;
	private ByteArrayOutputStream pieces;
	private int pieceSize;

public StreamKernelLink(InputStream is, OutputStream os) {
	in = new DataInputStream(new BufferedInputStream(is));
	// Output is buffered: puts reach the other side only on flush(), endPacket() or putMessage().
	out = new DataOutputStream(new BufferedOutputStream(os));
}

// ---------------------------------------------------------------- errors

private MathLinkException fail(int code, String msg) {
	// The recorded code makes check() throw on every later get and put until clearError().
	errCode = code;
	errMsg = msg;
	return new MathLinkException(code, msg);
}
private MathLinkException died(String msg, IOException e) {
	dead = true;
	errCode = MLEDEAD;
	errMsg = msg + (e == null || e.getMessage() == null ? "" : ": " + e.getMessage());
	return new MathLinkException(MLEDEAD, errMsg, e);
}
private void check() throws MathLinkException {
	if (errCode != MLEOK) {
		throw new MathLinkException(errCode, errorMessage());
	}
}
public int error() {
	return errCode;
}
public String errorMessage() {
	if (errMsg != null) {
		return errMsg;
	}
	switch (errCode) {
		case MLEOK: return "ok";
		case MLEDEAD: return "link died";
		case MLEGSEQ: return "data of another type than asked for is next on the link";
		case MLEPSEQ: return "put out of sequence";
		case MLECONNECT: return "link could not be started";
		default: return "error " + errCode;
	}
}
/**
 * Clears the error so the link can be used again; false (and the error stays) if the link died.
 */
public boolean clearError() {
	if (dead) {
		return false;
	}
	errCode = MLEOK;
	errMsg = null;
	return true;
}
public void setError(int err) {
	// Any nonzero code blocks the link like a failure, but dead is not set, so clearError() can
	// reset even an MLEDEAD set this way.
	errCode = err;
	errMsg = null;
}

// ---------------------------------------------------------------- reading tokens

private static String kindName(int kind) {
	switch (kind) {
		case MLTKFUNC: return "function";
		case MLTKSTR: return "string";
		case MLTKSYM: return "symbol";
		case MLTKINT: return "integer";
		case MLTKREAL: return "real";
		default: return "end of packet";
	}
}
/** Reads one token (a message token too) from the stream. */
private Token readFromStream() throws MathLinkException {
	try {
		int k = in.read();
		if (k == -1) {
			// read() gives -1 only at end of stream: the other side closed, so the link is dead.
			throw died("link closed by the other side", null);
		}
		Token t = new Token();
		t.kind = k;
		switch (k) {
			case MLTKFUNC: case TK_MSG:
				t.argc = in.readInt();
				break;
			case MLTKSTR: case MLTKSYM:
				t.bytes = new byte[in.readInt()];
				in.readFully(t.bytes);
				// Both forms are kept: getData hands out the raw UTF-8, getString the decoded
				// text.
				t.text = new String(t.bytes, StandardCharsets.UTF_8);
				break;
			case MLTKINT:
				t.integer = in.readLong();
				break;
			case MLTKREAL:
				t.real = in.readDouble();
				break;
			case TK_END:
				break;
			default:
				// After an unknown byte, later tokens can't be read in step, so the link dies.
				throw died("bad token byte " + k + " on link", null);
		}
		return t;
	} catch (EOFException e) {
		throw died("link closed by the other side", e);
	} catch (IOException e) {
		throw died("link read failed", e);
	}
}
/** Reads ahead one token into the buffer, or into the message queue. */
private void readAhead() throws MathLinkException {
	Token t = readFromStream();
	// Messages never enter the buffer, so they take no position and seekMark never goes back to
	// them.
	if (t.kind == TK_MSG) {
		messages.add(Integer.valueOf(t.argc));
	} else {
		buffer.add(t);
	}
}
private Token fetch(long p) throws MathLinkException {
	// Blocks reading the stream until position p is buffered.
	while (bufStart + buffer.size() <= p) {
		readAhead();
	}
	return buffer.get((int)(p - bufStart));
}
/** The next token of an expression, skipping ends of packets; not consumed. */
private Token peekContent() throws MathLinkException {
	check();
	// Ends of packets are skipped here but noted in atBoundary for newPacket().
	while (fetch(pos).kind == TK_END) {
		pos++;
		atBoundary = true;
	}
	return fetch(pos);
}
private void advance(int n) {
	pos += n;
	atBoundary = false;
	// Without marks, consumed tokens are dropped; while any mark is held, all stay so seekMark can
	// go back.
	if (markList.isEmpty()) {
		buffer.subList(0, (int)(pos - bufStart)).clear();
		bufStart = pos;
	}
}
private Token take() throws MathLinkException {
	Token t = peekContent();
	advance(1);
	return t;
}
/** Takes the atom getNext() returned, or the next token, if it is of one of the kinds. */
private Token takeAtom(int kind1, int kind2) throws MathLinkException {
	check();
	// An atom from getNext() was consumed already, so it is taken as is and pos does not move
	// again. After a function from getNext(), the next token is read instead.
	Token t = (fresh != null && fresh.kind != MLTKFUNC) ? fresh : peekContent();
	// The two kinds differ only for getDouble, which also takes an integer. On a mismatch nothing
	// is consumed and fresh stays, but the link is in error until clearError().
	if (t.kind != kind1 && t.kind != kind2) {
		throw fail(MLEGSEQ, "expected " + kindName(kind1) + " but " + kindName(t.kind) + " is next on the link");
	}
	if (t != fresh) {
		advance(1);
	}
	fresh = null;
	return t;
}

// ---------------------------------------------------------------- get

public int getNext() throws MathLinkException {
	// Cleared first, so a failed take() leaves no stale token behind.
	fresh = null;
	fresh = take();
	freshOffset = 0;
	return fresh.kind;
}
public int getType() throws MathLinkException {
	check();
	return fresh != null ? fresh.kind : peekContent().kind;
}
public int getArgCount() throws MathLinkException {
	check();
	if (fresh == null || fresh.kind != MLTKFUNC) {
		throw fail(MLEGSEQ, "getArgCount without a function from getNext");
	}
	return fresh.argc;
}
public int bytesToGet() throws MathLinkException {
	check();
	if (fresh == null || fresh.bytes == null) {
		throw fail(MLEGSEQ, "bytesToGet without a string or symbol from getNext");
	}
	// For a 10-byte string, two getData(4) calls leave 2.
	return fresh.bytes.length - freshOffset;
}
/**
 * Gets up to len bytes (UTF-8) of the string or symbol that getNext() returned.
 */
public byte[] getData(int len) throws MathLinkException {
	int n = Math.min(len, bytesToGet());
	byte[] b = new byte[n];
	System.arraycopy(fresh.bytes, freshOffset, b, 0, n);
	freshOffset += n;
	return b;
}
public String getString() throws MathLinkException {
	return takeAtom(MLTKSTR, MLTKSTR).text;
}
public String getSymbol() throws MathLinkException {
	return takeAtom(MLTKSYM, MLTKSYM).text;
}
public int getInteger() throws MathLinkException {
	// The 64-bit value is narrowed: 2^32 + 5 reads as 5.
	return (int)takeAtom(MLTKINT, MLTKINT).integer;
}
public double getDouble() throws MathLinkException {
	Token t = takeAtom(MLTKREAL, MLTKINT);
	return t.kind == MLTKINT ? (double)t.integer : t.real;
}
/**
 * Gets a string as bytes, one per character; characters above 255 become the missing value.
 */
public byte[] getByteString(int missing) throws MathLinkException {
	String s = getString();
	byte[] b = new byte[s.length()];
	for (int i = 0; i < b.length; i++) {
		char c = s.charAt(i);
		// A char above 255 becomes (byte)missing; the others keep their low 8 bits, so 200 gives
		// the byte -56.
		b[i] = (byte)(c > 255 ? missing : c);
	}
	return b;
}
/** The function token and its symbol head at the read position, or an error; consumes neither. */
private Token peekFunction(String f, int argCount) throws MathLinkException {
	fresh = null;
	Token t = peekContent();
	// The head is the token right after the function token; fetch may block until it arrives.
	Token h = t.kind == MLTKFUNC ? fetch(pos+1) : null;
	if (h == null || h.kind != MLTKSYM) {
		throw fail(MLEGSEQ, "expected a function with a symbol head but " + kindName(t.kind) + " is next on the link");
	}
	if (f != null && !f.equals(h.text)) {
		throw fail(MLEGSEQ, "expected function " + f + " but " + h.text + " is next on the link");
	}
	// argCount -1 accepts any count, and f null any symbol head.
	if (argCount >= 0 && t.argc != argCount) {
		throw fail(MLEGSEQ, "expected " + f + " with " + argCount + " arguments but it has " + t.argc);
	}
	return t;
}
public MLFunction getFunction() throws MathLinkException {
	Token t = peekFunction(null, -1);
	MLFunction mf = new MLFunction(fetch(pos+1).text, t.argc);
	// Consumes the function token and its symbol head; the arguments are left to read.
	advance(2);
	return mf;
}
public int checkFunction(String f) throws MathLinkException {
	Token t = peekFunction(f, -1);
	advance(2);
	return t.argc;
}
public void checkFunctionWithArgCount(String f, int argCount) throws MathLinkException {
	peekFunction(f, argCount);
	advance(2);
}
private Expr readExpr(Token t) throws MathLinkException {
	switch (t.kind) {
		case MLTKINT: return new Expr(t.integer);
		case MLTKREAL: return new Expr(t.real);
		case MLTKSTR: return new Expr(t.text);
		case MLTKSYM: return new Expr(Expr.SYMBOL, t.text);
		default:
			// The head comes before the arguments, as on the stream; the recursion goes as deep as
			// the expression is nested.
			Expr head = readExpr(take());
			Expr[] args = new Expr[t.argc];
			for (int i = 0; i < args.length; i++) {
				args[i] = readExpr(take());
			}
			return new Expr(head, args);
	}
}
/**
 * Reads a whole expression; after getNext() it is the one getNext() started.
 */
public Expr getExpr() throws MathLinkException {
	check();
	// After getNext() returned a function, fresh is that already consumed token, so its head and
	// arguments come next.
	Token t = fresh != null ? fresh : take();
	fresh = null;
	return readExpr(t);
}
public Expr peekExpr() throws MathLinkException {
	Token f = fresh;
	// The mark brings the position back after the read; fresh is restored because seekMark clears
	// it.
	long m = createMark();
	try {
		return getExpr();
	} finally {
		seekMark(m);
		destroyMark(m);
		fresh = f;
	}
}
private static Class<?> elementClass(int type) throws MathLinkException {
	switch (type) {
		case TYPE_BOOLEAN: return boolean.class;
		case TYPE_BYTE: return byte.class;
		case TYPE_CHAR: return char.class;
		case TYPE_SHORT: return short.class;
		case TYPE_INT: return int.class;
		case TYPE_LONG: return long.class;
		case TYPE_FLOAT: return float.class;
		case TYPE_DOUBLE: return double.class;
		case TYPE_STRING: return String.class;
		default: throw new MathLinkException(MLEGSEQ, "no array type " + type);
	}
}
private Object readElement(int type) throws MathLinkException {
	switch (type) {
		case TYPE_BOOLEAN:
			Token t = takeAtom(MLTKSYM, MLTKSYM);
			if (!t.text.equals("True") && !t.text.equals("False")) {
				throw fail(MLEGSEQ, "expected True or False but found " + t.text);
			}
			return Boolean.valueOf(t.text.equals("True"));
		case TYPE_BYTE: return Byte.valueOf((byte)getInteger());
		case TYPE_CHAR: return Character.valueOf((char)getInteger());
		case TYPE_SHORT: return Short.valueOf((short)getInteger());
		case TYPE_INT: return Integer.valueOf(getInteger());
		case TYPE_LONG: return Long.valueOf(takeAtom(MLTKINT, MLTKINT).integer);
		case TYPE_FLOAT: return Float.valueOf((float)getDouble());
		case TYPE_DOUBLE: return Double.valueOf(getDouble());
		default: return getString();
	}
}
/**
 * Reads a list (any head) of depth levels into a Java array of the given TYPE_ element type.
 */
public Object getArray(int type, int depth) throws MathLinkException {
	Class<?> elem = elementClass(type);
	fresh = null;
	Token t = peekContent();
	if (t.kind != MLTKFUNC) {
		throw fail(MLEGSEQ, "expected a list but " + kindName(t.kind) + " is next on the link");
	}
	advance(1);
	// The head is read and dropped, so f[1, 2] reads like {1, 2}.
	readExpr(take());
	// TYPE_INT with depth 2 gives component class int[] and an int[argc][]; the zero-size array
	// serves only to get the class. Each row is read on its own, so rows may differ in length.
	Class<?> comp = depth <= 1 ? elem : Array.newInstance(elem, new int[depth-1]).getClass();
	Object a = Array.newInstance(comp, t.argc);
	for (int i = 0; i < t.argc; i++) {
		Array.set(a, i, depth <= 1 ? readElement(type) : getArray(type, depth-1));
	}
	return a;
}
public int[] getIntArray1() throws MathLinkException {
	return (int[])getArray(TYPE_INT, 1);
}
public int[][] getIntArray2() throws MathLinkException {
	return (int[][])getArray(TYPE_INT, 2);
}
public double[] getDoubleArray1() throws MathLinkException {
	return (double[])getArray(TYPE_DOUBLE, 1);
}
public double[][] getDoubleArray2() throws MathLinkException {
	return (double[][])getArray(TYPE_DOUBLE, 2);
}
public String[] getStringArray1() throws MathLinkException {
	return (String[])getArray(TYPE_STRING, 1);
}
public String[][] getStringArray2() throws MathLinkException {
	return (String[][])getArray(TYPE_STRING, 2);
}
public boolean[] getBooleanArray1() throws MathLinkException {
	return (boolean[])getArray(TYPE_BOOLEAN, 1);
}
public boolean[][] getBooleanArray2() throws MathLinkException {
	return (boolean[][])getArray(TYPE_BOOLEAN, 2);
}

// ---------------------------------------------------------------- put

/** Takes one item of the open function, before a token is written. */
private void beginItem() throws MathLinkException {
	check();
	if (!open.isEmpty()) {
		// The token counts against the innermost open function; check() comes first, so nothing is
		// written while in error.
		open.getFirst()[0]--;
	}
}
/** Closes the functions that got all their items; a finished top-level expression awaits its end. */
private void endItem() {
	// One atom can finish several functions: in f[g[x]] the x closes g and then f.
	while (!open.isEmpty() && open.getFirst()[0] == 0) {
		open.removeFirst();
	}
	if (open.isEmpty()) {
		unended = true;
	}
}
private void writeFunction(int argCount) throws MathLinkException {
	beginItem();
	try {
		out.writeByte(MLTKFUNC);
		out.writeInt(argCount);
	} catch (IOException e) {
		throw died("link write failed", e);
	}
	// The head counts as an item, so f[] closes with its head and putFunction("f", 2) awaits three
	// tokens.
	open.addFirst(new int[] {argCount+1});
}
private void writeText(int kind, byte[] b) throws MathLinkException {
	beginItem();
	try {
		out.writeByte(kind);
		out.writeInt(b.length);
		out.write(b);
	} catch (IOException e) {
		throw died("link write failed", e);
	}
	endItem();
}
/** Writes an integer, or a real given as its Double.doubleToLongBits (as writeDouble does). */
private void writeAtom(int kind, long bits) throws MathLinkException {
	beginItem();
	try {
		out.writeByte(kind);
		// writeLong of the doubleToLongBits value puts the same 8 bytes as writeDouble.
		out.writeLong(bits);
	} catch (IOException e) {
		throw died("link write failed", e);
	}
	endItem();
}
public void put(int i) throws MathLinkException {
	writeAtom(MLTKINT, i);
}
public void put(double d) throws MathLinkException {
	writeAtom(MLTKREAL, Double.doubleToLongBits(d));
}
public void put(boolean b) throws MathLinkException {
	putSymbol(b ? "True" : "False");
}
/**
 * Puts null as the symbol Null, a String as a string, an Expr as its tree, a Number or Boolean
 * as its value, an array (of primitives or objects, any depth) as nested lists, and any other
 * object as the string of its toString().
 */
public void put(Object o) throws MathLinkException {
	if (o == null) {
		putSymbol("Null");
	} else if (o instanceof String) {
		writeText(MLTKSTR, ((String)o).getBytes(StandardCharsets.UTF_8));
	} else if (o instanceof Expr) {
		putExpr((Expr)o);
	} else if (o instanceof Boolean) {
		put(((Boolean)o).booleanValue());
	} else if (o instanceof Double || o instanceof Float) {
		put(((Number)o).doubleValue());
	} else if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
		writeAtom(MLTKINT, ((Number)o).longValue());
	} else if (o.getClass().isArray()) {
		// Array.get boxes primitive elements, so int[] {1, 2} goes as List[1, 2] and nested arrays
		// as nested lists.
		int n = Array.getLength(o);
		putFunction("List", n);
		for (int i = 0; i < n; i++) {
			put(Array.get(o, i));
		}
	} else {
		// Character, BigInteger and every other object not matched above go as the string of
		// toString(): the char 'a' arrives as the string "a".
		put(o.toString());
	}
}
private void putExpr(Expr e) throws MathLinkException {
	switch (e.type()) {
		case Expr.INTEGER: writeAtom(MLTKINT, e.asLong()); break;
		case Expr.REAL: put(e.asDouble()); break;
		case Expr.STRING: put(e.asString()); break;
		case Expr.SYMBOL: putSymbol(e.asString()); break;
		default:
			writeFunction(e.length());
			putExpr(e.head());
			for (int i = 1; i <= e.length(); i++) {
				putExpr(e.part(i));
			}
	}
}
public void putSymbol(String s) throws MathLinkException {
	writeText(MLTKSYM, s.getBytes(StandardCharsets.UTF_8));
}
public void putFunction(String f, int argCount) throws MathLinkException {
	writeFunction(argCount);
	putSymbol(f);
}
/**
 * Starts a token to be finished piecewise: MLTKFUNC by putArgCount (then the head), MLTKSTR or
 * MLTKSYM by putSize and putData. MLTKINT and MLTKREAL need nothing more than the put that follows.
 */
public void putNext(int type) throws MathLinkException {
	check();
	if (type != MLTKFUNC && type != MLTKSTR && type != MLTKSYM && type != MLTKINT && type != MLTKREAL) {
		throw fail(MLEPSEQ, "putNext of unknown type " + type);
	}
	// Integers and reals need no pending state; the put that follows writes them whole.
	pendingPut = (type == MLTKINT || type == MLTKREAL) ? 0 : type;
	pieces = null;
}
public void putArgCount(int argCount) throws MathLinkException {
	check();
	if (pendingPut != MLTKFUNC) {
		throw fail(MLEPSEQ, "putArgCount without putNext(MLTKFUNC)");
	}
	pendingPut = 0;
	writeFunction(argCount);
}
public void putSize(int len) throws MathLinkException {
	check();
	if (pendingPut != MLTKSTR && pendingPut != MLTKSYM) {
		throw fail(MLEPSEQ, "putSize without putNext of a string or symbol");
	}
	pieces = new ByteArrayOutputStream();
	pieceSize = len;
	// Writes at once when len is 0, so putSize(0) puts an empty string.
	putData(new byte[0], 0);
}
public void putData(byte[] data) throws MathLinkException {
	putData(data, data.length);
}
/**
 * Adds len bytes (UTF-8) to the string or symbol begun by putNext and putSize; the token is
 * written when all putSize bytes are there.
 */
public void putData(byte[] data, int len) throws MathLinkException {
	check();
	// Bytes past the putSize length are refused, none of them kept; the token is written only when
	// exactly full.
	if (pieces == null || pieces.size() + len > pieceSize) {
		throw fail(MLEPSEQ, "putData without putSize, or beyond its size");
	}
	pieces.write(data, 0, len);
	if (pieces.size() == pieceSize) {
		int kind = pendingPut;
		byte[] b = pieces.toByteArray();
		pendingPut = 0;
		pieces = null;
		writeText(kind, b);
	}
}
public int bytesToPut() throws MathLinkException {
	check();
	return pieces == null ? 0 : pieceSize - pieces.size();
}
/**
 * Puts the bytes as a string of characters 0-255 (read back with getByteString).
 */
public void putByteString(byte[] data) throws MathLinkException {
	// ISO-8859-1 maps each byte to the char of the same value 0-255; the stream carries UTF-8, so
	// a byte of 200 takes two bytes there.
	put(new String(data, StandardCharsets.ISO_8859_1));
}
public void endPacket() throws MathLinkException {
	check();
	try {
		out.writeByte(TK_END);
	} catch (IOException e) {
		throw died("link write failed", e);
	}
	// Counts of functions left unfinished are dropped; the next put starts a new top-level
	// expression.
	open.clear();
	unended = false;
	flush();
}
public void flush() throws MathLinkException {
	check();
	try {
		out.flush();
	} catch (IOException e) {
		throw died("link write failed", e);
	}
}

// ---------------------------------------------------------------- packets

/**
 * Reads the head of the next packet and returns its code, leaving its contents to be read. A
 * top-level expression that is not a packet gives EXPRESSIONPKT and is left whole.
 */
public int nextPacket() throws MathLinkException {
	fresh = null;
	Token t = peekContent();
	if (t.kind == MLTKFUNC) {
		Token h = fetch(pos+1);
		// A function whose head is no symbol, or an unknown symbol, is not a packet.
		Integer code = h.kind == MLTKSYM ? PACKETS.get(h.text) : null;
		if (code != null) {
			advance(2);
			return code.intValue();
		}
	}
	// Left unconsumed; clearing atBoundary makes newPacket() skip the whole expression through its
	// 'E'.
	atBoundary = false;
	return EXPRESSIONPKT;
}
/**
 * Skips the rest of the packet being read. Failures are left in error().
 */
public void newPacket() {
	fresh = null;
	try {
		// fetch, not peekContent, so the 'E' is seen and consumed; when already at a boundary
		// nothing is skipped.
		while (!atBoundary) {
			Token t = fetch(pos);
			advance(1);
			atBoundary = t.kind == TK_END;
		}
	} catch (MathLinkException e) {
		// error() tells why
	}
}
/**
 * Ends an expression put without endPacket, flushes, then reads packets up to the answer
 * (ReturnPacket, ReturnTextPacket or ReturnExpressionPacket), skipping all others. Returns the
 * answer's packet code, its contents left to read.
 */
public int waitForAnswer() throws MathLinkException {
	if (unended) {
		// The other side can't act on a packet before its 'E', so a pending expression is ended
		// first.
		endPacket();
	} else {
		flush();
	}
	while (true) {
		int pkt = nextPacket();
		if (pkt == RETURNPKT || pkt == RETURNTEXTPKT || pkt == RETURNEXPRPKT) {
			return pkt;
		}
		// Other packets, such as TextPacket or MessagePacket, are skipped whole.
		newPacket();
	}
}
public void discardAnswer() throws MathLinkException {
	waitForAnswer();
	newPacket();
}
public void evaluate(String s) throws MathLinkException {
	// Returns without waiting; read the answer with waitForAnswer() or drop it with
	// discardAnswer().
	putFunction("EvaluatePacket", 1);
	putFunction("ToExpression", 1);
	put(s);
	endPacket();
}
/** After a failed evaluateTo...: skips the rest of the answer, keeping the error. */
private void failed() {
	String msg = errorMessage();
	int code = errCode;
	// clearError() fails only on a dead link, where nothing is skipped. Otherwise the first
	// failure is put back after the skip, replacing any error the skip left.
	if (clearError()) {
		newPacket();
		errCode = code;
		errMsg = msg;
	}
}
private String evaluateToText(String s, String form, int pageWidth) {
	try {
		putFunction("EvaluatePacket", 1);
		// Three arguments: the expression, the form symbol and PageWidth -> pageWidth; the puts
		// below must match these counts.
		putFunction("ToString", 3);
		putFunction("ToExpression", 1);
		put(s);
		putSymbol(form);
		putFunction("Rule", 2);
		putSymbol("PageWidth");
		put(pageWidth);
		endPacket();
		waitForAnswer();
		String r = getString();
		newPacket();
		return r;
	} catch (MathLinkException e) {
		failed();
		return null;
	}
}
public String evaluateToOutputForm(String s, int pageWidth) {
	return evaluateToText(s, "OutputForm", pageWidth);
}
public String evaluateToInputForm(String s, int pageWidth) {
	return evaluateToText(s, "InputForm", pageWidth);
}
public byte[] evaluateToImage(String s, int width, int height) {
	return evaluateToImage(s, width, height, 0, false);
}
public byte[] evaluateToImage(String s, int width, int height, int dpi, boolean useFE) {
	try {
		putFunction("EvaluatePacket", 1);
		// Four arguments: the expression, "PNG", ImageSize -> {width, height} and ImageResolution
		// -> dpi.
		putFunction("ExportString", 4);
		putFunction("ToExpression", 1);
		put(s);
		put("PNG");
		putFunction("Rule", 2);
		putSymbol("ImageSize");
		putFunction("List", 2);
		put(width);
		put(height);
		putFunction("Rule", 2);
		putSymbol("ImageResolution");
		put(dpi);
		endPacket();
		return readImage();
	} catch (MathLinkException e) {
		failed();
		return null;
	}
}
public byte[] evaluateToTypeset(String s, int pageWidth, boolean useStdForm) {
	try {
		putFunction("EvaluatePacket", 1);
		// Two arguments: the ToString[...] text and "PNG".
		putFunction("ExportString", 2);
		putFunction("ToString", 3);
		putFunction("ToExpression", 1);
		put(s);
		putSymbol(useStdForm ? "StandardForm" : "TraditionalForm");
		putFunction("Rule", 2);
		putSymbol("PageWidth");
		put(pageWidth);
		put("PNG");
		endPacket();
		return readImage();
	} catch (MathLinkException e) {
		failed();
		return null;
	}
}
private byte[] readImage() throws MathLinkException {
	waitForAnswer();
	// The PNG comes as a byte string; a character above 255 would become 0.
	byte[] b = getByteString(0);
	newPacket();
	return b;
}

// ---------------------------------------------------------------- marks, messages, state

public long createMark() throws MathLinkException {
	check();
	// The mark is the token position itself; atBoundary is kept with it so seekMark restores
	// whether a packet starts there.
	marks.put(Long.valueOf(pos), Boolean.valueOf(atBoundary));
	markList.add(Long.valueOf(pos));
	return pos;
}
public void seekMark(long mark) {
	Boolean b = marks.get(Long.valueOf(mark));
	if (b == null) {
		// An unknown mark leaves the position alone and puts the link in error.
		fail(MLEGSEQ, "no such mark " + mark);
		return;
	}
	pos = mark;
	atBoundary = b.booleanValue();
	fresh = null;
}
public void destroyMark(long mark) {
	markList.remove(Long.valueOf(mark));
	// The map entry stays while another mark at the same position remains.
	if (!markList.contains(Long.valueOf(mark))) {
		marks.remove(Long.valueOf(mark));
	}
	// Tokens before the earliest remaining mark, or before pos if none, are dropped: with marks at
	// 5 and 9 and pos 12, destroying 5 drops those before 9.
	long first = pos;
	for (Long m : markList) {
		first = Math.min(first, m.longValue());
	}
	buffer.subList(0, (int)(first - bufStart)).clear();
	bufStart = first;
}
/**
 * Sends a message; it goes ahead of whatever the other side has not read yet.
 */
public void putMessage(int msg) throws MathLinkException {
	check();
	try {
		out.writeByte(TK_MSG);
		out.writeInt(msg);
		// Flushed at once so the other side sees the message without an endPacket(); anything put
		// before it is sent too.
		out.flush();
	} catch (IOException e) {
		throw died("link write failed", e);
	}
}
/** Reads ahead whatever is already available on the stream. */
private void readAvailable() throws MathLinkException {
	try {
		// Reads whole tokens, so one whose first byte is available is read to its end.
		while (in.available() > 0) {
			readAhead();
		}
	} catch (IOException e) {
		throw died("link read failed", e);
	}
}
public boolean messageReady() throws MathLinkException {
	check();
	readAvailable();
	return !messages.isEmpty();
}
/**
 * @return the oldest message received, or 0 if none is waiting
 */
public int getMessage() throws MathLinkException {
	check();
	readAvailable();
	return messages.isEmpty() ? 0 : messages.removeFirst().intValue();
}
/**
 * @return true if data can be read without waiting
 */
public boolean ready() throws MathLinkException {
	check();
	readAvailable();
	// Counts buffered tokens at pos, ends of packets included; messages don't count.
	return bufStart + buffer.size() > pos;
}
/**
 * Checks that the link is usable and flushes what was put; there is no handshake.
 */
public void connect() throws MathLinkException {
	flush();
}
/**
 * Closes both streams and ends a kernel process the link started; the link is dead afterwards.
 */
public void close() {
	// Marked dead first, so every later call throws MLEDEAD and clearError() refuses.
	died("link is closed", null);
	try {
		out.close();
	} catch (IOException e) {
		// the other side is gone already
	}
	try {
		in.close();
	} catch (IOException e) {
		// the other side is gone already
	}
	if (process != null) {
		// Only a link MathLinkFactory started has a process; links over other streams have none.
		process.destroy();
	}
}
}
