// Stand-in for the DICOM library, written from the project's callers: one side of an association on
// the in-process network. Requests sent on one side are answered by the DimseHandler of the other
// side's AE on a thread of the association; the responses reach the request's DimseRSPHandler there.
package org.dcm4che3.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.DicomServiceException;

public class Association {

    /** What both sides of one association share. */
    private static final class Link {
        final ExecutorService executor;
        volatile Thread worker;
        volatile boolean released;

        Link(String name) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                worker = t;
                return t;
            });
        }
    }

    private final ApplicationEntity ae;
    private final boolean requestor;
    private final AAssociateRQ rq;
    private final Link link;
    private final Map<Object, Object> properties = new HashMap<>();
    private final AtomicInteger messageID = new AtomicInteger();
    private AAssociateAC ac;
    private Association peer;

    private Association(ApplicationEntity ae, boolean requestor, AAssociateRQ rq, Link link) {
        this.ae = ae;
        this.requestor = requestor;
        this.rq = rq;
        this.link = link;
    }

    static Association open(ApplicationEntity requestor, ApplicationEntity acceptor, AAssociateRQ rq)
            throws IOException {
        Link link = new Link("Association " + rq.getCallingAET() + "->" + rq.getCalledAET());
        Association rqSide = new Association(requestor, true, rq, link);
        Association acSide = new Association(acceptor, false, rq, link);
        rqSide.peer = acSide;
        acSide.peer = rqSide;
        AAssociateAC ac = new AAssociateAC();
        ac.setCallingAET(rq.getCallingAET());
        ac.setCalledAET(rq.getCalledAET());
        for (PresentationContext pc : rq.getPresentationContexts()) {
            String[] tss = pc.getTransferSyntaxes();
            if (tss.length > 0) {
                ac.addPresentationContext(new PresentationContext(pc.getPCID(), pc.getAbstractSyntax(), tss[0]));
            }
        }
        try {
            ac = acceptor.getDimseHandler().onAssociate(acSide, ac);
        } catch (IOException | RuntimeException e) {
            link.executor.shutdown();
            throw e;
        }
        rqSide.ac = ac;
        acSide.ac = ac;
        return rqSide;
    }

    /** The local AE: the requesting AE on the side connect() returned, the called AE on the accepting side. */
    public ApplicationEntity getApplicationEntity() {
        return ae;
    }

    public String getCalledAET() {
        return rq.getCalledAET();
    }

    public String getCallingAET() {
        return rq.getCallingAET();
    }

    /** Stand-in only: the A-ASSOCIATE-RQ of this association. */
    public AAssociateRQ getAAssociateRQ() {
        return rq;
    }

    /** Stand-in only: the A-ASSOCIATE-AC of this association (null while onAssociate runs). */
    public AAssociateAC getAAssociateAC() {
        return ac;
    }

    public synchronized Object setProperty(String key, Object value) {
        return properties.put(key, value);
    }

    public synchronized Object setProperty(Class<?> key, Object value) {
        return properties.put(key, value);
    }

    /** The property stored under key, null when none. */
    public synchronized Object getProperty(String key) {
        return properties.get(key);
    }

    /** The property stored under key, null when none. */
    public synchronized Object getProperty(Class<?> key) {
        return properties.get(key);
    }

    public synchronized boolean containsProperty(String key) {
        return properties.containsKey(key);
    }

    /** The next Message ID of this side, 1 to 65535. */
    public int nextMessageID() {
        int id;
        do {
            id = messageID.incrementAndGet() & 0xFFFF;
        } while (id == 0);
        return id;
    }

    /**
     * Sends a C-FIND-RQ; the returned DimseRSP gives the responses. After autoCancel pending responses
     * (0 for never) the request is cancelled: later pending responses are dropped and the final one
     * carries Status.Cancel.
     */
    public DimseRSP cfind(String cuid, int priority, Attributes keys, String tsuid, int autoCancel)
            throws IOException {
        DimseRSP rsp = new DimseRSP(nextMessageID());
        send(command(Dimse.C_FIND_RQ, cuid, priority, rsp.getMessageID()), keys, tsuid, autoCancel, rsp);
        return rsp;
    }

    /**
     * Sends a C-MOVE-RQ with the Message ID of rspHandler and returns at once; every response goes to
     * rspHandler.onDimseRSP. A null tsuid takes any accepted transfer syntax.
     */
    public void cmove(String cuid, int priority, Attributes keys, String tsuid, String destination,
            DimseRSPHandler rspHandler) throws IOException {
        Attributes cmd = command(Dimse.C_MOVE_RQ, cuid, priority, rspHandler.getMessageID());
        cmd.setString(Tag.MoveDestination, VR.AE, destination);
        send(cmd, keys, tsuid, 0, rspHandler);
    }

    /**
     * Stand-in only: sends any DIMSE request (e.g. a C-STORE-RQ or N-CREATE-RQ) whose command carries
     * CommandField and AffectedSOPClassUID; MessageID is set from rspHandler, which gets every response.
     */
    public void invoke(Attributes cmd, Attributes data, DimseRSPHandler rspHandler) throws IOException {
        Attributes rqCmd = new Attributes(cmd);
        rqCmd.setInt(Tag.MessageID, VR.US, rspHandler.getMessageID());
        send(rqCmd, data, null, 0, rspHandler);
    }

    private static Attributes command(Dimse dimse, String cuid, int priority, int msgId) {
        Attributes cmd = new Attributes();
        cmd.setString(Tag.AffectedSOPClassUID, VR.UI, cuid);
        cmd.setInt(Tag.CommandField, VR.US, dimse.commandField());
        cmd.setInt(Tag.MessageID, VR.US, msgId);
        cmd.setInt(Tag.Priority, VR.US, priority);
        return cmd;
    }

    private void send(Attributes cmd, Attributes data, String tsuid, int autoCancel, DimseRSPHandler rspHandler)
            throws IOException {
        String cuid = cmd.getString(Tag.AffectedSOPClassUID);
        checkPresentationContext(cuid, tsuid);
        DimseHandler handler = peer.ae.getDimseHandler();
        if (handler == null) {
            throw new IOException("No DIMSE service at " + peer.ae.getAETitle());
        }
        Attributes rqData = data != null ? new Attributes(data) : null;
        Responder responder = new Responder(cmd, autoCancel, rspHandler);
        synchronized (link) {
            if (link.released) {
                throw new IOException("Association released: " + this);
            }
            link.executor.execute(() -> {
                try {
                    handler.onDimseRQ(peer, new Attributes(cmd), rqData, responder);
                    responder.complete(null);
                } catch (Exception e) {
                    responder.complete(e);
                }
            });
        }
    }

    private void checkPresentationContext(String cuid, String tsuid) throws IOException {
        for (PresentationContext rqpc : rq.getPresentationContexts()) {
            if (rqpc.getAbstractSyntax().equals(cuid)) {
                PresentationContext acpc = ac.getPresentationContext(rqpc.getPCID());
                if (acpc != null && (tsuid == null || acpc.containsTransferSyntax(tsuid))) {
                    return;
                }
            }
        }
        throw new IOException("No accepted Presentation Context for " + cuid
                + (tsuid != null ? " with " + tsuid : "") + " on " + this);
    }

    /**
     * Releases the association. Waits for the requests in progress and the accepting side's
     * DimseHandler.onClose; throws when the association is already released.
     */
    public void release() throws IOException {
        synchronized (link) {
            if (link.released) {
                throw new IOException("Association already released: " + this);
            }
            link.released = true;
        }
        Association acSide = requestor ? peer : this;
        link.executor.execute(() -> {
            DimseHandler handler = acSide.ae.getDimseHandler();
            if (handler != null) {
                handler.onClose(acSide);
            }
        });
        link.executor.shutdown();
        if (Thread.currentThread() != link.worker) {
            try {
                link.executor.awaitTermination(1, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while releasing " + this, e);
            }
        }
    }

    @Override
    public String toString() {
        return "Association[" + rq.getCallingAET() + "->" + rq.getCalledAET() + "]";
    }

    /** The responses of one request, as the accepting side's DimseHandler sends them. */
    private final class Responder extends DimseRSPHandler {
        private final Attributes rqCmd;
        private final int autoCancel;
        private final DimseRSPHandler target;
        private int pending;
        private boolean cancelled;
        private boolean done;

        Responder(Attributes rqCmd, int autoCancel, DimseRSPHandler target) {
            super(target.getMessageID());
            this.rqCmd = rqCmd;
            this.autoCancel = autoCancel;
            this.target = target;
        }

        @Override
        public synchronized void onDimseRSP(Association as, Attributes cmd, Attributes data) {
            if (done) {
                throw new IllegalStateException("Final response already sent");
            }
            Attributes rspCmd = cmd != null ? new Attributes(cmd) : new Attributes();
            rspCmd.setInt(Tag.CommandField, VR.US, rqCmd.getInt(Tag.CommandField, 0) | 0x8000);
            rspCmd.setInt(Tag.MessageIDBeingRespondedTo, VR.US, getMessageID());
            if (!rspCmd.containsValue(Tag.AffectedSOPClassUID)) {
                rspCmd.setString(Tag.AffectedSOPClassUID, VR.UI, rqCmd.getString(Tag.AffectedSOPClassUID));
            }
            int status = rspCmd.getInt(Tag.Status, -1);
            if (Status.isPending(status)) {
                if (cancelled) {
                    return;
                }
                if (autoCancel > 0 && ++pending >= autoCancel) {
                    cancelled = true;
                }
            } else {
                done = true;
                if (cancelled && status == Status.Success) {
                    rspCmd.setInt(Tag.Status, VR.US, Status.Cancel);
                }
            }
            target.onDimseRSP(Association.this, rspCmd, data != null ? new Attributes(data) : null);
        }

        synchronized void complete(Exception e) {
            if (done) {
                return;
            }
            Attributes cmd = new Attributes();
            int status = Status.Success;
            if (e instanceof DicomServiceException) {
                status = ((DicomServiceException) e).getStatus();
            } else if (e != null) {
                status = Status.ProcessingFailure;
            }
            cmd.setInt(Tag.Status, VR.US, status);
            if (e != null && e.getMessage() != null) {
                cmd.setString(Tag.ErrorComment, VR.LO, e.getMessage());
            }
            onDimseRSP(peer, cmd, null);
        }
    }
}
