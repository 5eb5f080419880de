// Stand-in for the DICOM library, written from the project's callers: the DIMSE request priority
// (0000,0700) of PS3.7.
package org.dcm4che3.net;

public final class Priority {

    private Priority() {
    }

    /** MEDIUM priority. */
    public static final int NORMAL = 0;
}
