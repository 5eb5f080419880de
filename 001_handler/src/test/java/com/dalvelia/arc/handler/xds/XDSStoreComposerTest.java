/*
 * Tests how XDSStoreComposer builds XDS store, replace and storno SOAP requests from an XDS and a
 * source patient id, demographics, study and series query results, a KOS and a rule. The produced
 * XML is checked by substring. The KOS payload is decoded back from Base64 to show it travels as
 * DICOM with file meta information. The static fixtures are also used by AppcCodesTest, so
 * changing them affects both classes.
 */
package com.dalvelia.arc.handler.xds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.xds.EventCode;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.ihe.dicom.kos.KosCreator;
import com.dalvelia.ihe.pix.query.PixDomain;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.soap.rsp.RspSoapAuthor;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Test;

class XDSStoreComposerTest {

	/**
	 * Dst is the id documents are filed under in the XDS domain. Ori appears as the PID-3 source
	 * patient id.
	 */
	static final PixPatientId Dst = new PixPatientId("P-XDS", PixDomain.get("1.2.40.0.10.1"));
	static final PixPatientId Ori = new PixPatientId("4711", PixDomain.get("1.2.3.4"));
	static final PixPatientDemographics Demo = new PixPatientDemographics("Muster", "Max", "19700101", "M");

	/**
	 * The study has two modalities, a physician name in (0008,1060) and one procedure code,
	 * CT0101, which is the key the rule's APPC maps use.
	 */
	static Attributes sty() {
		Attributes sty = new Attributes();
		sty.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
		sty.setString(Tag.AccessionNumber, VR.SH, "A123");
		sty.setString(Tag.StudyDescription, VR.LO, "CT Thorax");
		sty.setString(Tag.ModalitiesInStudy, VR.CS, "CT", "SR");
		sty.setString(0x00081060, VR.PN, "Huber^Anna^^Dr.");
		Attributes proc = new Attributes();
		proc.setString(Tag.CodeValue, VR.SH, "CT0101");
		proc.setString(Tag.CodingSchemeDesignator, VR.SH, "99ORBIS");
		sty.newSequence(Tag.ProcedureCodeSequence, 1).add(proc);
		return sty;
	}

	/**
	 * Two series, CT and SR, with the same institution name.
	 */
	static List<Attributes> sers() {
		List<Attributes> sers = new ArrayList<Attributes>();
		for (String modality : new String[] { "CT", "SR" }) {
			Attributes ser = new Attributes();
			ser.setString(Tag.Modality, VR.CS, modality);
			ser.setString(Tag.InstitutionName, VR.LO, "LKH Nord");
			sers.add(ser);
		}
		return sers;
	}

	/**
	 * A minimal KOS: SOP class and instance, study, and one referenced series in the evidence
	 * sequence. That is enough to check the payload round trip.
	 */
	static Attributes kos() {
		Attributes kos = new Attributes();
		kos.setString(Tag.SOPClassUID, VR.UI, KosCreator.KosSopClassUid);
		kos.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3.99");
		kos.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
		Attributes ref = new Attributes();
		ref.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.1");
		Attributes evidence = new Attributes();
		evidence.newSequence(Tag.ReferencedSeriesSequence, 1).add(ref);
		kos.newSequence(Tag.CurrentRequestedProcedureEvidenceSequence, 1).add(evidence);
		return kos;
	}

	/**
	 * Title, description and author are VarFiller patterns resolved against the query attributes.
	 * The four maps give CT0101 the APPC code 2.0.1.3.4. Class and type are names that xdsDE()
	 * registers codes under.
	 */
	static KosAEExtension rule() {
		KosAEExtension rule = new KosAEExtension(new SpoolAEExtension());
		rule.setKosXDSSourceId("1.2.40.0.99.1");
		rule.setKosTitle("Bilder ${dtag:Qry.StudyDescription}");
		rule.setKosDescription("Befund ${dtag:Qry.AccessionNumber}");
		rule.setKosAuthor("${dtag:Func.ElgaXdsKosAuthor}");
		rule.setKosDocClass("class");
		rule.setKosDocType("type");
		rule.setKosAssigningAuthority("&1.2.40.0.99.2&ISO");
		rule.setKosAppendStudyInstanceUID(true);
		rule.setKosAppendAcquisitionModality(true);
		rule.setKosAppendAPPCCodes(true);
		rule.setAppcCodeMaps(Map.of("appcModalities", Map.of("CT0101", new IHECode("CT0101", "m", "2", "CT")),
				"appcLateralities", Map.of("CT0101", new IHECode("CT0101", "l", "0", "keine")),
				"appcProcedures", Map.of("CT0101", new IHECode("CT0101", "p", "1", "nativ")),
				"appcAnatomies", Map.of("CT0101", new IHECode("CT0101", "a", "3.4", "Thorax"))));
		return rule;
	}

	/**
	 * Registers codes under the names the rule uses for class and type, so the XML carries 55113-5
	 * and KOS-TYPE.
	 */
	static XDSDeviceExtension xdsDE() {
		XDSDeviceExtension xdsDE = new XDSDeviceExtension();
		xdsDE.addIHECode(new IHECode("class", "1.2.40.0.34.5.37", "55113-5", "Key images Document Radiology"));
		xdsDE.addIHECode(new IHECode("type", "1.2.40.0.34.5.32", "KOS-TYPE", "Bilddaten"));
		return xdsDE;
	}

	/**
	 * An already registered entry whose urn:uuid:old id becomes the replace and storno target. Its
	 * author is used when the rule configures none.
	 */
	static XdsQueryResult registered() {
		ArrayList<RspSoapAuthor> authors = new ArrayList<RspSoapAuthor>();
		authors.add(new RspSoapAuthor("^Alt^Autor", "Arzt", new String[] { "LKH" }, null));
		return new XdsQueryResult("urn:uuid:old", "1.2.3.77", "2", authors);
	}

	@Test
	void storeRequestHoldsTheMetadataAndTheKosAsDicom() throws Exception {
		XdsStoreSoapReq soap = XDSStoreComposer.createStoreReq(Dst, xdsDE(), rule(), Ori, Demo, sty(), kos(), sers());
		// Validating first makes a missing mandatory field fail here rather than in the substring
		// checks.
		soap.getSubmissionSet(0).getDocument(0).validate();
		String xml = soap.toXml();

		// Ampersands appear as &amp; because the checks run on serialized XML. The strings cover
		// the XDS and source ids, name, the title and description filled from the patterns, and
		// the class and type codes. They also cover the reordered author, the study UID and
		// accession reference ids, the CT acquisition modality, the APPC code and display, the
		// MIME type and the KOS instance UID.
		for (String expected : new String[] { "P-XDS^^^&amp;1.2.40.0.10.1&amp;ISO", "PID-3|4711^^^&amp;1.2.3.4&amp;ISO",
				"PID-5|Muster^Max", "value=\"Bilder CT Thorax\"", "value=\"Befund A123\"", "nodeRepresentation=\"55113-5\"",
				"nodeRepresentation=\"KOS-TYPE\"", "^Huber^Anna^^^Dr.", "1.2.3^^^^urn:ihe:iti:xds:2016:studyInstanceUID",
				"A123^^^&amp;1.2.40.0.99.2&amp;ISO^urn:ihe:iti:xds:2013:accession", "nodeRepresentation=\"CT\"",
				"nodeRepresentation=\"2.0.1.3.4\"", "value=\"CT.keine.nativ.Thorax\"", "mimeType=\"application/dicom\"",
				"value=\"1.2.3.99\"" }) {
			assertTrue(xml.contains(expected), expected);
		}
		// SR occurs in both the study and the series, yet the test expects no event code for it.
		assertFalse(xml.contains("nodeRepresentation=\"SR\""), "SR is no acquisition modality");

		// The Base64 payload is the text between the opening xdsb:Document tag and its closing
		// tag. Searching for > from the tag start skips the tag's attributes.
		String b64 = xml.substring(xml.indexOf('>', xml.indexOf("<xdsb:Document ")) + 1, xml.indexOf("</xdsb:Document>"));
		// Decoding must yield file meta information as well as the dataset, and its
		// MediaStorageSOPInstanceUID must match the KOS instance.
		try (DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(b64)))) {
			Attributes decoded = in.readDataset();
			assertEquals("1.2.3.99", decoded.getString(Tag.SOPInstanceUID));
			assertEquals("1.2.3.99", in.getFileMetaInformation().getString(Tag.MediaStorageSOPInstanceUID));
			assertEquals("1.2.3.1", decoded.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0)
					.getSequence(Tag.ReferencedSeriesSequence).get(0).getString(Tag.SeriesInstanceUID));
		}

		// Removing ModalitiesInStudy and every series Modality leaves nothing to take CT from. The
		// APPC code still appears but as 2.0.1.3.4, so the check does not trip on it.
		Attributes noModalities = sty();
		noModalities.remove(Tag.ModalitiesInStudy);
		List<Attributes> sers = sers();
		for (Attributes ser : sers) ser.remove(Tag.Modality);
		assertFalse(XDSStoreComposer.createStoreReq(Dst, xdsDE(), rule(), Ori, Demo, noModalities, kos(), sers).toXml()
				.contains("nodeRepresentation=\"CT\""), "a study without modalities gets no acquisition modality");
	}

	@Test
	void replaceRequestReplacesTheEntryAndStornoTargetsIt() throws Exception {
		KosAEExtension rule = rule();
		// The author pattern is cleared, so the author must come from the replaced entry.
		rule.setKosAuthor(null);
		String xml = XDSStoreComposer.createStoreReqForReplace(registered(), Dst, xdsDE(), rule, Ori, Demo, sty(), kos(), sers()).toXml();
		// The new entry is linked to the old one by an RPLC association that targets the old
		// entry's id.
		assertTrue(xml.contains("associationType=\"urn:ihe:iti:2007:AssociationType:RPLC\""));
		assertTrue(xml.contains("targetObject=\"urn:uuid:old\""));
		assertTrue(xml.contains("^Alt^Autor"), "without a configured author the replaced entry's author stays");

		// The storno request carries its fixed title, the rule's type code, the replaced entry's
		// author and the rule's source id.
		String storno = XDSStoreComposer.createStornoReq(registered(), Dst, xdsDE(), rule, Ori, Demo, sty(), kos(), sers()).toXml();
		for (String expected : new String[] { "value=\"Storno KOS\"", "nodeRepresentation=\"KOS-TYPE\"", "^Alt^Autor",
				"value=\"1.2.40.0.99.1\"" }) {
			assertTrue(storno.contains(expected), expected);
		}
		// A blank source id makes each request generate a urn:uuid id, so two requests built from
		// identical input differ.
		rule.setKosXDSSourceId(" ");
		String id1 = sourceId(XDSStoreComposer.createStornoReq(registered(), Dst, xdsDE(), rule, Ori, Demo, sty(), kos(), sers()).toXml());
		String id2 = sourceId(XDSStoreComposer.createStornoReq(registered(), Dst, xdsDE(), rule, Ori, Demo, sty(), kos(), sers()).toXml());
		assertTrue(id1.startsWith("urn:uuid:"));
		assertNotEquals(id1, id2);
	}

	static String sourceId(String xml) {
		// The search for value=" starts at the identification scheme, so an earlier value
		// attribute is never taken. Adding 7 skips past value=" itself.
		int idx = xml.indexOf("value=\"", xml.indexOf("identificationScheme=\"urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832\"")) + 7;
		return xml.substring(idx, xml.indexOf('"', idx));
	}

	@Test
	void elgaTitleLimitsAndUniqueIdRoot() throws Exception {
		KosAEExtension rule = rule();
		// With the title flag set, the APPC display replaces the title pattern and is cut to the
		// limit: CT.keine.nativ.Thorax at 6 characters becomes CT.kei. The description Befund A123
		// cut to 5 becomes Befun.
		rule.setKosElgaTitle(true);
		rule.setKosTitleLimit(6);
		rule.setKosDescriptionLimit(5);
		// Unique ids are generated under this root, followed by a dot.
		rule.setKosXDSDocumentUniqueIdOID("1.2.40.0.99.9");
		String xml = XDSStoreComposer.createStoreReq(Dst, xdsDE(), rule, Ori, Demo, sty(), kos(), sers()).toXml();
		assertTrue(xml.contains("<rim:Name><rim:LocalizedString value=\"CT.kei\"/>"), "APPC display as title, cut to 6");
		assertTrue(xml.contains("value=\"Befun\""));
		assertTrue(xml.contains("value=\"1.2.40.0.99.9."), "unique id under the configured root");
	}

	@Test
	void eventCodesMappedThroughTheMultiMapOrFilteredOut() throws Exception {
		KosAEExtension rule = rule();
		// APPC codes are switched off, so only the configured event codes remain. Both name
		// multi-map mod. CT is in its code table and comes out as CT-mapped. The accession value
		// A123 is not in the table, and the test expects no code for it.
		rule.setKosAppendAPPCCodes(false);
		rule.setKosXDSEventCodes(new EventCode[] { new EventCode("${dtag:Qry.ModalitiesInStudy}", "DCM", "x", true, "mod"),
				new EventCode("${dtag:Qry.AccessionNumber}", "ACC", "y", false, "mod") });
		rule.setMultiMaps(Map.of("mod", Map.of("code", Map.of("CT", "CT-mapped"))));
		String xml = XDSStoreComposer.createStoreReq(Dst, xdsDE(), rule, Ori, Demo, sty(), kos(), sers()).toXml();
		assertTrue(xml.contains("nodeRepresentation=\"CT-mapped\""));
		assertFalse(xml.contains("nodeRepresentation=\"A123\""), "a value the table lacks is filtered out");
	}
}
