package com.dalvelia.ihe.dicom.kos;

import com.dalvelia.ihe.dicom.util.DcmTagValueUtil;
import com.dalvelia.ihe.xds.base.XdsReqSoap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.Status;

/**
 * Builds Key Object Selection documents (IHE XDS-I manifests) of a study. The references are kept
 * in the Current Requested Procedure Evidence Sequence, one item per study, with the retrieve AE
 * title and location per series; applySelection derives the selected content items from them.
 */
public class KosCreator {

	public static class LogWarn {
		public String msg;

		void add(String warning) {
			msg = (msg == null) ? warning : msg + "\n" + warning;
		}
	}

	public static final String KosSopClassUid = "1.2.840.10008.5.1.4.1.1.88.59";
	public static final String FindSopClassUid = "1.2.840.10008.5.1.4.1.2.2.1";

	// PS3.6 tags not among the library's named constants here
	public static final int PatientName = 0x00100010;
	public static final int IssuerOfPatientID = 0x00100021;
	public static final int PatientBirthDate = 0x00100030;
	public static final int PatientSex = 0x00100040;
	public static final int StudyDate = 0x00080020;
	public static final int StudyTime = 0x00080030;
	public static final int ContentDate = 0x00080023;
	public static final int ContentTime = 0x00080033;
	public static final int RetrieveAETitle = 0x00080054;
	public static final int ReferringPhysicianName = 0x00080090;
	public static final int StudyID = 0x00200010;
	public static final int InstanceNumber = 0x00200013;
	public static final int RelationshipType = 0x0040A010;
	public static final int ValueType = 0x0040A040;
	public static final int ConceptNameCodeSequence = 0x0040A043;
	public static final int ContinuityOfContent = 0x0040A050;
	public static final int PersonName = 0x0040A123;
	public static final int ContentSequence = 0x0040A730;
	public static final int RetrieveLocationUID = 0x0040E011;

	/** Patient and study attributes the KOS carries over from the study. */
	static final int[] StudyTags = { Tag.AccessionNumber, Tag.IssuerOfAccessionNumberSequence, StudyDate, StudyTime, ReferringPhysicianName,
		Tag.StudyDescription, Tag.ProcedureCodeSequence, PatientName, Tag.PatientID, IssuerOfPatientID, PatientBirthDate, PatientSex,
		Tag.StudyInstanceUID, StudyID };
	static final int[] StudyKeys = { Tag.ModalitiesInStudy, Tag.AnatomicRegionsInStudyCodeSequence };
	static final int[] SeriesKeys = { Tag.SeriesInstanceUID, Tag.Modality, Tag.SeriesNumber, Tag.SeriesDescription, Tag.InstitutionName,
		Tag.PerformedProtocolCodeSequence, Tag.RequestAttributesSequence };
	static final int[] ImageKeys = { Tag.SOPInstanceUID, Tag.SOPClassUID, InstanceNumber };
	/** The paths to the referenced series items and to the referenced instance items of a KOS. */
	static final int[] SeriesPath = { Tag.CurrentRequestedProcedureEvidenceSequence, Tag.ReferencedSeriesSequence };
	static final int[] InstancePath = { Tag.CurrentRequestedProcedureEvidenceSequence, Tag.ReferencedSeriesSequence, Tag.ReferencedSOPSequence };

	/**
	 * Queries the study over assSrc (study, series and instances), fills sty and sers with the results
	 * and returns a KOS referencing every instance found, or null when the study is not found.
	 * additionalQueryTags adds return keys per level (STUDY, SERIES, IMAGE); additionalKosTags copies
	 * elements of the study result into the KOS (key STUDY).
	 */
	public static Attributes createKosObj(IAssociationSource assSrc, String styUid, String kosAET, String kosRetrLoc, Attributes sty,
			List<Attributes> sers, Map<String, String[]> additionalQueryTags, String observerName, LogWarn warn,
			Map<String, String[]> additionalKosTags) throws Exception {
		Association as = assSrc.open(FindSopClassUid);
		try {
			Attributes keys = keys("STUDY", additionalQueryTags, StudyTags, StudyKeys);
			keys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
			List<Attributes> stys = find(as, keys);
			if (stys.isEmpty()) {
				return null;
			}
			if (stys.size() > 1) {
				warn.add(stys.size() + " studies found for " + styUid + " at " + assSrc.getAETitle() + ", the first is used.");
			}
			sty.addAll(stys.get(0));

			Attributes kos = newKos(sty, observerName);
			Sequence refSers = evidence(kos, styUid).getSequence(Tag.ReferencedSeriesSequence);

			keys = keys("SERIES", additionalQueryTags, SeriesKeys);
			keys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
			for (Attributes ser : find(as, keys)) {
				String serUid = ser.getString(Tag.SeriesInstanceUID);
				keys = keys("IMAGE", additionalQueryTags, ImageKeys);
				keys.setString(Tag.StudyInstanceUID, VR.UI, styUid);
				keys.setString(Tag.SeriesInstanceUID, VR.UI, serUid);
				List<Attributes> inss = find(as, keys);
				sers.add(ser);
				if (inss.isEmpty()) {
					warn.add("Series " + serUid + " of study " + styUid + " has no instances at " + assSrc.getAETitle() + ".");
					continue;
				}
				Attributes refSer = new Attributes();
				refSer.setString(Tag.SeriesInstanceUID, VR.UI, serUid);
				if (kosAET != null) {
					refSer.setString(RetrieveAETitle, VR.AE, kosAET);
				}
				if (kosRetrLoc != null) {
					refSer.setString(RetrieveLocationUID, VR.UI, kosRetrLoc);
				}
				Sequence refInss = refSer.newSequence(Tag.ReferencedSOPSequence, inss.size());
				for (Attributes ins : inss) {
					refInss.add(ref(ins.getString(Tag.SOPClassUID), ins.getString(Tag.SOPInstanceUID)));
				}
				refSers.add(refSer);
			}

			String[] kosTags = (additionalKosTags != null) ? additionalKosTags.get("STUDY") : null;
			if (kosTags != null) {
				for (String path : kosTags) {
					copy(sty, kos, DcmTagValueUtil.parseTagPath(path)[0]);
				}
			}
			return kos;
		} finally {
			as.release();
		}
	}

	/**
	 * A new KOS of the same patient and study as the existing one, with no references yet.
	 */
	public static Attributes createKosObj(Attributes existingKos, String observerName) {
		Attributes kos = newKos(existingKos, observerName);
		evidence(kos, existingKos.getString(Tag.StudyInstanceUID));
		return kos;
	}

	/**
	 * True when the KOS references no instance.
	 */
	public static boolean isEmpty(Attributes kos) {
		return DcmTagValueUtil.collectSequencesAttributes(kos, InstancePath, true).isEmpty();
	}

	/**
	 * Makes the selected content items (one per referenced instance) match the evidence; the other
	 * content items (the observer context) stay.
	 */
	public static void applySelection(Attributes kos) {
		Sequence oldContent = kos.getSequence(ContentSequence);
		List<Attributes> context = new ArrayList<>();
		if (oldContent != null) {
			for (Attributes item : oldContent) {
				if (!"CONTAINS".equals(item.getString(RelationshipType))) {
					context.add(new Attributes(item));
				}
			}
		}
		Sequence content = kos.newSequence(ContentSequence, context.size());
		content.addAll(context);
		for (Attributes ins : DcmTagValueUtil.collectSequencesAttributes(kos, InstancePath, true)) {
			String cuid = ins.getString(Tag.ReferencedSOPClassUID);
			Attributes item = new Attributes();
			item.setString(RelationshipType, VR.CS, "CONTAINS");
			item.setString(ValueType, VR.CS, isImage(cuid) ? "IMAGE" : "COMPOSITE");
			item.newSequence(Tag.ReferencedSOPSequence, 1).add(ref(cuid, ins.getString(Tag.ReferencedSOPInstanceUID)));
			content.add(item);
		}
	}

	/**
	 * Fills the study attributes from the KOS and one series entry per referenced series.
	 */
	public static void fillCFindFromKOS(Attributes kos, Attributes sty, List<Attributes> sers) {
		copy(kos, sty, StudyTags);
		for (Attributes refSer : referencedSeries(kos)) {
			Attributes ser = new Attributes();
			ser.setString(Tag.StudyInstanceUID, VR.UI, kos.getString(Tag.StudyInstanceUID));
			ser.setString(Tag.SeriesInstanceUID, VR.UI, refSer.getString(Tag.SeriesInstanceUID));
			sers.add(ser);
		}
	}

	/**
	 * Runs the C-FIND and returns the matches; a failure status throws.
	 */
	public static List<Attributes> find(Association as, Attributes keys) throws Exception {
		List<Attributes> matches = new ArrayList<>();
		DimseRSP rsp = as.cfind(FindSopClassUid, Priority.NORMAL, keys, UID.ImplicitVRLittleEndian, 0);
		while (rsp.next()) {
			int status = rsp.getCommand().getInt(Tag.Status, -1);
			if (Status.isPending(status)) {
				if (rsp.getDataset() != null) {
					matches.add(rsp.getDataset());
				}
			} else if (status != Status.Success) {
				throw new Exception("C-FIND " + keys.getString(Tag.QueryRetrieveLevel) + " failed with status "
					+ Integer.toHexString(status) + ": " + rsp.getCommand().getString(Tag.ErrorComment));
			}
		}
		return matches;
	}

	/** The referenced series items of all evidence items. */
	static List<Attributes> referencedSeries(Attributes kos) {
		return DcmTagValueUtil.collectSequencesAttributes(kos, SeriesPath, true);
	}

	/** Copies the elements of from that have a value to to. */
	private static void copy(Attributes from, Attributes to, int... tags) {
		for (int tag : tags) {
			if (from.getValue(tag) != null) {
				to.setValue(tag, from.getVR(tag), from.getValue(tag));
			}
		}
	}

	static Attributes ref(String cuid, String iuid) {
		Attributes ref = new Attributes();
		ref.setString(Tag.ReferencedSOPClassUID, VR.UI, cuid);
		ref.setString(Tag.ReferencedSOPInstanceUID, VR.UI, iuid);
		return ref;
	}

	private static Attributes keys(String level, Map<String, String[]> additional, int[]... tagSets) {
		Attributes keys = new Attributes();
		keys.setString(Tag.QueryRetrieveLevel, VR.CS, level);
		for (int[] tags : tagSets) {
			for (int tag : tags) {
				keys.setNull(tag, ElementDictionary.vrOf(tag, null));
			}
		}
		String[] paths = (additional != null) ? additional.get(level) : null;
		if (paths != null) {
			for (String path : paths) {
				int tag = DcmTagValueUtil.parseTagPath(path)[0];
				keys.setNull(tag, ElementDictionary.vrOf(tag, null));
			}
		}
		return keys;
	}

	private static Attributes newKos(Attributes sty, String observerName) {
		Attributes kos = new Attributes();
		copy(sty, kos, StudyTags);
		Date now = new Date();
		kos.setString(Tag.SOPClassUID, VR.UI, KosSopClassUid);
		kos.setString(Tag.SOPInstanceUID, VR.UI, XdsReqSoap.createOID());
		kos.setString(Tag.SeriesInstanceUID, VR.UI, XdsReqSoap.createOID());
		kos.setString(Tag.Modality, VR.CS, "KO");
		kos.setString(Tag.SeriesNumber, VR.IS, "1");
		kos.setString(InstanceNumber, VR.IS, "1");
		kos.setString(ContentDate, VR.DA, new SimpleDateFormat("yyyyMMdd").format(now));
		kos.setString(ContentTime, VR.TM, new SimpleDateFormat("HHmmss").format(now));
		kos.setString(ValueType, VR.CS, "CONTAINER");
		kos.newSequence(ConceptNameCodeSequence, 1).add(code("113030", "Manifest"));
		kos.setString(ContinuityOfContent, VR.CS, "SEPARATE");
		Sequence content = kos.newSequence(ContentSequence, 1);
		if (observerName != null) {
			Attributes observer = new Attributes();
			observer.setString(RelationshipType, VR.CS, "HAS OBS CONTEXT");
			observer.setString(ValueType, VR.CS, "PNAME");
			observer.newSequence(ConceptNameCodeSequence, 1).add(code("121008", "Person Observer Name"));
			observer.setString(PersonName, VR.PN, observerName);
			content.add(observer);
		}
		return kos;
	}

	/** A code item of the DICOM coding scheme (DCM). */
	private static Attributes code(String value, String meaning) {
		Attributes code = new Attributes();
		code.setString(Tag.CodeValue, VR.SH, value);
		code.setString(Tag.CodingSchemeDesignator, VR.SH, "DCM");
		code.setString(Tag.CodeMeaning, VR.LO, meaning);
		return code;
	}

	private static Attributes evidence(Attributes kos, String styUid) {
		Attributes item = new Attributes();
		item.setString(Tag.StudyInstanceUID, VR.UI, styUid);
		item.newSequence(Tag.ReferencedSeriesSequence, 1);
		kos.newSequence(Tag.CurrentRequestedProcedureEvidenceSequence, 1).add(item);
		return item;
	}

	/** Structured reports, key objects and encapsulated documents are no images. */
	private static boolean isImage(String cuid) {
		return (cuid == null) || !(cuid.startsWith("1.2.840.10008.5.1.4.1.1.88.") || cuid.startsWith("1.2.840.10008.5.1.4.1.1.104."));
	}
}
