package com.dalvelia.ihe.xds.retrieve;

import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Retrieve Document Set request (ITI-43): one DocumentRequest (repository and document unique id)
 * for each document.
 */
public class XdsRetrieveSoapReq
{
	public static final String Action = "urn:ihe:iti:2007:RetrieveDocumentSet";

	/** Documents as {repositoryUniqueId, documentUniqueId}. */
	protected final List<String[]> documents = new ArrayList<>();
	/** Context of the transaction (the study UID), named in errors. */
	protected String contextId;

	public void addDocument(String repositoryUniqueId, String documentUniqueId)
	{
		documents.add(new String[] {repositoryUniqueId, documentUniqueId});
	}

	public String getContextId() { return contextId; }
	public void setContextId(String contextId) { this.contextId = contextId; }

	public String toXml()
	{
		XmlNode req = new XmlNode("xdsb:RetrieveDocumentSetRequest").setAttribute("xmlns:xdsb", XdsReqSoap.NsXdsB);
		for (String[] doc : documents)
		{
			XmlNode dr = req.addChild("xdsb:DocumentRequest");
			dr.addChild("xdsb:RepositoryUniqueId").setText(doc[0]);
			dr.addChild("xdsb:DocumentUniqueId").setText(doc[1]);
		}
		return IheServer.soapEnvelope(Action, req.toXml());
	}
}
