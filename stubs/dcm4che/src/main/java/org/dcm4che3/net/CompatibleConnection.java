// Stand-in for the DICOM library, written from the project's callers: the remote connection a local
// connection reaches.
package org.dcm4che3.net;

public class CompatibleConnection {

    private final Connection remoteConnection;

    CompatibleConnection(Connection remoteConnection) {
        this.remoteConnection = remoteConnection;
    }

    public Connection getRemoteConnection() {
        return remoteConnection;
    }
}
