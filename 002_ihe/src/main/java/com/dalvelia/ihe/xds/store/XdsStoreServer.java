package com.dalvelia.ihe.xds.store;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;

/**
 * XDS.b repository endpoint for Provide and Register Document Set-b (ITI-41); see {@link XdsStore}.
 */
public class XdsStoreServer extends IheServer
{
	public XdsStoreServer(IConfig cfg) throws IheServerExceptionInvalidConfig
	{
		super(cfg);
	}
}
