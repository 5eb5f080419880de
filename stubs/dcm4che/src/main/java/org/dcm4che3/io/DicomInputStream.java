// Stand-in for the DICOM library, written from the project's callers: reads a DICOM Part-10 file
// (preamble, "DICM", File Meta Information, data set) in Explicit VR Little Endian, as DicomOutputStream
// writes it. Sequences and items may have defined or undefined lengths.
package org.dcm4che3.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

public class DicomInputStream extends FilterInputStream {

    private long pos;
    private Attributes fileMetaInformation;

    public DicomInputStream(InputStream in) {
        super(in);
    }

    /** The File Meta Information (group 0002) read by readDataset, null before. */
    public Attributes getFileMetaInformation() {
        return fileMetaInformation;
    }

    /** Reads the preamble, the File Meta Information and the data set up to the end of the stream. */
    public Attributes readDataset() throws IOException {
        byte[] preamble = readN(132);
        if (preamble[128] != 'D' || preamble[129] != 'I' || preamble[130] != 'C' || preamble[131] != 'M') {
            throw new IOException("Not a DICOM Part-10 stream: no DICM prefix");
        }
        Attributes fmi = new Attributes();
        Attributes ds = new Attributes();
        readItem(fmi, ds, StandardCharsets.ISO_8859_1, -1);
        fileMetaInformation = fmi;
        String ts = fmi.getString(Tag.TransferSyntaxUID);
        if (ts != null && !UID.ExplicitVRLittleEndian.equals(ts)) {
            throw new IOException("Unsupported Transfer Syntax: " + ts);
        }
        return ds;
    }

    /**
     * Reads elements until len bytes are read (-1: until an item delimiter or the end of the stream).
     * Group 0002 elements go to fmi when it is given; cs is the character set of the enclosing dataset.
     */
    private void readItem(Attributes fmi, Attributes attrs, Charset cs, long len) throws IOException {
        long end = len < 0 ? Long.MAX_VALUE : pos + len;
        while (pos < end) {
            int b = in.read();
            if (b < 0) {
                if (len < 0) {
                    return;
                }
                throw new EOFException();
            }
            pos++;
            int tag = (int) ((readUShort(b) << 16) | readUShort(-1));
            if (tag == DicomEncoding.ITEM_DELIM) {
                readUInt();
                return;
            }
            VR vr = VR.valueOf(new String(readN(2), StandardCharsets.US_ASCII));
            long vlen;
            if (DicomEncoding.hasLongLength(vr)) {
                readN(2);
                vlen = readUInt();
            } else {
                vlen = readUShort(-1);
            }
            Attributes target = (fmi != null && (tag >>> 16) == 0x0002) ? fmi : attrs;
            Charset targetCs = DicomEncoding.charsetOf(target, cs);
            if (vr == VR.SQ) {
                readSequence(target.newSequence(tag, 1), targetCs, vlen);
            } else {
                setValue(target, tag, vr, readN((int) vlen), targetCs);
            }
        }
    }

    private void readSequence(Sequence seq, Charset cs, long len) throws IOException {
        long end = (int) len == DicomEncoding.UNDEFINED ? Long.MAX_VALUE : pos + len;
        while (pos < end) {
            int tag = (int) ((readUShort(-1) << 16) | readUShort(-1));
            long ilen = readUInt();
            if (tag == DicomEncoding.SEQ_DELIM) {
                return;
            }
            if (tag != DicomEncoding.ITEM) {
                throw new IOException("Expected item in sequence, got " + Integer.toHexString(tag));
            }
            Attributes item = new Attributes();
            seq.add(item);
            readItem(null, item, cs, (int) ilen == DicomEncoding.UNDEFINED ? -1 : ilen);
        }
    }

    private static void setValue(Attributes attrs, int tag, VR vr, byte[] b, Charset cs) {
        if (b.length == 0) {
            attrs.setNull(tag, vr);
        } else if (vr.isStringType()) {
            attrs.setString(tag, vr, trim(new String(b, DicomEncoding.valueCharset(vr, cs))));
        } else if (vr == VR.US || vr == VR.UL) {
            int size = vr == VR.US ? 2 : 4;
            int[] ints = new int[b.length / size];
            for (int i = 0; i < ints.length; i++) {
                int off = i * size;
                ints[i] = size == 2
                        ? (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8
                        : (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
            }
            attrs.setInt(tag, vr, ints);
        } else {
            attrs.setValue(tag, vr, b);
        }
    }

    /** Drops the padding (trailing spaces or NUL) of the value. */
    private static String trim(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) {
            end--;
        }
        return s.substring(0, end);
    }

    private long readUShort(int first) throws IOException {
        int b0 = first >= 0 ? first : readByte();
        return b0 | readByte() << 8;
    }

    private long readUInt() throws IOException {
        return readUShort(-1) | readUShort(-1) << 16;
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        pos++;
        return b;
    }

    private byte[] readN(int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length < n) {
            throw new EOFException();
        }
        pos += n;
        return b;
    }
}
