// Stand-in for the DICOM library, written from the project's callers: the standard dictionary over
// the keywords of Tag (the field name is the keyword) with the VR of each element (PS3.6, PS3.7).
package org.dcm4che3.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class ElementDictionary {

    private static final Map<String, Integer> TAG_OF_KEYWORD = new HashMap<>();
    private static final Map<Integer, String> KEYWORD_OF_TAG = new HashMap<>();
    private static final Map<Integer, VR> VR_OF_TAG = new HashMap<>();

    static {
        for (Field f : Tag.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                try {
                    int tag = f.getInt(null);
                    TAG_OF_KEYWORD.put(f.getName(), tag);
                    KEYWORD_OF_TAG.put(tag, f.getName());
                } catch (IllegalAccessException e) {
                    throw new ExceptionInInitializerError(e);
                }
            }
        }
        vr(VR.UI, Tag.AffectedSOPClassUID, Tag.SOPClassUID, Tag.SOPInstanceUID, Tag.AffectedSOPInstanceUID,
                Tag.ReferencedSOPClassUID, Tag.ReferencedSOPInstanceUID, Tag.StudyInstanceUID,
                Tag.SeriesInstanceUID);
        vr(VR.US, Tag.CommandField, Tag.MessageID, Tag.MessageIDBeingRespondedTo, Tag.Priority, Tag.Status,
                Tag.NumberOfCompletedSuboperations);
        vr(VR.AE, Tag.MoveDestination);
        vr(VR.LO, Tag.ErrorComment, Tag.InstitutionName, Tag.CodeMeaning, Tag.StudyDescription,
                Tag.SeriesDescription, Tag.PatientID);
        vr(VR.CS, Tag.SpecificCharacterSet, Tag.QueryRetrieveLevel, Tag.InstanceAvailability, Tag.Modality,
                Tag.ModalitiesInStudy, Tag.UniversalEntityIDType);
        vr(VR.SH, Tag.AccessionNumber, Tag.CodeValue, Tag.CodingSchemeDesignator);
        vr(VR.SQ, Tag.IssuerOfAccessionNumberSequence, Tag.AnatomicRegionsInStudyCodeSequence,
                Tag.ProcedureCodeSequence, Tag.ReferencedSeriesSequence, Tag.ReferencedSOPSequence,
                Tag.RequestedProcedureCodeSequence, Tag.PerformedProtocolCodeSequence,
                Tag.RequestAttributesSequence, Tag.CurrentRequestedProcedureEvidenceSequence);
        vr(VR.IS, Tag.SeriesNumber);
        vr(VR.UT, Tag.UniversalEntityID);
    }

    private static void vr(VR vr, int... tags) {
        for (int tag : tags) {
            VR_OF_TAG.put(tag, vr);
        }
    }

    /** The VR of a standard element; VR.UN for a tag the dictionary does not know or a private creator. */
    public static VR vrOf(int tag, String privateCreator) {
        VR vr = privateCreator == null ? VR_OF_TAG.get(tag) : null;
        return vr != null ? vr : VR.UN;
    }

    /** The keyword of a standard element; "" for a tag the dictionary does not know. */
    public static String keywordOf(int tag, String privateCreator) {
        String keyword = privateCreator == null ? KEYWORD_OF_TAG.get(tag) : null;
        return keyword != null ? keyword : "";
    }

    /** The tag of a standard keyword; -1 for a keyword the dictionary does not know. */
    public static int tagForKeyword(String keyword, String privateCreator) {
        Integer tag = privateCreator == null ? TAG_OF_KEYWORD.get(keyword) : null;
        return tag != null ? tag : -1;
    }
}
