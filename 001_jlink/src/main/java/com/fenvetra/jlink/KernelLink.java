package com.fenvetra.jlink;

/**
 * A link to the kernel: writes expressions and packets to it and reads its answers.
 * The methods without a throws clause report failures through error() and errorMessage()
 * instead of throwing. StreamKernelLink is the implementation; MathLinkFactory creates one.
 */
public interface KernelLink
{
	/* packet codes, as nextPacket() and waitForAnswer() return them (the full set: KernelLinkCOM's ...PKT fields) */
	int EVALUATEPKT = 13;
	/**
	 * Packet codes are the positions, from 1, of the packet heads in StreamKernelLink.PACKETS:
	 * ReturnPacket is 3rd, EvaluatePacket 13th, ReturnExpressionPacket 16th.
	 */
	int RETURNPKT = 3;
	int RETURNTEXTPKT = 4;
	int RETURNEXPRPKT = 16;
	/** A top-level expression whose head is no packet head; the whole expression is left to read. */
	int EXPRESSIONPKT = 101;

	/* messages (putMessage, getMessage) */
	int MLABORTMESSAGE = 3;

	/* token types (getNext, getType, putNext) */
	int MLTKFUNC = 70;
	/**
	 * Each token type is the byte that starts the token on the stream: 'F' 70, '"' 34, '#' 35, '*'
	 * 42, '+' 43.
	 */
	int MLTKSTR = 34;
	int MLTKSYM = 35;
	int MLTKREAL = 42;
	int MLTKINT = 43;

	/* Java types for getArray */
	int TYPE_BOOLEAN = -1;
	/**
	 * These codes are negative and never clash with the positive token types.
	 */
	int TYPE_BYTE = -2;
	int TYPE_CHAR = -3;
	int TYPE_SHORT = -4;
	int TYPE_INT = -5;
	int TYPE_LONG = -6;
	int TYPE_FLOAT = -7;
	int TYPE_DOUBLE = -8;
	int TYPE_STRING = -9;

	/* error codes (error(), MathLinkException.getErrCode()) */
	int MLEOK = 0;
	/** the link died: its stream ended, failed or was closed */
	int MLEDEAD = 1;
	/** a get found data of another type, or another function, than asked for */
	int MLEGSEQ = 2;
	/** a put out of sequence (putData without putSize, an unknown putNext type) */
	int MLEPSEQ = 3;
	/** the link was asked to start something that could not be started */
	int MLECONNECT = 4;

	String getSymbol() throws MathLinkException;
	String getString() throws MathLinkException;
	/**
	 * The link's 64-bit integer is narrowed to int.
	 */
	int getInteger() throws MathLinkException;
	double getDouble() throws MathLinkException;
	byte[] getByteString(int missing) throws MathLinkException;
	MLFunction getFunction() throws MathLinkException;
	int checkFunction(String f) throws MathLinkException;
	void checkFunctionWithArgCount(String f, int argCount) throws MathLinkException;
	int getNext() throws MathLinkException;
	int getType() throws MathLinkException;
	int getArgCount() throws MathLinkException;
	int bytesToGet() throws MathLinkException;
	byte[] getData(int len) throws MathLinkException;
	Expr getExpr() throws MathLinkException;
	Expr peekExpr() throws MathLinkException;
	int[] getIntArray1() throws MathLinkException;
	int[][] getIntArray2() throws MathLinkException;
	double[] getDoubleArray1() throws MathLinkException;
	double[][] getDoubleArray2() throws MathLinkException;
	String[] getStringArray1() throws MathLinkException;
	String[][] getStringArray2() throws MathLinkException;
	boolean[] getBooleanArray1() throws MathLinkException;
	boolean[][] getBooleanArray2() throws MathLinkException;
	/**
	 * type is one of the TYPE_ codes; depth 1 gives a one-dimensional array, 2 an array of arrays.
	 */
	Object getArray(int type, int depth) throws MathLinkException;

	void put(int i) throws MathLinkException;
	void put(double d) throws MathLinkException;
	void put(boolean b) throws MathLinkException;
	void put(Object o) throws MathLinkException;
	void putSymbol(String s) throws MathLinkException;
	void putFunction(String f, int argCount) throws MathLinkException;
	void putNext(int type) throws MathLinkException;
	void putArgCount(int argCount) throws MathLinkException;
	void putSize(int len) throws MathLinkException;
	void putData(byte[] data) throws MathLinkException;
	void putData(byte[] data, int len) throws MathLinkException;
	int bytesToPut() throws MathLinkException;
	void putByteString(byte[] data) throws MathLinkException;
	void endPacket() throws MathLinkException;
	void flush() throws MathLinkException;

	int nextPacket() throws MathLinkException;
	void newPacket();
	int waitForAnswer() throws MathLinkException;
	void discardAnswer() throws MathLinkException;
	void evaluate(String s) throws MathLinkException;
	/**
	 * The evaluateTo methods return null on failure instead of throwing; error() and
	 * errorMessage() tell why.
	 */
	String evaluateToOutputForm(String s, int pageWidth);
	String evaluateToInputForm(String s, int pageWidth);
	byte[] evaluateToImage(String s, int width, int height);
	byte[] evaluateToImage(String s, int width, int height, int dpi, boolean useFE);
	byte[] evaluateToTypeset(String s, int pageWidth, boolean useStdForm);

	/**
	 * The mark is a read position for seekMark; until destroyMark, every token read after it stays
	 * in memory.
	 */
	long createMark() throws MathLinkException;
	void seekMark(long mark);
	void destroyMark(long mark);

	void putMessage(int msg) throws MathLinkException;
	boolean messageReady() throws MathLinkException;
	int getMessage() throws MathLinkException;
	boolean ready() throws MathLinkException;

	/**
	 * MLEOK (0) while the link is usable.
	 */
	int error();
	String errorMessage();
	boolean clearError();
	void setError(int err);

	void connect() throws MathLinkException;
	void close();
}
