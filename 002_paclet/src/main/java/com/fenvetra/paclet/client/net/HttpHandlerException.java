package com.fenvetra.paclet.client.net;

import java.net.HttpURLConnection;

/**
 * An HTTP request that failed. httpStatusCode holds the status the server answered, or 200 when
 * the request failed before any answer (no contact, transport error), which the callers read as
 * "could not contact the server".
 */
public class HttpHandlerException extends Exception
{
	/** The server's HTTP status, or 200 for a failure without an answer. */
	public int httpStatusCode;

	/**
	 * Constructs an exception for a server answer other than 200.
	 * 
	 * @param httpStatusCode	The status the server returned.
	 */
	public HttpHandlerException(int httpStatusCode)
	{
		super("The server answered with HTTP status " + httpStatusCode);
		this.httpStatusCode = httpStatusCode;
	}

	/**
	 * Constructs an exception for a request that got no answer.
	 * 
	 * @param cause	The exception that stopped the request.
	 */
	public HttpHandlerException(Exception cause)
	{
		super(cause.toString(), cause);
		// A missing answer is stored as 200, the one status the server-answer constructor is not
		// meant for.
		this.httpStatusCode = HttpURLConnection.HTTP_OK;
	}
}
