package com.dalvelia.ihe.xds.delete;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

/**
 * Delete Document Set client (ITI-62 Remove Metadata): removes registry entries.
 */
public class XdsDeleteServer extends IheServer
{
	public static final String Action = "urn:ihe:iti:2010:DeleteDocumentSet";

	public XdsDeleteServer(IConfig cfg) throws IheServerExceptionInvalidConfig
	{
		super(cfg);
	}

	/** Removes the entries; a registry status other than Success gives an exception with its errors. */
	public void delete(XdsQueryResult... docs) throws Exception
	{
		StringBuilder refs = new StringBuilder();
		for (XdsQueryResult doc : docs) refs.append("<rim:ObjectRef id=\"").append(escape(doc.getId())).append("\"/>");
		submit(Action, soapEnvelope(Action, "<lcm:RemoveObjectsRequest xmlns:lcm=\"" + XdsReqSoap.NsLcm + "\" xmlns:rim=\"" + XdsReqSoap.NsRim
			+ "\"><rim:ObjectRefList>" + refs + "</rim:ObjectRefList></lcm:RemoveObjectsRequest>"));
	}
}
