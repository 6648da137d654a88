package com.ms.com;

/**
 * Stand-in for the COM bridge SafeArray of an old JVM (com.ms.com.SafeArray), which no current
 * JDK has. Holds a one-dimensional Java array with lower bound 0; only the members KernelLinkCOM
 * calls, and one constructor per element type. Its element type code is the Variant VARTYPE of
 * the elements. A toXArray for another element type than the one held throws
 * ClassCastException.
 */
public class SafeArray
{
	private final int vt;
	private final Object array;

private SafeArray(int vt, Object array) {
	this.vt = vt;
	this.array = array;
}
public SafeArray(short[] a) {
	this(Variant.VariantShort, a.clone());
}
public SafeArray(int[] a) {
	this(Variant.VariantInt, a.clone());
}
public SafeArray(float[] a) {
	this(Variant.VariantFloat, a.clone());
}
public SafeArray(double[] a) {
	this(Variant.VariantDouble, a.clone());
}
public SafeArray(String[] a) {
	this(Variant.VariantString, a.clone());
}
public SafeArray(boolean[] a) {
	this(Variant.VariantBoolean, a.clone());
}
public SafeArray(byte[] a) {
	this(Variant.VariantByte, a.clone());
}
public SafeArray(Variant[] a) {
	this(Variant.VariantVariant, a.clone());
}
/** The element type (a Variant type code). */
public int getvt() {
	return vt;
}
public int getNumDim() {
	return 1;
}
/** @param dim the dimension, from 1 */
public int getLBound(int dim) {
	checkDim(dim);
	return 0;
}
/** @param dim the dimension, from 1 */
public int getUBound(int dim) {
	checkDim(dim);
	return java.lang.reflect.Array.getLength(array) - 1;
}
private void checkDim(int dim) {
	if (dim != 1) {
		throw new IllegalArgumentException("no dimension " + dim);
	}
}
public short[] toShortArray() {
	return ((short[])array).clone();
}
public int[] toIntArray() {
	return ((int[])array).clone();
}
public float[] toFloatArray() {
	return ((float[])array).clone();
}
public double[] toDoubleArray() {
	return ((double[])array).clone();
}
public String[] toStringArray() {
	return ((String[])array).clone();
}
public boolean[] toBooleanArray() {
	return ((boolean[])array).clone();
}
public Variant[] toVariantArray() {
	return ((Variant[])array).clone();
}
public byte[] toByteArray() {
	return ((byte[])array).clone();
}
}
