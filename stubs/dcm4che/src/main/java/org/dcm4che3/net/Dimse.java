// Stand-in for the DICOM library, written from the project's callers: the DIMSE messages the
// in-process network carries, with their Command Field (0000,0100) values of PS3.7. A response
// carries the request's value with bit 0x8000 set.
package org.dcm4che3.net;

public enum Dimse {
    C_STORE_RQ(0x0001), C_FIND_RQ(0x0020), C_MOVE_RQ(0x0021), N_CREATE_RQ(0x0140);

    private final int commandField;

    Dimse(int commandField) {
        this.commandField = commandField;
    }

    public int commandField() {
        return commandField;
    }
}
