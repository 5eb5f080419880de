// Stand-in for the DICOM library, written from the project's callers: a presentation context of an
// association negotiation (PS3.8 9.3.2.2): an ID, an abstract syntax and its transfer syntaxes.
package org.dcm4che3.net.pdu;

import java.util.Arrays;

public class PresentationContext {

    private final int pcid;
    private final String abstractSyntax;
    private final String[] transferSyntaxes;

    public PresentationContext(int pcid, String abstractSyntax, String... transferSyntaxes) {
        this.pcid = pcid;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntaxes = transferSyntaxes.clone();
    }

    public int getPCID() {
        return pcid;
    }

    /** The abstract syntax String exactly as given to the constructor. */
    public String getAbstractSyntax() {
        return abstractSyntax;
    }

    public String[] getTransferSyntaxes() {
        return transferSyntaxes.clone();
    }

    public boolean containsTransferSyntax(String ts) {
        return Arrays.asList(transferSyntaxes).contains(ts);
    }

    @Override
    public String toString() {
        return "PresentationContext[id=" + pcid + ", as=" + abstractSyntax + ", ts="
                + Arrays.toString(transferSyntaxes) + "]";
    }
}
