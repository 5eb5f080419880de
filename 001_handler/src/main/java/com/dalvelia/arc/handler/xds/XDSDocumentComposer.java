/*
 * Fills an XDS store document for a KOS: metadata slots, codes, reference ids, lists, authors,
 * title and comments, and finally the KOS itself encoded as DICOM Part-10 bytes as content.
 * createNewKos and updateExistingKos both pass their arguments unchanged to fill, so what differs
 * between them comes from the arguments, chiefly docToReplace. Settings come from the
 * IKosInfoSource rule, codes are looked up by name in the XDSDeviceExtension, and most list work
 * is done by XDSListComposer. The order inside fill matters: the ELGA title reads the event codes
 * added by the steps before it.
 */
package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.appc.AppcUtils;
import com.dalvelia.arc.handler.common.VarFiller;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.ihe.dicom.xds.retrieve.XdsKosHandler;
import com.dalvelia.ihe.pix.query.PixPatientId;
import com.dalvelia.ihe.pixpdq.PixPatientDemographics;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.xds.base.XdsReqSoap;
import com.dalvelia.ihe.xds.base.XdsSubmissionSet;
import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.query.XdsQueryServer;
import com.dalvelia.ihe.xds.store.XdsStoreSoapReq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;

/**
 * Fills the DocumentEntry of a KOS (XDS-I.b: the KOS itself as application/dicom content) from the
 * study, the KOS, its series and the rule.
 */
public class XDSDocumentComposer {

	// XDSDocumentEntry classification schemes (IHE ITI TF-3 4.2.5)
	public static final String ClassCode = "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a";
	public static final String TypeCode = "urn:uuid:f0306f51-975f-434e-a61c-c59651d33983";
	public static final String FormatCode = "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d";
	public static final String HealthcareFacilityTypeCode = "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1";
	public static final String ConfidentialityCode = "urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f";

	/**
	 * Used by createElgaTitle when the rule configures no delimiter.
	 */
	public static final String DefaultElgaTitleDelimiter = ", ";
	/** Implementation Class UID of the KOS files written here. */
	public static final String ImplementationClassUID = "2.25.85757298934125820374402327693191599085";

	/**
	 * Fills the empty document of a new KOS (docToReplace is null here).
	 */
	public static void createNewKos(XdsStoreSoapReq.XdsStoreDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule,
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer,
			Attributes sty, Attributes kos, List<Attributes> sers, XdsQueryResult docToReplace) throws Exception {
		fill(doc, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, docToReplace);
	}

	/**
	 * Fills the document that replaces docToReplace; without a configured author it keeps the
	 * authors of the replaced entry.
	 */
	public static void updateExistingKos(XdsStoreSoapReq.XdsStoreDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule,
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer,
			Attributes sty, Attributes kos, List<Attributes> sers, XdsQueryResult docToReplace) throws Exception {
		fill(doc, proxyDE, rule, oriPid, demographics, appcContainer, sty, kos, sers, docToReplace);
	}

	protected static void fill(XdsStoreSoapReq.XdsStoreDocument doc, XDSDeviceExtension proxyDE, IKosInfoSource rule,
			PixPatientId oriPid, PixPatientDemographics demographics, AppcContainer appcContainer,
			Attributes sty, Attributes kos, List<Attributes> sers, XdsQueryResult docToReplace) throws Exception {

		// Set to the current instant on each call, so filling a replacement gives it a new
		// creation time.
		doc.setCreationTime(XdsSubmissionSet.DtmFormat.format(Instant.now()));
		if (rule.getKosLanguageCode() != null) {
			doc.setAdditionalSlotValue("languageCode", rule.getKosLanguageCode(), true);
		}
		// Both slots are written only with the original patient id; the PID-3 entry of
		// sourcePatientInfo repeats the same srcPid string.
		if (oriPid != null) {
			String srcPid = XdsReqSoap.createPatientId(oriPid);
			doc.setAdditionalSlotValue("sourcePatientId", srcPid, true);
			doc.setAdditionalSlotValues("sourcePatientInfo", createSourcePatientInfo(srcPid, demographics), true);
		}
		doc.setUniqueId(createUniqueId(rule, kos));
		doc.setMimeType(XdsKosHandler.MimeTypeDicom);

		// Each of the five codes is added only when the named code is configured in the device
		// extension; unknown names are skipped without error.
		addCode(doc, proxyDE, ClassCode, rule.getKosDocClass());
		addCode(doc, proxyDE, TypeCode, rule.getKosDocType());
		addCode(doc, proxyDE, FormatCode, rule.getKosDocFunction());
		addCode(doc, proxyDE, HealthcareFacilityTypeCode, rule.getKosDocFacility());
		addCode(doc, proxyDE, ConfidentialityCode, rule.getKosDocConfidentiality());

		// Custom reference ids are added before the study UID so that the duplicate check below
		// can see them.
		XDSListComposer.appendCustomRefIds(doc, rule, sty, kos, sers);
		if (rule.isKosAppendStudyInstanceUID()) {
			ReqSoapSlot refIds = doc.assureReferenceIdList();
			// For study UID "1.2.3" this gives "1.2.3^^^^" followed by the study UID type
			// constant.
			String styRefId = sty.getString(Tag.StudyInstanceUID) + "^^^^" + XdsQueryServer.StudyInstanceUidType;
			if (!XDSListComposer.hasDuplicateRefIdListEntry(refIds, null, styRefId)) {
				refIds.addValue(styRefId);
			}
		}
		XDSListComposer.appendAccessionNumbers(doc, rule, sty);
		XDSListComposer.appendRefIdSetId(doc, rule, sty, kos, sers, null);
		XDSListComposer.appendCustomFlags(doc, rule, sty, kos, sers);
		XDSListComposer.appendSOOForNotAllowedInstitutionName(doc, rule, sty, kos, sers);

		// The event codes and the optional APPC codes must be in place here, before
		// createElgaTitle reads them.
		XDSListComposer.appendAcquisitionModalities(doc, rule, sty, kos, sers);
		XDSListComposer.appendAnatomicRegions(doc, sty, rule);
		XDSListComposer.appendEventCodes(doc, rule, sty, kos, sers);
		if (rule.isKosAppendAPPCCodes()) {
			XDSListComposer.appendAPPCCodesFromCodeServer(doc, proxyDE, rule, appcContainer, sty, kos, sers);
		}

		// Authors from the rule are appended first; only when replacing an entry and the rule
		// names no author are the replaced entry's authors copied as well.
		XDSListComposer.appendAuthor(doc, rule, sty, kos, sers);
		if (docToReplace != null && rule.getKosAuthor() == null) {
			XDSListComposer.appendAuthor(docToReplace, doc);
		}

		// VarFiller may yield several values; only the first is used, and none gives a null title.
		String title = first(VarFiller.fill(rule.getKosTitle(), kos, sty, sers));
		// The ELGA title replaces the configured one only when at least one APPC event code was
		// found.
		if (rule.isKosElgaTitle()) {
			String elgaTitle = createElgaTitle(doc, rule);
			if (elgaTitle != null) {
				title = elgaTitle;
			}
		}
		doc.setTitle(limit(title, rule.getKosTitleLimit()));
		doc.setComments(limit(first(VarFiller.fill(rule.getKosDescription(), kos, sty, sers)), rule.getKosDescriptionLimit()));

		// The content is encoded last, from the KOS as it stands after all steps above.
		doc.setContent(toPart10(kos));
	}

	/** PID-3 (the source patient id) and, when known, PID-5 name, PID-7 birth date and PID-8 sex. */
	protected static String[] createSourcePatientInfo(String srcPid, PixPatientDemographics demographics) {
		List<String> info = new ArrayList<String>();
		info.add("PID-3|" + srcPid);
		if (demographics != null) {
			// PID-5 is written when either name part is known, the missing part left empty: family
			// "A" with no given name gives "PID-5|A^".
			if (demographics.getFamilyName() != null || demographics.getGivenName() != null) {
				info.add("PID-5|" + (demographics.getFamilyName() != null ? demographics.getFamilyName() : "") + "^"
						+ (demographics.getGivenName() != null ? demographics.getGivenName() : ""));
			}
			if (demographics.getBirthDate() != null) {
				info.add("PID-7|" + demographics.getBirthDate());
			}
			if (demographics.getSex() != null) {
				info.add("PID-8|" + demographics.getSex());
			}
		}
		// The entries keep the order PID-3, PID-5, PID-7, PID-8, each present only when its value
		// is known.
		return info.toArray(new String[info.size()]);
	}

	/**
	 * Under the configured OID root a fresh number; without a root the KOS SOP Instance UID.
	 */
	protected static String createUniqueId(IKosInfoSource rule, Attributes kos) {
		String root = rule.getKosXDSDocumentUniqueIdOID();
		// A root of only blanks counts as no root.
		if (root == null || root.trim().isEmpty()) {
			// Without a root the unique id follows the KOS, so the same KOS yields the same id
			// each time.
			return kos.getString(Tag.SOPInstanceUID);
		}
		return root.trim() + "." + XdsReqSoap.createOID().substring("2.25.".length());
	}

	/** The configured code of that name as the classification; nothing when it isn't configured. */
	protected static void addCode(XdsStoreSoapReq.XdsStoreDocument doc, XDSDeviceExtension proxyDE, String classificationScheme, String name) {
		// A null code means the name isn't configured and nothing is added; otherwise its schema
		// is used as the coding scheme.
		IHECode code = proxyDE.getIHECode(name);
		if (code != null) {
			doc.addCode(classificationScheme, code.schema, code.code, code.meaning);
		}
	}

	/**
	 * The displays of the document's APPC event codes joined with the ELGA title delimiter, at most
	 * the APPC limit of them (0: all); null when there are none.
	 */
	protected static String createElgaTitle(XdsStoreSoapReq.XdsStoreDocument doc, IKosInfoSource rule) {
		List<String> displays = new ArrayList<String>();
		if (doc.getEventCodeList() != null) {
			for (ReqSoapClassification eventCode : doc.getEventCodeList()) {
				// Only codes whose scheme is APPC count toward the limit. With APPC codes "A" and
				// "C" around a non-APPC "B", a limit of 1 gives "A", and a limit of 0 gives "A,
				// C".
				if (AppcUtils.CodingSchemeAppc.equals(eventCode.getCodingScheme())
						&& (rule.getKosElgaTitleAppcLimit() <= 0 || displays.size() < rule.getKosElgaTitleAppcLimit())) {
					displays.add(eventCode.getDisplayName());
				}
			}
		}
		if (displays.isEmpty()) {
			return null;
		}
		// Only a null delimiter falls back to the default, so a configured empty delimiter joins
		// the displays directly.
		String delimiter = rule.getKosElgaTitleDelimiter() != null ? rule.getKosElgaTitleDelimiter() : DefaultElgaTitleDelimiter;
		return String.join(delimiter, displays);
	}

	protected static String first(String[] values) {
		// A null or empty array gives null, which limit passes through unchanged.
		return values != null && values.length > 0 ? values[0] : null;
	}

	/** The text cut to limit characters; a limit of 0 or less keeps it whole. */
	protected static String limit(String text, int limit) {
		// Length counts UTF-16 chars: "Abdomen CT" with limit 7 gives "Abdomen".
		return text != null && limit > 0 && text.length() > limit ? text.substring(0, limit) : text;
	}

	/** The KOS as a DICOM Part-10 file in Explicit VR Little Endian. */
	protected static byte[] toPart10(Attributes kos) throws IOException {
		// The meta information copies the KOS class and instance UIDs and names Explicit VR Little
		// Endian, which writeDataset then uses to encode the dataset after writing this header.
		Attributes fmi = new Attributes();
		fmi.setValue(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, kos.getString(Tag.SOPClassUID));
		fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, kos.getString(Tag.SOPInstanceUID));
		fmi.setString(Tag.TransferSyntaxUID, VR.UI, UID.ExplicitVRLittleEndian);
		fmi.setString(Tag.ImplementationClassUID, VR.UI, ImplementationClassUID);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is closed before the bytes are taken, so everything written is in the array.
		try (DicomOutputStream out = new DicomOutputStream(bytes)) {
			out.writeDataset(fmi, kos);
		}
		return bytes.toByteArray();
	}
}
