/*
 * Builds XDS.b request messages: a subclass supplies the WS-Addressing action and the body node,
 * and toXml passes both to IheServer.soapEnvelope. The static helpers build the ebRIM pieces the
 * request classes share, namely Classification, ExternalIdentifier, Association and Name nodes,
 * and the fresh urn:uuid ids and 2.25 OIDs they carry. The constants are the namespaces, object
 * types, scheme ids, association types and status values written into those nodes, and require
 * lets a subclass reject a blank required value with ReqSoapExceptionMissingValue.
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.xml.XmlNode;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Base of the XDS.b requests: renders the SOAP 1.2 envelope with the WS-Addressing action of the
 * transaction around the body of the subclass, and holds the ebRIM names (IHE ITI TF-3 4.2.5).
 */
public abstract class XdsReqSoap
{
	/**
	 * Namespace URIs that are bound to the soap, wsa, xdsb, lcm and rim prefixes where the nodes
	 * are built.
	 */
	public static final String NsSoap = "http://www.w3.org/2003/05/soap-envelope";
	public static final String NsWsa = "http://www.w3.org/2005/08/addressing";
	public static final String NsXdsB = "urn:ihe:iti:xds-b:2007";
	public static final String NsLcm = "urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0";
	public static final String NsRim = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";

	public static final String ObjectTypeClassification = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Classification";
	public static final String ObjectTypeExternalIdentifier = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier";
	public static final String ObjectTypeRegistryPackage = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:RegistryPackage";
	public static final String ObjectTypeAssociation = "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Association";
	public static final String ObjectTypeDocumentEntryStable = "urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1";

	/**
	 * Scheme ids are used as classificationNode, classificationScheme or identificationScheme
	 * attributes, so a wrong value makes the registry read the node as a different attribute.
	 */
	public static final String SubmissionSetClassificationNode = "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd";
	public static final String SubmissionSetAuthor = "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d";
	public static final String SubmissionSetContentTypeCode = "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500";
	public static final String SubmissionSetPatientId = "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446";
	public static final String SubmissionSetSourceId = "urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832";
	public static final String SubmissionSetUniqueId = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
	public static final String DocumentEntryAuthor = "urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d";
	public static final String DocumentEntryPatientId = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
	public static final String DocumentEntryUniqueId = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";

	public static final String AssociationHasMember = "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember";
	public static final String AssociationReplace = "urn:ihe:iti:2007:AssociationType:RPLC";
	public static final String AssociationUpdateAvailabilityStatus = "urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus";

	public static final String StatusApproved = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";

	/** Context of the transaction (the study UID when the caller gives none). */
	protected final String contextId;
	/** No caller shows what the flag selects (all pass false). */
	protected final boolean flag;

	protected XdsReqSoap(String contextId, boolean flag)
	{
		this.contextId = contextId;
		this.flag = flag;
	}

	/** A fresh ebRIM id, "urn:uuid:" and a random UUID. */
	public static String createUUID() { return "urn:uuid:" + UUID.randomUUID(); }

	/** A fresh unique OID under the UUID arc 2.25. */
	public static String createOID()
	{
		UUID uuid = UUID.randomUUID();
		// The two 64-bit halves of the UUID are written big-endian into 16 bytes, keeping their
		// order.
		ByteBuffer bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		// Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or above still gives a
		// positive decimal number rather than a negative one.
		return "2.25." + new BigInteger(1, bytes.array());
	}

	/** The XDS patient id (CX): id^^^&amp;domain OID&amp;ISO. */
	public static String createPatientId(PixPatientId patientId)
	{
		// For example, id 4711 in domain 1.2.3 gives 4711^^^&1.2.3&ISO; the three carets leave
		// components 2 and 3 empty.
		return patientId.getId() + "^^^&" + patientId.getDomain().getId() + "&ISO";
	}

	/** WS-Addressing action of the transaction. */
	protected abstract String getAction();

	/** Content of the SOAP body. */
	protected abstract XmlNode getBody();

	public String toXml()
	{
		// getAction is called before getBody, and the body is rendered to a string before it goes
		// into the envelope.
		return IheServer.soapEnvelope(getAction(), getBody().toXml());
	}

	/** lcm:SubmitObjectsRequest holding the given rim:RegistryObjectList. */
	protected static XmlNode createSubmitObjectsRequest(XmlNode registryObjectList)
	{
		XmlNode request = new XmlNode("lcm:SubmitObjectsRequest").setAttribute("xmlns:lcm", NsLcm);
		// The rim prefix is declared on the node that addChild returns, while the lcm prefix sits
		// on the request element.
		request.addChild(registryObjectList).setAttribute("xmlns:rim", NsRim);
		return request;
	}

	public static XmlNode createClassificationNode(String id, String classificationScheme, String classifiedObject, String nodeRepresentation)
	{
		// nodeRepresentation is always written; ReqSoapAuthor passes an empty string, so an author
		// Classification still carries the attribute.
		return new XmlNode("rim:Classification").setAttribute("id", id).setAttribute("objectType", ObjectTypeClassification)
				.setAttribute("classificationScheme", classificationScheme).setAttribute("classifiedObject", classifiedObject)
				.setAttribute("nodeRepresentation", nodeRepresentation);
	}

	public static XmlNode createExternalIdentifierNode(String identificationScheme, String registryObject, String value, String name)
	{
		// Each call makes a new id, so two identifiers built from the same values are still
		// distinct registry objects.
		XmlNode node = new XmlNode("rim:ExternalIdentifier").setAttribute("id", createUUID()).setAttribute("objectType", ObjectTypeExternalIdentifier)
				.setAttribute("identificationScheme", identificationScheme).setAttribute("registryObject", registryObject).setAttribute("value", value);
		addName(node, name);
		return node;
	}

	public static XmlNode createAssociationNode(String associationType, String sourceObject, String targetObject)
	{
		// The Association gets a fresh id and no Slots; sourceObject and targetObject are the ids
		// of the objects it links.
		return new XmlNode("rim:Association").setAttribute("id", createUUID()).setAttribute("objectType", ObjectTypeAssociation)
				.setAttribute("associationType", associationType).setAttribute("sourceObject", sourceObject).setAttribute("targetObject", targetObject);
	}

	/** rim:Name with one LocalizedString; a null text adds nothing. */
	public static void addName(XmlNode node, String text)
	{
		if (text != null)
		{
			node.addChild("rim:Name").addChild("rim:LocalizedString").setAttribute("value", text);
		}
	}

	protected static void require(Object value, String valueName) throws ReqSoapExceptionMissingValue
	{
		// toString is trimmed, so null, an empty string and whitespace-only values all throw; for
		// example "  " fails while " x " passes.
		if ((value == null) || value.toString().trim().isEmpty())
		{
			throw new ReqSoapExceptionMissingValue(valueName);
		}
	}
}
