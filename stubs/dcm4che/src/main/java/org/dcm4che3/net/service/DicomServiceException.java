// Stand-in for the DICOM library, written from the project's callers: a failed DIMSE service whose
// status goes back to the requester in the response.
package org.dcm4che3.net.service;

import java.io.IOException;

public class DicomServiceException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public DicomServiceException(int status, String message) {
        super(message);
        this.status = status;
    }

    /** The DIMSE status of the response, e.g. Status.ProcessingFailure. */
    public int getStatus() {
        return status;
    }
}
