package com.dalvelia.ihe.xds.store;

/**
 * Provide and Register Document Set-b (ITI-41): sends a store request to the repository.
 */
public class XdsStore
{
	protected final XdsStoreServer server;

	public XdsStore(XdsStoreServer server)
	{
		this.server = server;
	}

	/** Sends the request; a registry status other than Success gives an exception with its errors. */
	public void store(XdsStoreSoapReq soap) throws Exception
	{
		server.submit(XdsStoreSoapReq.Action, soap.toXml());
	}
}
