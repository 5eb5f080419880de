// Stand-in for the DICOM library, written from the project's callers: the A-ASSOCIATE-RQ of an
// association (PS3.8 9.3.2).
package org.dcm4che3.net.pdu;

public class AAssociateRQ extends AAssociateRQAC {

    /** True when any proposed context has that abstract syntax. */
    public boolean containsPresentationContextFor(String abstractSyntax) {
        for (PresentationContext pc : getPresentationContexts()) {
            if (pc.getAbstractSyntax().equals(abstractSyntax)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Proposes abstractSyntax with transferSyntax under the next free odd ID (from 2n+1 for n
     * contexts), unless that pair is already proposed; returns false then.
     */
    public boolean addPresentationContextFor(String abstractSyntax, String transferSyntax) {
        for (PresentationContext pc : getPresentationContexts()) {
            if (pc.getAbstractSyntax().equals(abstractSyntax) && pc.containsTransferSyntax(transferSyntax)) {
                return false;
            }
        }
        int pcid = 2 * getNumberOfPresentationContexts() + 1;
        while (getPresentationContext(pcid) != null) {
            pcid += 2;
        }
        addPresentationContext(new PresentationContext(pcid, abstractSyntax, transferSyntax));
        return true;
    }
}
