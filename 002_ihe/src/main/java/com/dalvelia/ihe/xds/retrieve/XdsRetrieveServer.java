package com.dalvelia.ihe.xds.retrieve;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

/**
 * XDS.b repository endpoint for Retrieve Document Set (ITI-43); see {@link XdsRetrieve}.
 */
public class XdsRetrieveServer extends IheServer
{
	public XdsRetrieveServer(IConfig cfg) throws IheServerExceptionInvalidConfig
	{
		super(cfg);
	}
}
