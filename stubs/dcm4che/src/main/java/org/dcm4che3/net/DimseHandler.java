// Stand-in for the DICOM library, written from the project's callers. Stand-in only (no such type in
// the library's API the project uses): what an ApplicationEntity on the in-process network answers
// with. ApplicationEntity.setDimseHandler makes the AE reachable by its AE title.
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.pdu.AAssociateAC;

public interface DimseHandler {

    /**
     * Called on the accepting side when an association opens; as.getAAssociateRQ() is the request.
     * Returns the accept to send back (by default ac, which accepts every proposed context with its
     * first transfer syntax); an IOException rejects the association.
     */
    default AAssociateAC onAssociate(Association as, AAssociateAC ac) throws IOException {
        return ac;
    }

    /**
     * Answers one DIMSE request on the association's own thread. cmd is the request command
     * (CommandField, MessageID, AffectedSOPClassUID, Priority, MoveDestination for a C-MOVE, ...), data
     * its data set or null; both are copies. Each response goes to rsp.onDimseRSP(as, rspCmd, rspData)
     * with its Status: pending ones (Status.Pending) first, then one final response. Returning without
     * a final response sends Status.Success (Status.Cancel after an auto-cancel); a
     * DicomServiceException sends its status, any other exception Status.ProcessingFailure.
     */
    void onDimseRQ(Association as, Attributes cmd, Attributes data, DimseRSPHandler rsp) throws Exception;

    /** Called on the accepting side once the association is released. */
    default void onClose(Association as) {
    }
}
