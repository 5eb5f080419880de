// Stand-in for the DICOM library, written from the project's callers: the network address an AE
// is reached at.
package org.dcm4che3.net;

public class Connection {

    private final String hostname;
    private final int port;

    public Connection(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return hostname + ":" + port;
    }
}
