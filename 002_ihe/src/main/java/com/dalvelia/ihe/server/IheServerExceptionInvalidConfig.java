package com.dalvelia.ihe.server;

/**
 * The configuration of an IHE server is missing or unusable (for example no or a malformed URL).
 */
public class IheServerExceptionInvalidConfig extends Exception
{
	private static final long serialVersionUID = 1L;

	public IheServerExceptionInvalidConfig(String message) { super(message); }
	public IheServerExceptionInvalidConfig(String message, Throwable cause) { super(message, cause); }
}
