package com.fenvetra.jlink;

/**
 * The head name and argument count of a function read from a link, the pair that
 * putFunction(String,int) writes.
 */
public class MLFunction
{
	public final String name;
	/**
	 * argCount counts the arguments only, not the head.
	 */
	public final int argCount;

public MLFunction(String name, int argCount) {
	this.name = name;
	this.argCount = argCount;
}
}
