package com.fenvetra.jlink;

/**
 * Thrown when a link operation fails: the link died or was closed, data of another type than
 * asked for is next on the link, or the link was left in an error state (see KernelLink.error()).
 */
public class MathLinkException extends Exception
{
	/**
	 * One of the error codes of KernelLink (MLEDEAD, MLEGSEQ, ...).
	 */
	private int errCode;

/**
 * The code lets callers tell a dead link (MLEDEAD), which clearError() can't reset, from other
 * failures.
 */
public MathLinkException(int errCode, String message) {
	super(message);
	this.errCode = errCode;
}
public MathLinkException(int errCode, String message, Throwable cause) {
	super(message, cause);
	this.errCode = errCode;
}
/**
 * @return the error code the link reported
 */
public int getErrCode() {
	return errCode;
}
}
