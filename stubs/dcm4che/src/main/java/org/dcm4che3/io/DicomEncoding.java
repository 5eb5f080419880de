// Stand-in for the DICOM library, written from the project's callers. Stand-in only: what
// DicomInputStream and DicomOutputStream share of the Explicit VR Little Endian encoding (PS3.5 7).
package org.dcm4che3.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

final class DicomEncoding {

    static final int ITEM = 0xFFFEE000;
    static final int ITEM_DELIM = 0xFFFEE00D;
    static final int SEQ_DELIM = 0xFFFEE0DD;
    static final int UNDEFINED = 0xFFFFFFFF;

    private DicomEncoding() {
    }

    /** True for the VRs whose header has two reserved bytes and a 4-byte value length. */
    static boolean hasLongLength(VR vr) {
        switch (vr) {
            case OB: case SQ: case UN: case UT:
                return true;
            default:
                return false;
        }
    }

    /**
     * The character set of the strings of attrs: UTF-8 when its Specific Character Set ends in
     * ISO_IR 192, else ISO 8859-1 (which also holds ASCII); cs, the enclosing dataset's, when it has none.
     */
    static Charset charsetOf(Attributes attrs, Charset cs) {
        String[] scs = attrs.getStrings(Tag.SpecificCharacterSet);
        if (scs == null) {
            return cs;
        }
        return scs.length > 0 && "ISO_IR 192".equals(scs[scs.length - 1]) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }

    /** UIDs and code strings are ASCII; other strings take cs. */
    static Charset valueCharset(VR vr, Charset cs) {
        return vr == VR.UI || vr == VR.CS ? StandardCharsets.US_ASCII : cs;
    }
}
