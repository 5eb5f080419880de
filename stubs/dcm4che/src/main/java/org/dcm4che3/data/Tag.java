// Stand-in for the DICOM library, written from the project's callers: the data element tags
// (PS3.6 / PS3.7) that the project names as constants or as keywords in tag paths. The field name
// is the keyword; ElementDictionary and TagUtils.parseTagPath resolve keywords through these fields.
package org.dcm4che3.data;

/**
 * Only the tags the project uses are defined here, unlike the Tag class of dcm4che, which has a
 * constant for each tag of the standard dictionary. Because ElementDictionary reads its keywords
 * from these fields, any other keyword is unknown in this stub: tagForKeyword gives -1 and
 * keywordOf gives "".
 */
public final class Tag {

    private Tag() {
    }

    // Command elements (PS3.7)
    public static final int AffectedSOPClassUID = 0x00000002;
    public static final int CommandField = 0x00000100;
    public static final int MessageID = 0x00000110;
    public static final int MessageIDBeingRespondedTo = 0x00000120;
    public static final int MoveDestination = 0x00000600;
    public static final int Priority = 0x00000700;
    public static final int Status = 0x00000900;
    public static final int ErrorComment = 0x00000902;
    public static final int AffectedSOPInstanceUID = 0x00001000;
    public static final int NumberOfCompletedSuboperations = 0x00001021;

    // File Meta Information (PS3.10)
    public static final int FileMetaInformationVersion = 0x00020001;
    public static final int MediaStorageSOPClassUID = 0x00020002;
    public static final int MediaStorageSOPInstanceUID = 0x00020003;
    public static final int TransferSyntaxUID = 0x00020010;
    public static final int ImplementationClassUID = 0x00020012;

    // Data elements (PS3.6)
    public static final int SpecificCharacterSet = 0x00080005;
    public static final int SOPClassUID = 0x00080016;
    public static final int SOPInstanceUID = 0x00080018;
    public static final int AccessionNumber = 0x00080050;
    public static final int IssuerOfAccessionNumberSequence = 0x00080051;
    public static final int QueryRetrieveLevel = 0x00080052;
    public static final int InstanceAvailability = 0x00080056;
    public static final int Modality = 0x00080060;
    public static final int ModalitiesInStudy = 0x00080061;
    public static final int AnatomicRegionsInStudyCodeSequence = 0x00080063;
    public static final int InstitutionName = 0x00080080;
    public static final int CodeValue = 0x00080100;
    public static final int CodingSchemeDesignator = 0x00080102;
    public static final int CodeMeaning = 0x00080104;
    public static final int StudyDescription = 0x00081030;
    public static final int ProcedureCodeSequence = 0x00081032;
    public static final int SeriesDescription = 0x0008103E;
    public static final int ReferencedSeriesSequence = 0x00081115;
    public static final int ReferencedSOPClassUID = 0x00081150;
    public static final int ReferencedSOPInstanceUID = 0x00081155;
    public static final int ReferencedSOPSequence = 0x00081199;
    public static final int PatientID = 0x00100020;
    public static final int StudyInstanceUID = 0x0020000D;
    public static final int SeriesInstanceUID = 0x0020000E;
    public static final int SeriesNumber = 0x00200011;
    public static final int RequestedProcedureCodeSequence = 0x00321064;
    public static final int UniversalEntityID = 0x00400032;
    public static final int UniversalEntityIDType = 0x00400033;
    public static final int PerformedProtocolCodeSequence = 0x00400260;
    public static final int RequestAttributesSequence = 0x00400275;
    public static final int CurrentRequestedProcedureEvidenceSequence = 0x0040A375;
}
