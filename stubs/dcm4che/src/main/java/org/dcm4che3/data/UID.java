// Stand-in for the DICOM library, written from the project's callers: the UIDs (PS3.6 Annex A) the
// project names as constants.
package org.dcm4che3.data;

public final class UID {

    private UID() {
    }

    /** Implicit VR Little Endian, the default Transfer Syntax. */
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";

    /** Explicit VR Little Endian. */
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";

    /** Study Root Query/Retrieve Information Model - MOVE. */
    public static final String StudyRootQueryRetrieveInformationModelMOVE = "1.2.840.10008.5.1.4.1.2.2.2";
}
