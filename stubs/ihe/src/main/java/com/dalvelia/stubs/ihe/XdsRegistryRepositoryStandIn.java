/*
 * Keeps XDS.b DocumentEntries and their content in memory and answers SOAP requests from them.
 * answer picks a handler by the local name of the first element in the Body, and each handler
 * builds its reply as an XML string. submit runs every check on a whole submission before it
 * stores any entry or status change, so a failing check answers a RegistryError and leaves the
 * registry as it was. query, retrieve and remove read the entries map that submit fills, and show
 * lists that map with the submission log.
 */
package com.dalvelia.stubs.ihe;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for an IHE XDS.b document registry with its repository (SOAP 1.2, ebRIM 3.0). It keeps
 * every DocumentEntry and content submitted (ITI-41 Provide and Register, ITI-42 Register), answers
 * the stored queries FindDocuments and FindDocumentsByReferenceId by patient id, status and
 * referenceIdList (ITI-18), returns content (ITI-43), removes entries (ITI-62), changes their
 * availability status (ITI-57 UpdateAvailabilityStatus, which is also how a storno arrives) and
 * deprecates the entry a replacing document names (RPLC, with its PreviousVersion checked).
 */
public class XdsRegistryRepositoryStandIn extends StandInServer
{
	static final String NsRs = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
	static final String NsRim = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	static final String Approved = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
	static final String Deprecated = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";
	static final String UniqueIdScheme = "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab";
	static final String PatientIdScheme = "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427";
	static final String SetPatientIdScheme = "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446";
	static final String SetUniqueIdScheme = "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8";
	static final String SetSourceIdScheme = "urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832";
	static final String SetContentTypeScheme = "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500";
	static final String SetAuthorScheme = "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d";
	static final String ReferenceIdList = "urn:ihe:iti:xds:2013:referenceIdList";
	static final String FindDocuments = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
	static final String FindDocumentsByReferenceId = "urn:uuid:12941a89-e02e-4be5-967c-ce4bfc8fe492";

	/** One DocumentEntry as the registry holds it. */
	static class Entry
	{
		String id, lid, uniqueId, patientId;
		int version = 1;
		Element node;
		byte[] content;
		List<String> refIds = new ArrayList<>();

		String status() { return node.getAttribute("status"); }
	}

	/** Error of a submission, answered as RegistryError. */
	static class XdsError extends Exception
	{
		private static final long serialVersionUID = 1L;
		final String code;
		XdsError(String code, String context) { super(context); this.code = code; }
	}

	private final String repositoryUniqueId;
	private final Map<String, Entry> entries = new LinkedHashMap<>();
	private final List<String> submissionSets = new ArrayList<>();
	private final Document store;

	public XdsRegistryRepositoryStandIn(String repositoryUniqueId) throws Exception
	{
		super("/xds");
		this.repositoryUniqueId = repositoryUniqueId;
		this.store = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	@Override
	protected String[] answer(Document req) throws Exception
	{
		Element body = first(req, "Body");
		Element msg = null;
		for (Node n = (body == null ? req : body).getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) { msg = (Element) n; break; }
		if (body == null) msg = req.getDocumentElement();
		String name = (msg == null) ? "" : msg.getLocalName();
		switch (name)
		{
			case "AdhocQueryRequest": return soap("urn:ihe:iti:2007:RegistryStoredQueryResponse", query(msg));
			case "RetrieveDocumentSetRequest": return soap("urn:ihe:iti:2007:RetrieveDocumentSetResponse", retrieve(msg));
			case "ProvideAndRegisterDocumentSetRequest": return soap("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse", submit(first(msg, "SubmitObjectsRequest"), msg));
			case "SubmitObjectsRequest": return soap("urn:ihe:iti:2007:RegisterDocumentSet-bResponse", submit(msg, null));
			case "RemoveObjectsRequest": return soap("urn:ihe:iti:2010:DeleteDocumentSetResponse", remove(msg));
			default: throw new IllegalArgumentException("unknown XDS request: " + name);
		}
	}

	// ITI-41 / ITI-42 / ITI-57: all or nothing
	private String submit(Element sor, Element pnr) throws Exception
	{
		if (sor == null) throw new IllegalArgumentException("no SubmitObjectsRequest");
		Map<String, String> ids = new HashMap<>();
		for (String t : new String[] {"RegistryPackage", "ExtrinsicObject", "Association"})
		{
			for (Element e : all(sor, t)) if (!e.getAttribute("id").startsWith("urn:uuid:")) ids.put(e.getAttribute("id"), "urn:uuid:" + UUID.randomUUID());
		}
		Map<String, byte[]> contents = new HashMap<>();
		if (pnr != null) for (Element d : children(pnr, "Document")) contents.put(d.getAttribute("id"), Base64.getMimeDecoder().decode(d.getTextContent().trim()));
		try
		{
			List<Entry> added = new ArrayList<>();
			Map<Entry, String> statusChanges = new LinkedHashMap<>();
			List<String> setPatients = new ArrayList<>(), setUids = new ArrayList<>(), sets = new ArrayList<>();
			for (Element set : all(sor, "RegistryPackage"))
			{
				String uid = null, source = "", title = null, contentType = null, author = null;
				for (Element x : all(set, "ExternalIdentifier"))
				{
					if (SetPatientIdScheme.equals(x.getAttribute("identificationScheme"))) setPatients.add(x.getAttribute("value"));
					if (SetUniqueIdScheme.equals(x.getAttribute("identificationScheme"))) setUids.add(uid = x.getAttribute("value"));
					if (SetSourceIdScheme.equals(x.getAttribute("identificationScheme"))) source = x.getAttribute("value");
				}
				for (Element n : children(set, "Name")) title = first(n, "LocalizedString").getAttribute("value");
				for (Element c : all(set, "Classification"))
				{
					if (SetContentTypeScheme.equals(c.getAttribute("classificationScheme"))) contentType = c.getAttribute("nodeRepresentation");
					if (SetAuthorScheme.equals(c.getAttribute("classificationScheme"))) author = slot(c, "authorPerson");
				}
				sets.add(uid + " source '" + source + "' title " + title + " content type " + contentType + " author " + author);
			}
			if (setUids.isEmpty() || (setPatients.size() != setUids.size())) throw new XdsError("XDSRegistryMetadataError", "a SubmissionSet lacks patientId or uniqueId");
			String setPatient = setPatients.get(0);
			for (Element eo : all(sor, "ExtrinsicObject"))
			{
				Entry e = new Entry();
				String symbolic = eo.getAttribute("id");
				e.node = (Element) store.importNode(eo, true);
				rename(e.node, ids);
				e.id = e.node.getAttribute("id");
				for (Element x : all(e.node, "ExternalIdentifier"))
				{
					if (UniqueIdScheme.equals(x.getAttribute("identificationScheme"))) e.uniqueId = x.getAttribute("value");
					if (PatientIdScheme.equals(x.getAttribute("identificationScheme"))) e.patientId = x.getAttribute("value");
				}
				if ((e.uniqueId == null) || (e.patientId == null)) throw new XdsError("XDSRegistryMetadataError", e.id + " lacks uniqueId or patientId");
				if (!e.patientId.equals(setPatient)) throw new XdsError("XDSPatientIdDoesNotMatch", e.patientId + " / " + setPatient);
				for (Entry o : entries.values()) if (o.uniqueId.equals(e.uniqueId)) throw new XdsError("XDSDuplicateUniqueIdInRegistry", e.uniqueId);
				e.lid = e.node.hasAttribute("lid") && !e.node.getAttribute("lid").equals(symbolic) ? e.node.getAttribute("lid") : e.id;
				for (Entry o : entries.values()) if (o.lid.equals(e.lid)) e.version = Math.max(e.version, o.version + 1);
				for (Element s : all(e.node, "Slot")) if (ReferenceIdList.equals(s.getAttribute("name"))) for (Element v : all(s, "Value")) e.refIds.add(v.getTextContent().trim());
				e.content = contents.get(symbolic);
				if ((pnr != null) && (e.content == null)) throw new XdsError("XDSMissingDocument", symbolic);
				e.node.setAttribute("status", Approved);
				e.node.setAttribute("lid", e.lid);
				addSlot(e.node, "repositoryUniqueId", repositoryUniqueId);
				// Only a size slot is added here. A real XDS.b repository computes and adds both
				// the hash and the size slots for the content it stores.
				if (e.content != null) addSlot(e.node, "size", String.valueOf(e.content.length));
				Element vi = store.createElementNS(NsRim, "rim:VersionInfo");
				vi.setAttribute("versionName", String.valueOf(e.version));
				e.node.insertBefore(vi, first(e.node, "Classification"));
				added.add(e);
			}
			for (Element a : all(sor, "Association"))
			{
				String type = a.getAttribute("associationType");
				String target = ids.getOrDefault(a.getAttribute("targetObject"), a.getAttribute("targetObject"));
				Entry old = entries.get(target);
				if (type.endsWith(":RPLC") || type.endsWith(":UpdateAvailabilityStatus"))
				{
					if (old == null) throw new XdsError("XDSUnresolvedReference", target);
					String newStatus = Deprecated;
					if (type.endsWith(":UpdateAvailabilityStatus"))
					{
						if (!old.status().equals(slot(a, "OriginalStatus"))) throw new XdsError("XDSMetadataUpdateError", target + " is " + old.status());
						newStatus = slot(a, "NewStatus");
					}
					else if (!Approved.equals(old.status())) throw new XdsError("XDSReplaceFailed", target + " is not approved");
					String prev = slot(a, "PreviousVersion");
					if ((prev != null) && !prev.equals(String.valueOf(old.version))) throw new XdsError("XDSMetadataVersionError", target + " has version " + old.version);
					statusChanges.put(old, newStatus);
				}
			}
			for (Entry e : added) entries.put(e.id, e);
			for (Map.Entry<Entry, String> c : statusChanges.entrySet()) c.getKey().node.setAttribute("status", c.getValue());
			// No SubmissionSet or Association objects are kept, only this text line for show(). A
			// real registry stores both, and its stored queries can return them.
			submissionSets.add(sets + " patient " + setPatient + " documents " + added.size() + " changed " + statusChanges.size());
			return response(null);
		}
		catch (XdsError e)
		{
			return response(e);
		}
	}

	// ITI-18
	private String query(Element req) throws Exception
	{
		Element q = first(req, "AdhocQuery");
		String qid = q.getAttribute("id");
		// Only these two stored queries are answered, and any other id gets XDSUnknownStoredQuery.
		// A real registry also supports the other ITI-18 stored queries, such as GetDocuments and
		// GetAssociations.
		if (!FindDocuments.equals(qid) && !FindDocumentsByReferenceId.equals(qid)) return response(new XdsError("XDSUnknownStoredQuery", qid), "query:AdhocQueryResponse");
		List<String> pids = values(q, "$XDSDocumentEntryPatientId"), status = values(q, "$XDSDocumentEntryStatus"), refs = values(q, "$XDSDocumentEntryReferenceIdList");
		if (pids.size() != 1 || status.isEmpty() || (FindDocumentsByReferenceId.equals(qid) && refs.isEmpty()))
		{
			return response(new XdsError("XDSStoredQueryParamNumber", "patient id, status and (by reference id) referenceIdList are required"), "query:AdhocQueryResponse");
		}
		StringBuilder b = new StringBuilder("<query:AdhocQueryResponse xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\"><rim:RegistryObjectList xmlns:rim=\"" + NsRim + "\">");
		// Every other query parameter, returnType included, is ignored, and each match comes back
		// as its full ExtrinsicObject. A real registry also filters on parameters such as codes
		// and dates, and returns only ObjectRefs when returnType asks for them.
		for (Entry e : entries.values())
		{
			if (e.patientId.equals(pids.get(0)) && status.contains(e.status()) && (refs.isEmpty() || e.refIds.stream().anyMatch(refs::contains)))
			{
				b.append(xml(e.node));
			}
		}
		return b.append("</rim:RegistryObjectList></query:AdhocQueryResponse>").toString();
	}

	// ITI-43
	private String retrieve(Element req)
	{
		StringBuilder docs = new StringBuilder(), errs = new StringBuilder();
		int found = 0, asked = 0;
		for (Element dr : all(req, "DocumentRequest"))
		{
			asked++;
			String rep = text(dr, "RepositoryUniqueId"), uid = text(dr, "DocumentUniqueId");
			Entry e = entries.values().stream().filter(x -> x.uniqueId.equals(uid) && x.content != null).findFirst().orElse(null);
			if ((e == null) || !repositoryUniqueId.equals(rep))
			{
				errs.append(error(e == null ? "XDSDocumentUniqueIdError" : "XDSUnknownRepositoryId", uid + " in " + rep));
				continue;
			}
			found++;
			docs.append("<xdsb:DocumentResponse><xdsb:RepositoryUniqueId>").append(esc(rep)).append("</xdsb:RepositoryUniqueId><xdsb:DocumentUniqueId>")
				.append(esc(uid)).append("</xdsb:DocumentUniqueId><xdsb:mimeType>").append(esc(e.node.getAttribute("mimeType")))
				.append("</xdsb:mimeType><xdsb:Document>").append(Base64.getEncoder().encodeToString(e.content)).append("</xdsb:Document></xdsb:DocumentResponse>");
		}
		String status = (found == asked && asked > 0) ? "Success" : (found > 0 ? "PartialSuccess" : "Failure");
		return "<xdsb:RetrieveDocumentSetResponse xmlns:xdsb=\"urn:ihe:iti:xds-b:2007\"><rs:RegistryResponse xmlns:rs=\"" + NsRs
			+ "\" status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:" + status + "\">"
			+ (errs.length() > 0 ? "<rs:RegistryErrorList>" + errs + "</rs:RegistryErrorList>" : "") + "</rs:RegistryResponse>" + docs + "</xdsb:RetrieveDocumentSetResponse>";
	}

	// ITI-62: all or nothing
	private String remove(Element req)
	{
		List<String> refs = new ArrayList<>();
		for (Element r : all(req, "ObjectRef")) refs.add(r.getAttribute("id"));
		// Only DocumentEntry ids resolve here, so an ObjectRef to an Association or a
		// SubmissionSet is refused. A real registry can remove those objects too.
		for (String id : refs) if (!entries.containsKey(id)) return response(new XdsError("UnresolvedReferenceException", id));
		if (refs.isEmpty()) return response(new XdsError("XDSRegistryMetadataError", "no ObjectRef"));
		refs.forEach(entries::remove);
		return response(null);
	}

	private static void rename(Element e, Map<String, String> ids)
	{
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr) attrs.item(i);
			if (ids.containsKey(a.getValue())) a.setValue(ids.get(a.getValue()));
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) rename((Element) n, ids);
	}

	private void addSlot(Element eo, String name, String value)
	{
		for (Element s : children(eo, "Slot")) if (name.equals(s.getAttribute("name"))) return;
		Element slot = store.createElementNS(NsRim, "rim:Slot");
		slot.setAttribute("name", name);
		slot.appendChild(store.createElementNS(NsRim, "rim:ValueList")).appendChild(store.createElementNS(NsRim, "rim:Value")).setTextContent(value);
		eo.insertBefore(slot, eo.getFirstChild());
	}

	private static String slot(Element parent, String name)
	{
		for (Element s : all(parent, "Slot")) if (name.equals(s.getAttribute("name"))) return text(s, "Value");
		return null;
	}

	/** Values of a stored query parameter: ('a','b') lists and single quoted values, over all its Value elements. */
	private static List<String> values(Element q, String name)
	{
		List<String> list = new ArrayList<>();
		for (Element s : all(q, "Slot"))
		{
			if (!name.equals(s.getAttribute("name"))) continue;
			for (Element v : all(s, "Value"))
			{
				String t = v.getTextContent().trim();
				if (t.startsWith("(") && t.endsWith(")")) t = t.substring(1, t.length() - 1);
				for (String p : t.split("','|',\\s*'")) list.add(p.replaceAll("^\\s*'|'\\s*$", ""));
			}
		}
		return list;
	}

	private static String error(String code, String context)
	{
		return "<rs:RegistryError errorCode=\"" + code + "\" codeContext=\"" + esc(context) + "\" severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error\"/>";
	}

	private static String response(XdsError e) { return response(e, "rs:RegistryResponse"); }

	private static String response(XdsError e, String element)
	{
		return "<" + element + " xmlns:rs=\"" + NsRs + "\" xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:"
			+ (e == null ? "Success\"/>" : "Failure\"><rs:RegistryErrorList>" + error(e.code, e.getMessage()) + "</rs:RegistryErrorList></" + element + ">");
	}

	@Override
	protected synchronized String show()
	{
		StringBuilder b = new StringBuilder("Submission sets:\n");
		for (String s : submissionSets) b.append("  ").append(s).append('\n');
		b.append("Document entries:\n");
		for (Entry e : entries.values())
		{
			b.append("  ").append(e.id).append(" uniqueId ").append(e.uniqueId).append(" version ").append(e.version).append(' ')
				.append(e.status().substring(e.status().lastIndexOf(':') + 1)).append(" patient ").append(e.patientId).append(" refs ").append(e.refIds)
				.append(" bytes ").append(e.content == null ? 0 : e.content.length).append('\n');
		}
		return b.toString();
	}
}
