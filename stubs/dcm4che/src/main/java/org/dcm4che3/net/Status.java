// Stand-in for the DICOM library, written from the project's callers: DIMSE status codes (PS3.7 C).
package org.dcm4che3.net;

public final class Status {

    private Status() {
    }

    public static final int Success = 0x0000;
    public static final int Pending = 0xFF00;
    public static final int PendingWarning = 0xFF01;
    public static final int Cancel = 0xFE00;
    public static final int ProcessingFailure = 0x0110;

    /** True only for the pending codes 0xFF00 and 0xFF01; a missing status read as -1 is final. */
    public static boolean isPending(int status) {
        return status == Pending || status == PendingWarning;
    }
}
