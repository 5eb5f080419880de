// Stand-in for the DICOM library, written from the project's callers: a local connection and the
// remote connection it reaches.
package org.dcm4che3.net;

public class CompatibleConnection {

    private final Connection localConnection;
    private final Connection remoteConnection;

    CompatibleConnection(Connection localConnection, Connection remoteConnection) {
        this.localConnection = localConnection;
        this.remoteConnection = remoteConnection;
    }

    public Connection getRemoteConnection() {
        return remoteConnection;
    }

    @Override
    public String toString() {
        return localConnection + " -> " + remoteConnection;
    }
}
