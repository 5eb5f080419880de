/*
 * Runs an ITI-18 stored query for the approved DocumentEntries of one patient and turns each
 * returned ExtrinsicObject into an XdsQueryResult. query builds the AdhocQueryRequest as a string
 * from ReqSoapSlot nodes and sends it through submit. It then reads from each entry the uniqueId,
 * its author Classifications, the versionName and the repositoryUniqueId, which a later retrieve
 * needs. In legacy mode the registry returns every approved entry of the patient, and the study
 * filter is applied here instead of by the registry.
 */
package com.dalvelia.ihe.xds.query;

import com.dalvelia.config.IConfig;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.server.IheServer;
import com.dalvelia.ihe.server.IheServerExceptionInvalidConfig;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.rsp.RspSoapAuthor;
import com.dalvelia.ihe.xds.base.XdsReqSoap;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * XDS.b registry client: Registry Stored Query (ITI-18) for the approved DocumentEntries of a patient
 * that belong to a study.
 */
public class XdsQueryServer extends IheServer
{
	public static final String Action = "urn:ihe:iti:2007:RegistryStoredQuery";
	public static final String FindDocuments = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
	public static final String FindDocumentsByReferenceId = "urn:uuid:12941a89-e02e-4be5-967c-ce4bfc8fe492";
	/** CXi type of a study instance UID in the referenceIdList. */
	public static final String StudyInstanceUidType = "urn:ihe:iti:xds:2016:studyInstanceUID";

	public XdsQueryServer(IConfig cfg) throws IheServerExceptionInvalidConfig
	{
		super(cfg);
	}

	/**
	 * The approved entries of the patient whose referenceIdList holds the study UID: asked with
	 * FindDocumentsByReferenceId, or in the legacy form with FindDocuments for the patient and
	 * filtered here by the first component of each referenceIdList value.
	 */
	public XdsQueryResult[] query(PixPatientId patientId, String studyUid, boolean legacyQuery) throws Exception
	{
		// returnType LeafClass with returnComposedObjects asks for full ExtrinsicObjects with
		// their Slots, Classifications and ExternalIdentifiers, which the parsing below reads.
		StringBuilder q = new StringBuilder("<query:AdhocQueryRequest xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" xmlns:rim=\"")
			.append(XdsReqSoap.NsRim).append("\"><query:ResponseOption returnComposedObjects=\"true\" returnType=\"LeafClass\"/>")
			.append("<rim:AdhocQuery id=\"").append(legacyQuery ? FindDocuments : FindDocumentsByReferenceId).append("\">")
			.append(slot("$XDSDocumentEntryPatientId", "'" + XdsReqSoap.createPatientId(patientId) + "'"))
			.append(slot("$XDSDocumentEntryStatus", "('" + XdsReqSoap.StatusApproved + "')"));
		// For example, study 1.2.3 gives the value 1.2.3^^^^urn:ihe:iti:xds:2016:studyInstanceUID,
		// wrapped in a quoted list.
		if (!legacyQuery) q.append(slot("$XDSDocumentEntryReferenceIdList", "('" + studyUid + "^^^^" + StudyInstanceUidType + "')"));
		q.append("</rim:AdhocQuery></query:AdhocQueryRequest>");

		Element rsp = submit(Action, soapEnvelope(Action, q.toString())).getDocumentElement();
		List<XdsQueryResult> results = new ArrayList<>();
		for (Element eo : elements(rsp, "ExtrinsicObject"))
		{
			// The -1 limit keeps empty components, and index 0 is the id, so
			// 1.2.3^^^^urn:ihe:iti:xds:2016:studyInstanceUID matches study 1.2.3 whatever its type
			// component.
			if (legacyQuery && !slotValues(eo, "urn:ihe:iti:xds:2013:referenceIdList").stream().anyMatch(v -> v.split("\\^", -1)[0].equals(studyUid)))
			{
				continue;
			}
			String uniqueId = null;
			for (Element x : elements(eo, "ExternalIdentifier"))
			{
				// When several ExternalIdentifiers carry the uniqueId scheme, the last one wins;
				// with none, uniqueId stays null.
				if (XdsReqSoap.DocumentEntryUniqueId.equals(x.getAttribute("identificationScheme"))) uniqueId = x.getAttribute("value");
			}
			ArrayList<RspSoapAuthor> authors = new ArrayList<>();
			for (Element c : elements(eo, "Classification"))
			{
				if (!XdsReqSoap.DocumentEntryAuthor.equals(c.getAttribute("classificationScheme"))) continue;
				// Only the first value of a single-valued Slot is kept, and an absent Slot gives
				// null.
				List<String> person = slotValues(c, "authorPerson"), role = slotValues(c, "authorRole"), specialty = slotValues(c, "authorSpecialty");
				authors.add(new RspSoapAuthor(person.isEmpty() ? null : person.get(0), role.isEmpty() ? null : role.get(0),
					slotValues(c, "authorInstitution").toArray(new String[0]), specialty.isEmpty() ? null : specialty.get(0)));
			}
			XdsQueryResult res = new XdsQueryResult(eo.getAttribute("id"), uniqueId, attr(element(eo, "VersionInfo"), "versionName"), authors);
			List<String> repository = slotValues(eo, "repositoryUniqueId");
			// Without that Slot the result holds null, which createSoap then puts into the
			// retrieve request.
			res.setRepositoryUniqueId(repository.isEmpty() ? null : repository.get(0));
			results.add(res);
		}
		return results.toArray(new XdsQueryResult[0]);
	}

	private static String slot(String name, String value)
	{
		return new ReqSoapSlot(name, value).toNode().toXml();
	}

	/** The values of the named Slot among the element's own Slots. */
	private static List<String> slotValues(Element parent, String name)
	{
		List<String> values = new ArrayList<>();
		for (Element s : elements(parent, "Slot"))
		{
			// Only Slots directly under parent count, so an author Classification's Slots are
			// never read as Slots of its ExtrinsicObject.
			if ((s.getParentNode() == parent) && name.equals(s.getAttribute("name")))
			{
				for (Element v : elements(s, "Value")) values.add(v.getTextContent().trim());
			}
		}
		return values;
	}
}
