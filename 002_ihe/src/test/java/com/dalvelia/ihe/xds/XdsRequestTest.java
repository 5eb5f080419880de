/*
 * Renders store and storno requests to XML, parses them back with a namespace-aware DOM parser and
 * checks the ebRIM elements by id, scheme and association type. It also checks document validation
 * and the reference id list helpers of ReqSoapSlot. The find and slot helpers search all
 * descendants, so each assertion selects its element by an attribute rather than by position.
 */
package com.dalvelia.ihe.xds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.req.error.ReqSoapExceptionMissingValue;
import com.dalvelia.ihe.util.AccessionNumber;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.base.XdsSubmissionSet;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;
import com.dalvelia.ihe.xds.storno.XdsStornoSoapReq;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XdsRequestTest {

	static final String Rim = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	static final PixPatientId Pid = new PixPatientId("4711", PixDomain.get("1.2.40.0.34.99"));
	/**
	 * How Pid renders in the requests: the id, three empty components, then the domain with type
	 * ISO.
	 */
	static final String Cx = "4711^^^&1.2.40.0.34.99&ISO";

	static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getElementsByTagNameNS finds nothing, and every find would
		// fail.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/** The first rim element of that name below parent whose attribute has that value. */
	static Element find(Element parent, String name, String attribute, String value) {
		// Searches all descendants, not only direct children, and returns the first match in
		// document order.
		NodeList nodes = parent.getElementsByTagNameNS(Rim, name);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (value.equals(e.getAttribute(attribute))) {
				return e;
			}
		}
		// fail is generic and always throws, so returning it satisfies the Element return type.
		return fail("no rim:" + name + " with " + attribute + "=" + value);
	}

	static String slot(Element owner, String name) {
		// Reads only the first Value, so a slot with several values is checked by its first.
		return find(owner, "Slot", "name", name).getElementsByTagNameNS(Rim, "Value").item(0).getTextContent();
	}

	@Test
	void storeRequestRendersEbRim() throws Exception {
		XdsStoreSoapReq soap = new XdsStoreSoapReq(Pid, false, "1.2.3");
		XdsStoreSoapReq.XdsStoreSubmissionSet set = soap.addSubmissionSet("1.2.40.0.34.3.1");
		set.addDocument();
		XdsStoreSoapReq.XdsStoreDocument doc = set.getDocument(0);
		doc.setCreationTime("20240101120000");
		doc.assureReferenceIdList().addValue(new AccessionNumber("ACC1", "1.2.3", "ISO").encodeAsReferenceId());
		// The true override forces 99 into the slot whatever it held before.
		doc.setAdditionalSlotValue("urn:ts-noebis:elgaSOO", "99", true);
		// The display text contains markup characters and is checked below to survive escaping and
		// parsing unchanged.
		doc.assureEventCodeList().add(new ReqSoapClassification("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", doc.getId(), "DCM", "CT", "CT <&> scan"));
		doc.addAuthor("^Doe^John").addInstitution("Clinic^^^^^^^^^1.2.3");
		// Copies the document's author into the set, which is why the set's package below carries
		// ^Doe^John.
		set.adoptDocumentMetadata(doc);

		Element env = parse(soap.toXml());
		assertEquals("http://www.w3.org/2003/05/soap-envelope", env.getNamespaceURI());
		assertEquals("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", env.getElementsByTagNameNS(XdsReqSoap.NsWsa, "Action").item(0).getTextContent());
		assertEquals(1, env.getElementsByTagNameNS(XdsReqSoap.NsXdsB, "ProvideAndRegisterDocumentSetRequest").getLength());
		assertEquals(1, env.getElementsByTagNameNS(XdsReqSoap.NsLcm, "SubmitObjectsRequest").getLength());

		Element pkg = find(env, "RegistryPackage", "id", set.getId());
		assertEquals(set.getId(), find(env, "Classification", "classificationNode", "urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd").getAttribute("classifiedObject"));
		assertEquals("1.2.40.0.34.3.1", find(pkg, "ExternalIdentifier", "identificationScheme", "urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832").getAttribute("value"));
		assertEquals(Cx, find(pkg, "ExternalIdentifier", "identificationScheme", "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446").getAttribute("value"));
		// Only the prefix is checked, because the rest of this value is not fixed by the test.
		assertTrue(find(pkg, "ExternalIdentifier", "identificationScheme", "urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8").getAttribute("value").startsWith("2.25."));
		assertEquals("^Doe^John", slot(find(pkg, "Classification", "classificationScheme", "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d"), "authorPerson"));

		Element eo = find(env, "ExtrinsicObject", "id", doc.getId());
		assertEquals("urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1", eo.getAttribute("objectType"));
		assertEquals("20240101120000", slot(eo, "creationTime"));
		// Accession ACC1 with authority 1.2.3 and type ISO encodes to this single string.
		assertEquals("ACC1^^^&1.2.3&ISO^urn:ihe:iti:xds:2013:accession", slot(eo, "urn:ihe:iti:xds:2013:referenceIdList"));
		assertEquals("99", slot(eo, "urn:ts-noebis:elgaSOO"));
		Element event = find(eo, "Classification", "classificationScheme", "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4");
		assertEquals("CT", event.getAttribute("nodeRepresentation"));
		assertEquals(doc.getId(), event.getAttribute("classifiedObject"));
		assertEquals("DCM", slot(event, "codingScheme"));
		assertEquals("CT <&> scan", ((Element) event.getElementsByTagNameNS(Rim, "LocalizedString").item(0)).getAttribute("value"));
		Element author = find(eo, "Classification", "classificationScheme", "urn:uuid:93606bcf-9494-43ec-9b4e-a7748d1a838d");
		assertEquals("^Doe^John", slot(author, "authorPerson"));
		assertEquals("Clinic^^^^^^^^^1.2.3", slot(author, "authorInstitution"));
		Element eoPid = find(eo, "ExternalIdentifier", "identificationScheme", "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427");
		assertEquals(Cx, eoPid.getAttribute("value"));
		// The patient identifier is tied to the document by its id through registryObject.
		assertEquals(doc.getId(), eoPid.getAttribute("registryObject"));

		// There is exactly one HasMember here, since the request has one set with one document.
		Element member = find(env, "Association", "associationType", "urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember");
		assertEquals(set.getId(), member.getAttribute("sourceObject"));
		assertEquals(doc.getId(), member.getAttribute("targetObject"));
		assertEquals("Original", slot(member, "SubmissionSetStatus"));
	}

	@Test
	void replaceAndStornoReferToRegistryEntry() throws Exception {
		XdsStoreSoapReq soap = new XdsStoreSoapReq(Pid, false, "1.2.3");
		// Replaces version 2 of entry urn:uuid:old; no other metadata is needed for the RPLC
		// association to render.
		soap.addSubmissionSet().addDocument("urn:uuid:old", "2");
		Element rplc = find(parse(soap.toXml()), "Association", "associationType", "urn:ihe:iti:2007:AssociationType:RPLC");
		// RPLC runs from the new document to the old entry.
		assertEquals(soap.getSubmissionSet(0).getDocument(0).getId(), rplc.getAttribute("sourceObject"));
		assertEquals("urn:uuid:old", rplc.getAttribute("targetObject"));
		assertEquals("2", slot(rplc, "PreviousVersion"));

		XdsStornoSoapReq storno = new XdsStornoSoapReq("1.2.3", false);
		// The storno request returns a bare XdsSubmissionSet, so source id, title, content type,
		// author and patient id are all set by hand. A store set, by contrast, gets its patient id
		// when created.
		XdsSubmissionSet set = storno.addDocument("urn:uuid:old");
		set.setSubmissionSetSourceId(XdsReqSoap.createUUID());
		set.setTitle("Storno KOS");
		set.setContentType("1.2.40.0.34.5.1", "55113-5", "Key images");
		set.addAuthor("^Doe^John", "Radiologist", new String[] { "Clinic" }, null);
		set.setPatientId(XdsReqSoap.createPatientId(Pid));

		Element env = parse(storno.toXml());
		assertEquals("urn:ihe:iti:2010:UpdateDocumentSet", env.getElementsByTagNameNS(XdsReqSoap.NsWsa, "Action").item(0).getTextContent());
		Element update = find(env, "Association", "associationType", "urn:ihe:iti:2010:AssociationType:UpdateAvailabilityStatus");
		assertEquals(set.getId(), update.getAttribute("sourceObject"));
		assertEquals("urn:uuid:old", update.getAttribute("targetObject"));
		// The storno only moves the entry from Approved to Deprecated.
		assertEquals("urn:oasis:names:tc:ebxml-regrep:StatusType:Approved", slot(update, "OriginalStatus"));
		assertEquals("urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated", slot(update, "NewStatus"));
		Element pkg = find(env, "RegistryPackage", "id", set.getId());
		assertEquals("Storno KOS", ((Element) pkg.getElementsByTagNameNS(Rim, "LocalizedString").item(0)).getAttribute("value"));
		Element content = find(pkg, "Classification", "classificationScheme", "urn:uuid:aa543740-bdda-424e-8c96-df4873be8500");
		assertEquals("55113-5", content.getAttribute("nodeRepresentation"));
		assertEquals("1.2.40.0.34.5.1", slot(content, "codingScheme"));
		assertEquals("Radiologist", slot(find(pkg, "Classification", "classificationScheme", "urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d"), "authorRole"));
	}

	@Test
	void validateRejectsMissingRequiredValues() {
		XdsStoreSoapReq soap = new XdsStoreSoapReq(Pid, false, "1.2.3");
		soap.addSubmissionSet("1.2.3.4").addDocument();
		XdsStoreSoapReq.XdsStoreDocument doc = soap.getSubmissionSet(0).getDocument(0);
		// The patient id is present, so the first missing value reported is creationTime.
		assertTrue(assertThrows(ReqSoapExceptionMissingValue.class, doc::validate).getMessage().contains("creationTime"));
		doc.setCreationTime("20240101");
		// The null coding scheme makes this event code incomplete once creationTime is set.
		doc.assureEventCodeList().add(new ReqSoapClassification("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", doc.getId(), null, "CT", "CT"));
		assertTrue(assertThrows(ReqSoapExceptionMissingValue.class, doc::validate).getMessage().contains("codingScheme"));
	}

	@Test
	void referenceIdListRules() {
		ReqSoapSlot refIds = new ReqSoapSlot("urn:ihe:iti:xds:2013:referenceIdList");
		refIds.addValue("A1^^^&1.2&ISO^urn:ihe:iti:xds:2013:accession");
		refIds.addValue("E1^^^&1.3&ISO^urn:ihe:iti:xds:2015:encounterId");
		// A null value argument matches by urn alone.
		assertTrue(refIds.hasValueWithUrn(null, "urn:ihe:iti:xds:2015:encounterId"));
		// A null urn argument needs the whole value to match; the bare id A1 does not.
		assertTrue(refIds.hasValueWithUrn("A1^^^&1.2&ISO^urn:ihe:iti:xds:2013:accession", null));
		assertFalse(refIds.hasValueWithUrn("A1", null));
		// Removes only the values ending in the accession urn and leaves the encounter id.
		refIds.clearValuesEndingWith("urn:ihe:iti:xds:2013:accession");
		assertArrayEquals(new String[] { "E1^^^&1.3&ISO^urn:ihe:iti:xds:2015:encounterId" }, refIds.getValues());
	}
}
