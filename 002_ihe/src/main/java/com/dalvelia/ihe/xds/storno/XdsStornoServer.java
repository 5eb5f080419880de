package com.dalvelia.ihe.xds.storno;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

/**
 * Storno client: sends a storno request (an ITI-57 availability status update that deprecates the
 * entries) to the storno endpoint.
 */
public class XdsStornoServer extends IheServer
{
	public XdsStornoServer(IConfig cfg) throws IheServerExceptionInvalidConfig
	{
		super(cfg);
	}

	/** Sends the request; a registry status other than Success gives an exception with its errors. */
	public void storno(XdsStornoSoapReq req) throws Exception
	{
		submit(XdsStornoSoapReq.Action, req.toXml());
	}
}
