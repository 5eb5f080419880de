package com.dalvelia.ihe.server;

/**
 * An IHE server answered with an HTTP error status or could not be reached at all.
 */
public class IheServerExceptionHttpError extends Exception
{
	private static final long serialVersionUID = 1L;

	public IheServerExceptionHttpError(String message) { super(message); }
	public IheServerExceptionHttpError(String message, Throwable cause) { super(message, cause); }
}
