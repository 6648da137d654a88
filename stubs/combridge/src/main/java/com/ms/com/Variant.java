package com.ms.com;

/**
 * Stand-in for the COM bridge Variant of an old JVM (com.ms.com.Variant), which no current JDK
 * has. A value holder with only the members KernelLinkCOM calls, the VARTYPE codes of the values
 * it holds, and one constructor per kind of value. A getter for another type than the one held
 * throws ClassCastException.
 */
public class Variant
{
	public static final short VariantEmpty = 0;
	public static final short VariantShort = 2;
	public static final short VariantInt = 3;
	public static final short VariantFloat = 4;
	public static final short VariantDouble = 5;
	public static final short VariantString = 8;
	public static final short VariantBoolean = 11;
	public static final short VariantVariant = 12;
	public static final short VariantByte = 17;
	public static final short VariantArray = 0x2000;

	private final int vt;
	private final Object value;

/** An empty Variant (VariantEmpty). */
public Variant() {
	this(VariantEmpty, null);
}
private Variant(int vt, Object value) {
	this.vt = vt;
	this.value = value;
}
public Variant(short s) {
	this(VariantShort, Short.valueOf(s));
}
public Variant(int i) {
	this(VariantInt, Integer.valueOf(i));
}
public Variant(float f) {
	this(VariantFloat, Float.valueOf(f));
}
public Variant(double d) {
	this(VariantDouble, Double.valueOf(d));
}
public Variant(String s) {
	this(VariantString, s);
}
public Variant(boolean b) {
	this(VariantBoolean, Boolean.valueOf(b));
}
public Variant(byte b) {
	this(VariantByte, Byte.valueOf(b));
}
/** An array Variant: its type is VariantArray plus the array's element type. */
public Variant(SafeArray sa) {
	this(VariantArray | sa.getvt(), sa);
}
public int getvt() {
	return vt;
}
public short getShort() {
	return ((Short)value).shortValue();
}
public int getInt() {
	return ((Integer)value).intValue();
}
public float getFloat() {
	return ((Float)value).floatValue();
}
public double getDouble() {
	return ((Double)value).doubleValue();
}
public String getString() {
	return (String)value;
}
public Object getDispatch() {
	return value;
}
public boolean getBoolean() {
	return ((Boolean)value).booleanValue();
}
public byte getByte() {
	return ((Byte)value).byteValue();
}
public SafeArray toSafeArray() {
	return (SafeArray)value;
}
/** The held value's string form ("" when empty or null). */
public String toString() {
	return value == null ? "" : value.toString();
}
}
