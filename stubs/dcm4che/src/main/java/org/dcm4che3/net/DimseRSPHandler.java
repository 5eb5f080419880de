// Stand-in for the DICOM library, written from the project's callers: receives the responses to one
// DIMSE request, identified by its Message ID.
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;

public class DimseRSPHandler {

    private final int msgId;

    public DimseRSPHandler(int msgId) {
        this.msgId = msgId;
    }

    /** The Message ID of the request these responses answer. */
    public int getMessageID() {
        return msgId;
    }

    /** Called for each response, pending and final, on the association's thread. Does nothing here. */
    public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
    }
}
