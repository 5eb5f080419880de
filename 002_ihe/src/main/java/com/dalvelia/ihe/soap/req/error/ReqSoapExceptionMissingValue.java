package com.dalvelia.ihe.soap.req.error;

/**
 * A value that the XDS.b metadata requires is missing from a request.
 */
public class ReqSoapExceptionMissingValue extends Exception
{
	private static final long serialVersionUID = 1L;

	public ReqSoapExceptionMissingValue(String valueName)
	{
		super("Missing required value: " + valueName);
	}
}
