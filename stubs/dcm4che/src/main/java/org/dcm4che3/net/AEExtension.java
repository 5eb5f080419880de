// Stand-in for the DICOM library, written from the project's callers: the base class of the
// configuration extensions attached to an ApplicationEntity.
package org.dcm4che3.net;

public class AEExtension {

    private ApplicationEntity ae;

    /** The AE this extension is attached to; null until ApplicationEntity.addAEExtension. */
    public ApplicationEntity getApplicationEntity() {
        return ae;
    }

    void setApplicationEntity(ApplicationEntity ae) {
        this.ae = ae;
    }
}
