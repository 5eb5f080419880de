// Stand-in for the DICOM library, written from the project's callers: no connection of the local AE
// reaches the remote AE.
package org.dcm4che3.net;

public class IncompatibleConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public IncompatibleConnectionException(String message) {
        super(message);
    }
}
