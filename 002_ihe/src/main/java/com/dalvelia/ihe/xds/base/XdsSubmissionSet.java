/*
 * Builds the SubmissionSet of a submission as a rim:RegistryPackage. Its id, uniqueId and
 * submissionTime are fixed when the object is created, while the source id, title, patient id,
 * content type and authors are set afterwards. getNodeRoot renders them in a fixed order, so the
 * setters and addAuthor calls must come before appendTo. appendTo then adds the package and a
 * separate Classification that points at its id.
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.soap.req.ReqSoapAuthor;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.xml.XmlNode;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * The XDS SubmissionSet (rim:RegistryPackage classified as SubmissionSet). Its uniqueId and
 * submissionTime (UTC) are set on creation.
 */
public class XdsSubmissionSet implements XdsHasAuthors
{
	/**
	 * Fourteen digits to the second, always in UTC whatever the host's time zone.
	 */
	public static final DateTimeFormatter DtmFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

	/**
	 * The id links every child node to this package, because authors, the content type and the
	 * external identifiers use it as classifiedObject or registryObject.
	 */
	protected final String id = XdsReqSoap.createUUID();
	protected final String uniqueId = XdsReqSoap.createOID();
	protected final String submissionTime = DtmFormat.format(Instant.now());
	protected String sourceId;
	protected String title;
	protected String patientId;
	protected ReqSoapClassification contentType;
	protected final List<ReqSoapAuthor> authors = new ArrayList<>();

	public String getId() { return id; }

	public void setSubmissionSetSourceId(String sourceId) { this.sourceId = sourceId; }
	public void setTitle(String title) { this.title = title; }
	public void setPatientId(String patientId) { this.patientId = patientId; }

	public void setContentType(String schema, String code, String meaning)
	{
		// A later call replaces the earlier content type, so at most one is rendered.
		contentType = new ReqSoapClassification(XdsReqSoap.SubmissionSetContentTypeCode, id, schema, code, meaning);
	}

	@Override
	public List<ReqSoapAuthor> getAuthors() { return authors; }

	public XmlNode getNodeRoot()
	{
		// The Slot, Name, author Classifications, content type and the three ExternalIdentifiers
		// are added in this order.
		XmlNode node = new XmlNode("rim:RegistryPackage").setAttribute("xmlns:rim", XdsReqSoap.NsRim)
				.setAttribute("id", id).setAttribute("objectType", XdsReqSoap.ObjectTypeRegistryPackage);
		node.addChild(new ReqSoapSlot("submissionTime", submissionTime).toNode());
		XdsReqSoap.addName(node, title);
		for (ReqSoapAuthor author: authors)
		{
			node.addChild(author.toNode(XdsReqSoap.SubmissionSetAuthor, id));
		}
		if (contentType != null)
		{
			node.addChild(contentType.toNode());
		}
		node.addChild(XdsReqSoap.createExternalIdentifierNode(XdsReqSoap.SubmissionSetUniqueId, id, uniqueId, "XDSSubmissionSet.uniqueId"));
		// sourceId and patientId are written as the setters left them.
		node.addChild(XdsReqSoap.createExternalIdentifierNode(XdsReqSoap.SubmissionSetSourceId, id, sourceId, "XDSSubmissionSet.sourceId"));
		node.addChild(XdsReqSoap.createExternalIdentifierNode(XdsReqSoap.SubmissionSetPatientId, id, patientId, "XDSSubmissionSet.patientId"));
		return node;
	}

	/** Adds the RegistryPackage and the Classification that makes it a SubmissionSet. */
	public void appendTo(XmlNode registryObjectList)
	{
		registryObjectList.addChild(getNodeRoot());
		// This Classification uses classificationNode rather than classificationScheme and is a
		// sibling of the package, not its child.
		registryObjectList.addChild("rim:Classification").setAttribute("id", XdsReqSoap.createUUID())
				.setAttribute("objectType", XdsReqSoap.ObjectTypeClassification)
				.setAttribute("classificationNode", XdsReqSoap.SubmissionSetClassificationNode).setAttribute("classifiedObject", id);
	}
}
