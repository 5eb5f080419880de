package com.dalvelia.ihe.xds.storno;

import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.base.XdsSubmissionSet;
import com.dalvelia.ihe.xml.XmlNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Storno (cancellation) of registry entries as an ITI-57 Update Document Set request: each entry
 * gets its own SubmissionSet and an UpdateAvailabilityStatus Association from that set to the
 * entry, which moves it from Approved to Deprecated.
 */
public class XdsStornoSoapReq extends XdsReqSoap
{
	public static final String Action = "urn:ihe:iti:2010:UpdateDocumentSet";
	public static final String StatusDeprecated = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";

	/** Submission set to the id of the registry entry it cancels. */
	protected final Map<XdsSubmissionSet, String> entries = new LinkedHashMap<>();

	public XdsStornoSoapReq(String contextId, boolean flag)
	{
		super(contextId, flag);
	}

	/** Adds a new submission set that cancels the registry entry (entryUUID) and returns it. */
	public XdsSubmissionSet addDocument(String registryEntryId)
	{
		XdsSubmissionSet set = new XdsSubmissionSet();
		entries.put(set, registryEntryId);
		return set;
	}

	@Override
	protected String getAction() { return Action; }

	@Override
	protected XmlNode getBody()
	{
		XmlNode list = new XmlNode("rim:RegistryObjectList");
		XmlNode body = createSubmitObjectsRequest(list);
		for (Map.Entry<XdsSubmissionSet, String> entry: entries.entrySet())
		{
			entry.getKey().appendTo(list);
			XmlNode association = list.addChild(createAssociationNode(AssociationUpdateAvailabilityStatus, entry.getKey().getId(), entry.getValue()));
			association.addChild(new ReqSoapSlot("OriginalStatus", StatusApproved).toNode());
			association.addChild(new ReqSoapSlot("NewStatus", StatusDeprecated).toNode());
		}
		return body;
	}
}
