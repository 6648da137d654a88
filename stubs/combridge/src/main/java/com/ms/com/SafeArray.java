package com.ms.com;

/**
 * Stand-in for the COM bridge SafeArray of an old JVM (com.ms.com.SafeArray), which no current
 * JDK has. Holds a one-dimensional Java array with lower bound 0; only the members KernelLinkCOM
 * calls, and a constructor for each element type the tests and examples use. Its element type
 * code is the Variant VARTYPE of the elements. A toXArray for another element type than the one
 * held throws ClassCastException.
 */
public class SafeArray
{
	private final int vt;
	private final Object array;

private SafeArray(int vt, Object array) {
	this.vt = vt;
	this.array = array;
}
public SafeArray(int[] a) {
	this(Variant.VariantInt, a);
}
public SafeArray(double[] a) {
	this(Variant.VariantDouble, a);
}
public SafeArray(String[] a) {
	this(Variant.VariantString, a);
}
public SafeArray(Variant[] a) {
	this(Variant.VariantVariant, a);
}
/** The element type (a Variant type code). */
public int getvt() {
	return vt;
}
public int getNumDim() {
	return 1;
}
/** @param dim the dimension, from 1 (only 1 here) */
public int getLBound(int dim) {
	// Always 0, and dim is ignored. COM safe arrays can have other lower bounds and more
	// dimensions.
	return 0;
}
/** @param dim the dimension, from 1 (only 1 here) */
public int getUBound(int dim) {
	return java.lang.reflect.Array.getLength(array) - 1;
}
public short[] toShortArray() {
	return (short[])array;
}
public int[] toIntArray() {
	return (int[])array;
}
public float[] toFloatArray() {
	return (float[])array;
}
public double[] toDoubleArray() {
	return (double[])array;
}
public String[] toStringArray() {
	return (String[])array;
}
public boolean[] toBooleanArray() {
	return (boolean[])array;
}
public Variant[] toVariantArray() {
	return (Variant[])array;
}
public byte[] toByteArray() {
	return (byte[])array;
}
}
