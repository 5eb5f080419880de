package com.dalvelia.ihe.xds.update;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

/**
 * XDS.b endpoint for Update Document Set (ITI-57). No caller sends an update through it yet (a
 * storno, which is an ITI-57 status update, goes to the storno endpoint).
 */
public class XdsUpdateServer extends IheServer
{
	public XdsUpdateServer(IConfig cfg) throws IheServerExceptionInvalidConfig
	{
		super(cfg);
	}
}
