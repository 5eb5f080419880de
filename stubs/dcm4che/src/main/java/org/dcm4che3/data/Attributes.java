// Stand-in for the DICOM library, written from the project's callers: a DICOM dataset. Elements are
// kept sorted by tag with their VR; string values are kept decoded, several values of one element as
// a String[]; sequence elements hold a live Sequence of item datasets.
package org.dcm4che3.data;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class Attributes {

    private static final int TO_STRING_LIMIT = 50;
    private static final int TO_STRING_WIDTH = 78;

    /** One element: its VR and its value (null for an empty value). */
    private static final class Element {
        final VR vr;
        final Object value;

        Element(VR vr, Object value) {
            this.vr = vr;
            this.value = value;
        }
    }

    private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);
    private Attributes parent;

    public Attributes() {
    }

    /** An independent deep copy of other: sequences are copied item by item. */
    public Attributes(Attributes other) {
        addAll(other);
    }

    Attributes getParent() {
        return parent;
    }

    void setParent(Attributes parent) {
        this.parent = parent;
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public int size() {
        return elements.size();
    }

    /** The tags of all elements in ascending order, as a copy. */
    public int[] tags() {
        int[] tags = new int[elements.size()];
        int i = 0;
        for (Integer tag : elements.keySet()) {
            tags[i++] = tag;
        }
        return tags;
    }

    public VR getVR(int tag) {
        Element e = elements.get(tag);
        return e != null ? e.vr : null;
    }

    /** True when the element is present with a non-empty value. */
    public boolean containsValue(int tag) {
        Element e = elements.get(tag);
        if (e == null || e.value == null) {
            return false;
        }
        if (e.value instanceof Sequence) {
            return !((Sequence) e.value).isEmpty();
        }
        String[] strings = toStrings(e.value);
        return strings == null || strings.length > 1 || (strings.length == 1 && !isEmpty(strings[0]));
    }

    /** The stored value: a Sequence for SQ, String or String[] for strings, the object given to setValue; null when absent or empty. */
    public Object getValue(int tag) {
        Element e = elements.get(tag);
        return e != null ? e.value : null;
    }

    /** The live sequence of the element; null when absent or not a sequence. */
    public Sequence getSequence(int tag) {
        Object value = getValue(tag);
        return value instanceof Sequence ? (Sequence) value : null;
    }

    /** The first value; null when absent or empty. */
    public String getString(int tag) {
        return getString(tag, null);
    }

    /** The first value; defVal when absent or empty. */
    public String getString(int tag, String defVal) {
        String[] values = getStrings(tag);
        return values == null || values.length == 0 || isEmpty(values[0]) ? defVal : values[0];
    }

    /** All values; null when absent or not a string form (sequence, bytes), an empty array when empty. */
    public String[] getStrings(int tag) {
        Element e = elements.get(tag);
        if (e == null) {
            return null;
        }
        if (e.value == null) {
            return new String[0];
        }
        if (e.value instanceof Sequence || e.value instanceof byte[]) {
            return null;
        }
        String[] strings = toStrings(e.value);
        return strings != null ? strings.clone() : new String[] { e.value.toString() };
    }

    /** The first value as int; defVal when absent, empty or not a number. */
    public int getInt(int tag, int defVal) {
        Element e = elements.get(tag);
        if (e == null || e.value == null) {
            return defVal;
        }
        if (e.value instanceof int[]) {
            int[] ints = (int[]) e.value;
            return ints.length > 0 ? ints[0] : defVal;
        }
        String s = getString(tag);
        if (s == null) {
            return defVal;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return defVal;
        }
    }

    /** The character set of this dataset, inherited from the enclosing dataset for a sequence item. */
    public SpecificCharacterSet getSpecificCharacterSet() {
        if (!elements.containsKey(Tag.SpecificCharacterSet) && parent != null) {
            return parent.getSpecificCharacterSet();
        }
        return new SpecificCharacterSet(getStrings(Tag.SpecificCharacterSet));
    }

    /**
     * Stores the values under the given VR; null values give an empty element. For a VR that allows
     * several values a backslash separates values inside one string.
     */
    public Object setString(int tag, VR vr, String... values) {
        return put(tag, vr, stringValue(vr, values));
    }

    public Object setInt(int tag, VR vr, int... values) {
        return put(tag, vr, values == null || values.length == 0 ? null : values.clone());
    }

    /** An element with an empty value, e.g. a return key of a query. */
    public Object setNull(int tag, VR vr) {
        return put(tag, vr, vr == VR.SQ ? new Sequence(this, 0) : null);
    }

    /** Stores value as it is; for VR SQ a Sequence value is copied into a new live sequence. */
    public Object setValue(int tag, VR vr, Object value) {
        if (value instanceof Sequence) {
            Sequence seq = newSequence(tag, ((Sequence) value).size());
            for (Attributes item : (Sequence) value) {
                seq.add(new Attributes(item));
            }
            return null;
        }
        return put(tag, vr, value);
    }

    /** Creates, stores and returns an empty sequence element. */
    public Sequence newSequence(int tag, int initialCapacity) {
        Sequence seq = new Sequence(this, initialCapacity);
        put(tag, VR.SQ, seq);
        return seq;
    }

    /** Removes the element; returns its value, null when nothing was there. */
    public Object remove(int tag) {
        Element e = elements.remove(tag);
        if (e == null) {
            return null;
        }
        if (e.value instanceof Sequence) {
            ((Sequence) e.value).forEach(item -> item.setParent(null));
        }
        return e.value;
    }

    /** Copies every element of other into this dataset, replacing elements with the same tag. */
    public boolean addAll(Attributes other) {
        for (Map.Entry<Integer, Element> entry : other.elements.entrySet()) {
            int tag = entry.getKey();
            Element e = entry.getValue();
            if (e.value instanceof Sequence) {
                Sequence src = (Sequence) e.value;
                Sequence dst = newSequence(tag, src.size());
                for (Attributes item : src) {
                    dst.add(new Attributes(item));
                }
            } else {
                put(tag, e.vr, copyValue(e.value));
            }
        }
        return !other.isEmpty();
    }

    private Object put(int tag, VR vr, Object value) {
        Element old = elements.put(tag, new Element(vr, value));
        if (old != null && old.value instanceof Sequence && old.value != value) {
            ((Sequence) old.value).forEach(item -> item.setParent(null));
        }
        return old != null ? old.value : null;
    }

    private static Object stringValue(VR vr, String[] values) {
        if (values == null || values.length == 0) {
            return null;
        }
        if (values.length == 1) {
            String s = values[0];
            if (s == null || s.isEmpty()) {
                return null;
            }
            if (vr.isMultiValued() && s.indexOf('\\') >= 0) {
                return s.split("\\\\", -1);
            }
            return s;
        }
        return values.clone();
    }

    private static String[] toStrings(Object value) {
        if (value instanceof String) {
            return new String[] { (String) value };
        }
        if (value instanceof String[]) {
            return (String[]) value;
        }
        if (value instanceof int[]) {
            return Arrays.stream((int[]) value).mapToObj(Integer::toString).toArray(String[]::new);
        }
        return null;
    }

    private static Object copyValue(Object value) {
        if (value instanceof String[]) {
            return ((String[]) value).clone();
        }
        if (value instanceof int[]) {
            return ((int[]) value).clone();
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @Override
    public String toString() {
        return toString(TO_STRING_LIMIT, TO_STRING_WIDTH);
    }

    /**
     * A dump of at most limit lines, each cut to maxWidth characters; one line per element and per
     * item, nested lines prefixed with one '>' per level. "...\n" ends a dump that was cut.
     */
    public String toString(int limit, int maxWidth) {
        return toStringBuilder(limit, maxWidth, new StringBuilder()).toString();
    }

    /** Appends the dump with the default limits (50 lines of 78 characters) to sb. */
    public StringBuilder toStringBuilder(StringBuilder sb) {
        return toStringBuilder(TO_STRING_LIMIT, TO_STRING_WIDTH, sb);
    }

    private StringBuilder toStringBuilder(int limit, int maxWidth, StringBuilder sb) {
        if (appendTo(sb, "", new int[] { limit }, maxWidth)) {
            sb.append("...\n");
        }
        return sb;
    }

    /** Appends the lines of this dataset; returns true when the line limit cut it. */
    private boolean appendTo(StringBuilder sb, String prefix, int[] linesLeft, int maxWidth) {
        for (Map.Entry<Integer, Element> entry : elements.entrySet()) {
            int tag = entry.getKey();
            Element e = entry.getValue();
            StringBuilder line = new StringBuilder(prefix);
            line.append(String.format("(%04X,%04X) %s ", tag >>> 16, tag & 0xFFFF, e.vr));
            if (e.value instanceof Sequence) {
                int n = ((Sequence) e.value).size();
                line.append('#').append(n).append(n == 1 ? " item" : " items");
            } else {
                line.append('[').append(valueText(e.value)).append(']');
            }
            line.append(' ').append(ElementDictionary.keywordOf(tag, null));
            if (!appendLine(sb, line, linesLeft, maxWidth)) {
                return true;
            }
            if (e.value instanceof Sequence) {
                int i = 0;
                for (Attributes item : (Sequence) e.value) {
                    StringBuilder itemLine = new StringBuilder(prefix).append(">Item #").append(++i);
                    if (!appendLine(sb, itemLine, linesLeft, maxWidth)
                            || item.appendTo(sb, prefix + '>', linesLeft, maxWidth)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean appendLine(StringBuilder sb, StringBuilder line, int[] linesLeft, int maxWidth) {
        if (linesLeft[0] <= 0) {
            return false;
        }
        linesLeft[0]--;
        sb.append(line, 0, Math.min(line.length(), Math.max(maxWidth, 0))).append('\n');
        return true;
    }

    private static String valueText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length + " bytes";
        }
        String[] strings = toStrings(value);
        if (strings == null) {
            return value.toString();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            if (i > 0) {
                sb.append('\\');
            }
            if (strings[i] != null) {
                sb.append(strings[i]);
            }
        }
        return sb.toString();
    }
}
