package com.dalvelia.ihe.xds.retrieve;

import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

import java.util.Base64;

import org.w3c.dom.Element;

/**
 * Retrieve Document Set (ITI-43): fetches the content of registry entries from the repository.
 */
public class XdsRetrieve
{
	protected final XdsRetrieveServer server;

	public XdsRetrieve(XdsRetrieveServer server)
	{
		this.server = server;
	}

	/** The request for the content of that registry entry. */
	public XdsRetrieveSoapReq createSoap(XdsQueryResult doc)
	{
		XdsRetrieveSoapReq req = new XdsRetrieveSoapReq();
		req.addDocument(doc.getRepositoryUniqueId(), doc.getDocumentUniqueId());
		return req;
	}

	/**
	 * Sends the request and hands each returned document to the handler. A response without
	 * documents (status Failure) gives an exception with the registry errors.
	 */
	public void retrieve(XdsRetrieveSoapReq req, XdsRetrieveHandler handler) throws Exception
	{
		Element rsp = server.postEnvelope(XdsRetrieveSoapReq.Action, req.toXml()).getDocumentElement();
		try
		{
			IheServer.checkRegistryStatus(rsp);
		}
		catch (Exception e)
		{
			if (IheServer.elements(rsp, "DocumentResponse").isEmpty()) throw new Exception(e.getMessage() + " (context " + req.getContextId() + ")");
		}
		for (Element dr : IheServer.elements(rsp, "DocumentResponse"))
		{
			handler.handleDocument(IheServer.text(dr, "DocumentUniqueId"), IheServer.text(dr, "mimeType"),
				Base64.getMimeDecoder().decode(IheServer.text(dr, "Document")));
		}
	}
}
