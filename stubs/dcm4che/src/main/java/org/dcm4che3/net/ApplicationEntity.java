// Stand-in for the DICOM library, written from the project's callers: an Application Entity with its
// extensions and connections. Associations run in-process: an AE given a DimseHandler (stand-in only)
// listens under its AE title, and connect() reaches it by that title.
package org.dcm4che3.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dcm4che3.net.pdu.AAssociateRQ;

public class ApplicationEntity {

    /** The in-process network: the listening AEs by AE title. */
    private static final Map<String, ApplicationEntity> LISTENING = new ConcurrentHashMap<>();

    private final String aeTitle;
    private Device device;
    private final List<Connection> connections = new ArrayList<>();
    private final Map<Class<? extends AEExtension>, AEExtension> extensions = new LinkedHashMap<>();
    private volatile DimseHandler dimseHandler;

    public ApplicationEntity(String aeTitle) {
        this.aeTitle = aeTitle;
    }

    public String getAETitle() {
        return aeTitle;
    }

    public Device getDevice() {
        return device;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    /** True: nothing uninstalls an AE or its device here. */
    public boolean isInstalled() {
        return true;
    }

    public void addConnection(Connection conn) {
        connections.add(conn);
    }

    /** Attaches ext, replacing an extension of the same class, and links ext back to this AE. */
    public void addAEExtension(AEExtension ext) {
        ext.setApplicationEntity(this);
        extensions.put(ext.getClass(), ext);
    }

    /** The attached extension of exactly that class; null when none is attached. */
    public <T extends AEExtension> T getAEExtension(Class<T> clazz) {
        return clazz.cast(extensions.get(clazz));
    }

    /** The first connection of remote, when this AE and remote both have a connection. */
    public CompatibleConnection findCompatibleConnection(ApplicationEntity remote)
            throws IncompatibleConnectionException {
        if (remote == null || connections.isEmpty() || remote.connections.isEmpty()) {
            throw new IncompatibleConnectionException("No compatible connection from " + aeTitle + " to "
                    + (remote != null ? remote.aeTitle : null));
        }
        return new CompatibleConnection(remote.connections.get(0));
    }

    /**
     * Stand-in only: lets this AE accept associations on the in-process network, answered by handler;
     * it then listens under its AE title (replacing an AE listening under the same title). null stops
     * listening.
     */
    public void setDimseHandler(DimseHandler handler) {
        this.dimseHandler = handler;
        if (handler != null) {
            LISTENING.put(aeTitle, this);
        } else {
            LISTENING.remove(aeTitle, this);
        }
    }

    DimseHandler getDimseHandler() {
        return dimseHandler;
    }

    /** Stand-in only: the AE listening under that title on the in-process network, null when none. */
    public static ApplicationEntity findListening(String aeTitle) {
        return aeTitle != null ? LISTENING.get(aeTitle) : null;
    }

    /**
     * Opens an association to remote: to remote itself when it has a DimseHandler, else to the AE
     * listening under remote's AE title. The called and calling AE titles of rq default to remote's
     * and this AE's.
     */
    public Association connect(ApplicationEntity remote, AAssociateRQ rq) throws IOException {
        ApplicationEntity acceptor = remote.dimseHandler != null ? remote : findListening(remote.getAETitle());
        if (acceptor == null) {
            throw new IOException("Connection refused: no AE listens as " + remote.getAETitle());
        }
        if (rq.getCalledAET() == null) {
            rq.setCalledAET(remote.getAETitle());
        }
        if (rq.getCallingAET() == null) {
            rq.setCallingAET(aeTitle);
        }
        return Association.open(this, acceptor, rq);
    }

    @Override
    public String toString() {
        return "ApplicationEntity[" + aeTitle + ", connections=" + connections + "]";
    }
}
