package com.fenvetra.paclet.client;

/**
 * Represents an error in processing a new PacletSite file.
 * 
 * @see PacletSite
 * @see PacletSiteListener
 */
public class PacletSiteException extends Exception
{
	/**
	 * Constructs an exception with no paclet-specific information.
	 * 
	 * @param msg		Error message explaining the problem.
	 */
	public PacletSiteException(String msg)
	{
		// This form is used when there is no underlying exception, for example when a site file is
		// missing or a zip archive has no PacletSite.m.
		super(msg);
	}

	/**
	 * Constructs an exception with paclet-specific information, specifically
	 * another exception which was thrown.
	 * 
	 * @param msg	Error message explaining the problem.
	 * @param cause	The exception that caused this one.
	 **/
	public PacletSiteException(String msg, Throwable cause)
	{
		// doUpdate wraps the last read failure as the cause when contact fails or site data cannot
		// be parsed.
		super(msg, cause);
	}
}
