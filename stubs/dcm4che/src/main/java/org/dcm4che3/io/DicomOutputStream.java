// Stand-in for the DICOM library, written from the project's callers: writes a DICOM Part-10 file
// (preamble, "DICM", File Meta Information with its group length, data set) in Explicit VR Little
// Endian, for the value kinds a Key Object Selection holds: strings, US/UL numbers, bytes and
// sequences (written with undefined length).
package org.dcm4che3.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.VR;

public class DicomOutputStream extends FilterOutputStream {

    public DicomOutputStream(OutputStream out) {
        super(out);
    }

    /** Writes the preamble, the File Meta Information fmi (group 0002) and the data set. */
    public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        writeItem(meta, fmi, StandardCharsets.US_ASCII);
        out.write(new byte[128]);
        out.write(new byte[] { 'D', 'I', 'C', 'M' });
        writeHeader(out, 0x00020000, VR.UL, 4);
        writeInt(out, meta.size(), 4);
        meta.writeTo(out);
        writeItem(out, dataset, StandardCharsets.ISO_8859_1);
        out.flush();
    }

    private static void writeItem(OutputStream os, Attributes attrs, Charset cs) throws IOException {
        cs = DicomEncoding.charsetOf(attrs, cs);
        for (int tag : attrs.tags()) {
            VR vr = attrs.getVR(tag);
            Object value = attrs.getValue(tag);
            if (value instanceof Sequence) {
                writeHeader(os, tag, VR.SQ, DicomEncoding.UNDEFINED);
                for (Attributes item : (Sequence) value) {
                    writeHeader(os, DicomEncoding.ITEM, null, DicomEncoding.UNDEFINED);
                    writeItem(os, item, cs);
                    writeHeader(os, DicomEncoding.ITEM_DELIM, null, 0);
                }
                writeHeader(os, DicomEncoding.SEQ_DELIM, null, 0);
                continue;
            }
            byte[] b = encode(attrs, tag, vr, value, cs);
            boolean pad = (b.length & 1) != 0;
            writeHeader(os, tag, vr, b.length + (pad ? 1 : 0));
            os.write(b);
            if (pad) {
                os.write(vr == VR.UI || !vr.isStringType() ? 0 : ' ');
            }
        }
    }

    private static byte[] encode(Attributes attrs, int tag, VR vr, Object value, Charset cs) throws IOException {
        if (value == null) {
            return new byte[0];
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof int[]) {
            int size = vr == VR.US ? 2 : 4;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int v : (int[]) value) {
                writeInt(b, v, size);
            }
            return b.toByteArray();
        }
        return String.join("\\", attrs.getStrings(tag)).getBytes(DicomEncoding.valueCharset(vr, cs));
    }

    /** Tag, VR (none for item and delimiter tags) and value length. */
    private static void writeHeader(OutputStream os, int tag, VR vr, int len) throws IOException {
        writeInt(os, tag >>> 16, 2);
        writeInt(os, tag, 2);
        if (vr == null) {
            writeInt(os, len, 4);
            return;
        }
        os.write(vr.name().charAt(0));
        os.write(vr.name().charAt(1));
        if (DicomEncoding.hasLongLength(vr)) {
            writeInt(os, 0, 2);
            writeInt(os, len, 4);
        } else {
            writeInt(os, len, 2);
        }
    }

    private static void writeInt(OutputStream os, int v, int size) throws IOException {
        for (int i = 0; i < size; i++) {
            os.write(v >>> (8 * i));
        }
    }
}
