/*
 * Adapts a KernelLink held in ml for COM callers: nearly every method forwards its arguments and
 * result to ml unchanged, while the two put overloads turn COM Variant and SafeArray values into
 * link puts by switching on their type code. A client must bind ml with setLink or setStdLink
 * first; connect and activate both end in ml.connect(). Array Variants go through put(Variant,
 * String[]), which calls put(Variant) again for each element of a Variant array. Packet, token,
 * error and type codes are offered as public int fields readable from an instance.
 */
package com.fenvetra.jlink;

import com.ms.com.SafeArray;
import com.ms.com.Variant;

/**
 * Provides a COM-style API for the KernelLink interface.
 */

public class KernelLinkCOM {
	/**
	 * Target of all forwarding, replaced outright by setLink and setStdLink; it is null until one
	 * of them runs, so any earlier call fails with NullPointerException.
	 */
	private KernelLink ml;

	public java.lang.String PACKAGE_CONTEXT ="JLink`";
	/**
	 * Packet type codes; FIRSTUSERPKT to LASTUSERPKT bound the range 128 to 255, and FEPKT and
	 * EXPRESSIONPKT sit at 100 and 101, outside it.
	 */
	public int ILLEGALPKT = 0;
	public int CALLPKT = 7;
	public int EVALUATEPKT = 13;
	public int RETURNPKT = 3;
	public int INPUTNAMEPKT = 8;
	public int ENTERTEXTPKT = 14;
	public int ENTEREXPRPKT = 15;
	public int OUTPUTNAMEPKT = 9;
	public int RETURNTEXTPKT = 4;
	public int RETURNEXPRPKT = 16;
	public int DISPLAYPKT = 11;
	public int DISPLAYENDPKT = 12;
	public int MESSAGEPKT = 5;
	public int TEXTPKT = 2;
	public int INPUTPKT = 1;
	public int INPUTSTRPKT = 21;
	public int MENUPKT = 6;
	public int SYNTAXPKT = 10;
	public int SUSPENDPKT = 17;
	public int RESUMEPKT = 18;
	public int BEGINDLGPKT = 19;
	public int ENDDLGPKT = 20;
	public int FIRSTUSERPKT = 128;
	public int LASTUSERPKT = 255;

	public int FEPKT = 100;
	public int EXPRESSIONPKT = 101;

	public int MLTERMINATEMESSAGE = 1;
	public int MLINTERRUPTMESSAGE = 2;
	public int MLABORTMESSAGE = 3;

	/* MathLink-defined types of tokens */

	public int MLTKFUNC = 70;
	/**
	 * MLTKERR shares the value 0 with ILLEGALPKT and MLEOK, so a 0 must be read in light of the
	 * call that returned it.
	 */
	public int MLTKSTR = 34;
	public int MLTKSYM = 35;
	public int MLTKREAL = 42;
	public int MLTKINT = 43;
	public int MLTKERR = 0;   /* reserved for use by MathLink */

	/* default error codes */

	public int MLEOK = 0;			/* successful use of link */
	/**
	 * Codes from here on are MLEUSER plus an offset, so MLE_CREATION_FAILED is 1000 + 4 = 1004.
	 */
	public int MLEUSER = 1000;	/* first value available for user-defined codes */

	/* MathLink constants returned by error() */

	public int MLE_NON_ML_ERROR   =     MLEUSER;
	/**
	 * MLE_LINK_IS_NULL and MLE_NON_ML_ERROR both equal 1000, so an error code of 1000 cannot tell
	 * them apart.
	 */
	public int MLE_LINK_IS_NULL   =	    MLEUSER;
	public int MLE_OUT_OF_MEMORY  =    (MLEUSER + 1);
	public int MLE_ARRAY_TOO_SHALLOW =   (MLEUSER + 2);
	public int MLE_BAD_COMPLEX   =     (MLEUSER + 3);
	public int MLE_CREATION_FAILED =    (MLEUSER + 4);
	public int MLE_WRAPPED_EXCEPTION =   (MLEUSER + 5);


	// Types for MathLink "putNext" and "getNext" methods.
	public int TYPE_BOOLEAN   =       -1;
	/**
	 * All these type codes are negative, running from -1 to -9 with TYPE_COMPLEX at -13, which
	 * keeps them apart from the non-negative token and packet codes above.
	 */
	public int TYPE_BYTE = -2;
	public int TYPE_CHAR = -3;
	public int TYPE_SHORT = -4;
	public int TYPE_INT = -5;
	public int TYPE_LONG = -6;
	public int TYPE_FLOAT = -7;
	public int TYPE_DOUBLE =     -8;
	public int TYPE_STRING = -9;
	public int TYPE_COMPLEX = -13;

	/**
	 * Builds an unbound wrapper; setLink or setStdLink must run before any other method.
	 */
	public KernelLinkCOM() {
		super();
	}

	/**
	 * From here on most methods pass their arguments to ml and return its result as is, so a
	 * MathLinkException from the link reaches the COM caller unchanged.
	 */
	public java.lang.String[][] getStringArray2() throws MathLinkException  {
		return ml.getStringArray2();
	}
	public java.lang.String evaluateToInputForm(java.lang.String s, int pageWidth) {
		return ml.evaluateToInputForm(s,pageWidth);
	}
	public com.fenvetra.jlink.Expr peekExpr() throws MathLinkException  {
		return ml.peekExpr();
	}
	/**
	 * The long returned here is the handle that seekMark and destroyMark take back.
	 */
	public long createMark() throws MathLinkException  {
		return ml.createMark();
	}
	public java.lang.String getSymbol() throws MathLinkException  {
		return ml.getSymbol();
	}
	public void putSymbol(java.lang.String s) throws MathLinkException  {
		ml.putSymbol(s);
	}
	/**
	 * Any type code with the VariantArray bit set goes to the array overload whatever its element
	 * type; scalars map to the matching ml.put, and any type not listed is sent as the string from
	 * v.toString().
	 */
	public void put(com.ms.com.Variant v) throws MathLinkException  {
		int t = v.getvt();
		if ((t & Variant.VariantArray) != 0) {
			this.put(v,null);
		} else {
			switch (t) {
				// Type code 1 is handled like an empty Variant: both send ml.put(null).
				case Variant.VariantEmpty: case 1:
					ml.put(null);
					break;
				case Variant.VariantShort:
					ml.put(v.getShort());
					break;
				case Variant.VariantInt:
					ml.put(v.getInt());
					break;
				case Variant.VariantFloat:
					ml.put(v.getFloat());
					break;
				case Variant.VariantDouble:
					ml.put(v.getDouble());
					break;
				case Variant.VariantString:
					ml.put(v.getString());
					break;
				case 9:
					ml.put(v.getDispatch());
					break;
				case Variant.VariantBoolean:
					ml.put(v.getBoolean());
					break;
				case Variant.VariantByte:
					ml.put(v.getByte());
					break;
				default:
					ml.put(v.toString());
					break;
			}
		}
	}
	public boolean messageReady() throws MathLinkException  {
		return ml.messageReady();
	}
	public boolean[][] getBooleanArray2() throws MathLinkException  {
		return ml.getBooleanArray2();
	}
	/**
	 * Switches on the SafeArray's element type. Primitive and string arrays go to the matching
	 * ml.put after the SafeArray converts them, and Variant elements are sent one by one.
	 * put(Variant) calls this with null as the second argument.
	 */
	public void put(com.ms.com.Variant v, java.lang.String[] s) throws MathLinkException  {
		SafeArray sa = v.toSafeArray();
		int t = sa.getvt();
		int numDim = sa.getNumDim();
		int[] lbounds = new int[numDim];
		int[] ubounds = new int[numDim];
		// SafeArray dimensions are numbered from 1, so the bounds of dimension d are stored at
		// index d-1; for a 2-by-3 array numDim is 2 and each bound array gets two entries.
		for (int d = 1; d <= numDim; d++) {
			lbounds[d-1] = sa.getLBound(d);
			ubounds[d-1] = sa.getUBound(d);
		}
		switch (t) {
			case Variant.VariantEmpty: case 1:
				ml.put(null);
				break;
			case Variant.VariantShort:
				ml.put(sa.toShortArray());
				break;
			case Variant.VariantInt:
				ml.put(sa.toIntArray());
				break;
			case Variant.VariantFloat:
				ml.put(sa.toFloatArray());
				break;
			case Variant.VariantDouble:
				ml.put(sa.toDoubleArray());
				break;
			case Variant.VariantString:
				ml.put(sa.toStringArray());
				break;
			case Variant.VariantBoolean:
				ml.put(sa.toBooleanArray());
				break;
			// Variant elements are sent as a List head carrying the element count, then each
			// element through put(Variant); for elements 1, "a", 2.5 this sends
			// putFunction("List",3) followed by three scalar puts. An element that itself holds an
			// array comes back through this method.
			case Variant.VariantVariant: case 16396:
				Variant[] vArray = sa.toVariantArray();
				ml.putFunction("List",vArray.length);
				for (int i = 0; i < vArray.length; i++) {
					this.put(vArray[i]);
				}
				break;
			case Variant.VariantByte:
				ml.put(sa.toByteArray());
				break;
			// Unlisted element types send the whole value as one string from v.toString(), not
			// element by element.
			default:
				ml.put(v.toString());
				break;
		}
	}
	public void endPacket() throws MathLinkException  {
		ml.endPacket();
	}
	public int bytesToGet() throws MathLinkException  {
		return ml.bytesToGet();
	}
	public java.lang.String getString() throws MathLinkException  {
		return ml.getString();
	}
	public int getNext() throws MathLinkException  {
		return ml.getNext();
	}
	public void putNext(int type) throws MathLinkException  {
		ml.putNext(type);
	}
	public void destroyMark(long mark) {
		ml.destroyMark(mark);
	}
	public byte[] evaluateToImage(java.lang.String s, int width, int height) {
		return ml.evaluateToImage(s,width,height);
	}
	/**
	 * Same as the three-argument form but also forwards dpi and useFE; neither overload declares
	 * MathLinkException.
	 */
	public byte[] evaluateToImage(java.lang.String s, int width, int height, int dpi, boolean useFE) {
		return ml.evaluateToImage(s,width,height,dpi,useFE);
	}
	public Object getArray(int type, int depth) throws MathLinkException  {
		return ml.getArray(type,depth);
	}
	public int getMessage() throws MathLinkException  {
		return ml.getMessage();
	}
	public void putMessage(int msg) throws MathLinkException  {
		ml.putMessage(msg);
	}
	public void putData(byte[] data) throws MathLinkException  {
		ml.putData(data);
	}
	public void evaluate(java.lang.String s) throws MathLinkException  {
		ml.evaluate(s);
	}
	/**
	 * Same effect as connect(): both reach ml.connect().
	 */
	public void activate() throws MathLinkException  {
		connect();
	}
	public int getArgCount() throws MathLinkException  {
		return ml.getArgCount();
	}
	public void putArgCount(int argCount) throws MathLinkException  {
		ml.putArgCount(argCount);
	}
	public void putData(byte[] data, int len) throws MathLinkException  {
		ml.putData(data,len);
	}
	public byte[] getData(int len) throws MathLinkException  {
		return ml.getData(len);
	}
	public int getType() throws MathLinkException  {
		return ml.getType();
	}
	public java.lang.String errorMessage() {
		return ml.errorMessage();
	}
	public void putSize(int len) throws MathLinkException  {
		ml.putSize(len);
	}
	public void flush() throws MathLinkException  {
		ml.flush();
	}
	public byte[] getByteString(int missing) throws MathLinkException  {
		return ml.getByteString(missing);
	}
	public void putByteString(byte[] data) throws MathLinkException  {
		ml.putByteString(data);
	}
	public int waitForAnswer() throws MathLinkException  {
		return ml.waitForAnswer();
	}
	public void discardAnswer() throws MathLinkException  {
		ml.discardAnswer();
	}
	public void seekMark(long mark) {
		ml.seekMark(mark);
	}
	public void close() {
		ml.close();
	}
	public int checkFunction(java.lang.String s) throws MathLinkException  {
		return ml.checkFunction(s);
	}
	public int[] getIntArray1() throws MathLinkException  {
		return ml.getIntArray1();
	}
	public double[] getDoubleArray1() throws MathLinkException  {
		return ml.getDoubleArray1();
	}
	public byte[] evaluateToTypeset(java.lang.String s, int pageWidth, boolean useStdForm) {
		return ml.evaluateToTypeset(s,pageWidth,useStdForm);
	}
	public int nextPacket() throws MathLinkException  {
		return ml.nextPacket();
	}
	public java.lang.String[] getStringArray1() throws MathLinkException  {
		return ml.getStringArray1();
	}
	public void checkFunctionWithArgCount(java.lang.String s, int argCount) throws MathLinkException  {
		ml.checkFunctionWithArgCount(s,argCount);
	}
	public java.lang.String evaluateToOutputForm(java.lang.String s, int pageWidth) {
		return ml.evaluateToOutputForm(s,pageWidth);
	}
	public boolean[] getBooleanArray1() throws MathLinkException  {
		return ml.getBooleanArray1();
	}
	public int bytesToPut() throws MathLinkException  {
		return ml.bytesToPut();
	}
	public void newPacket() {
		ml.newPacket();
	}
	/**
	 * Rebinds the wrapper to the link StdLink.getLink() returns, and every later call goes there.
	 */
	public void setStdLink() throws MathLinkException  {
		ml = StdLink.getLink();
	}
	public boolean clearError() {
		return ml.clearError();
	}
	public com.fenvetra.jlink.MLFunction getFunction() throws MathLinkException  {
		return ml.getFunction();
	}
	public void putFunction(java.lang.String s, int argCount) throws MathLinkException  {
		ml.putFunction(s,argCount);
	}
	public int getInteger() throws MathLinkException  {
		return ml.getInteger();
	}
	public boolean ready() throws MathLinkException  {
		return ml.ready();
	}
	public com.fenvetra.jlink.Expr getExpr() throws MathLinkException  {
		return ml.getExpr();
	}
	/**
	 * Builds a new link from the string s through MathLinkFactory; if creation throws, the
	 * assignment never happens and ml keeps its previous value.
	 */
	public void setLink(java.lang.String s) throws MathLinkException  {
		ml = MathLinkFactory.createKernelLink(s);
	}
	public int[][] getIntArray2() throws MathLinkException  {
		return ml.getIntArray2();
	}
	public int error() {
		return ml.error();
	}
	public void setError(int err) {
		ml.setError(err);
	}
	public double[][] getDoubleArray2() throws MathLinkException  {
		return ml.getDoubleArray2();
	}
	public double getDouble() throws MathLinkException  {
		return ml.getDouble();
	}
	public void connect() throws MathLinkException  {
		ml.connect();
	}
}
