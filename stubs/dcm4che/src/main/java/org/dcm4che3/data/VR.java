// Stand-in for the DICOM library, written from the project's callers: the value representations of
// PS3.5 6.2, with the string/binary split that Attributes relies on.
package org.dcm4che3.data;

public enum VR {
    AE(true, true), CS(true, true), DA(true, true), IS(true, true), LO(true, true), OB(false, false),
    PN(true, true), SH(true, true), SQ(false, false), TM(true, true), UI(true, true), UL(false, true),
    UN(false, false), US(false, true), UT(true, false);

    private final boolean stringType;
    private final boolean multiValued;

    VR(boolean stringType, boolean multiValued) {
        this.stringType = stringType;
        this.multiValued = multiValued;
    }

    /** True for the VRs whose values are character strings. */
    public boolean isStringType() {
        return stringType;
    }

    /** True when a value of this VR may hold several values separated by a backslash. */
    boolean isMultiValued() {
        return multiValued;
    }
}
