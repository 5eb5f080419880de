// Stand-in for the DICOM library, written from the project's callers: what an A-ASSOCIATE-RQ and an
// A-ASSOCIATE-AC share: the AE titles and the presentation contexts by ID, in insertion order.
package org.dcm4che3.net.pdu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AAssociateRQAC {

    private String callingAET;
    private String calledAET;
    private final Map<Integer, PresentationContext> pcs = new LinkedHashMap<>();

    public String getCallingAET() {
        return callingAET;
    }

    public void setCallingAET(String callingAET) {
        this.callingAET = callingAET;
    }

    public String getCalledAET() {
        return calledAET;
    }

    public void setCalledAET(String calledAET) {
        this.calledAET = calledAET;
    }

    /** Adds pc, replacing a context with the same ID. */
    public void addPresentationContext(PresentationContext pc) {
        pcs.put(pc.getPCID(), pc);
    }

    /** The context with that ID, null when there is none. */
    public PresentationContext getPresentationContext(int pcid) {
        return pcs.get(pcid);
    }

    /** Removes pc; false when pc is null or not held. */
    public boolean removePresentationContext(PresentationContext pc) {
        return pc != null && pcs.remove(pc.getPCID(), pc);
    }

    /** The contexts in insertion order, as a copy. */
    public List<PresentationContext> getPresentationContexts() {
        return new ArrayList<>(pcs.values());
    }

    int getNumberOfPresentationContexts() {
        return pcs.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName())
                .append("[calling=").append(callingAET).append(", called=").append(calledAET);
        for (PresentationContext pc : pcs.values()) {
            sb.append("\n  ").append(pc);
        }
        return sb.append(']').toString();
    }
}
