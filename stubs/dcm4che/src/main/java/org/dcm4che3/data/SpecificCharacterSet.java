// Stand-in for the DICOM library, written from the project's callers: the character repertoires named
// by Specific Character Set (0008,0005), PS3.3 C.12.1.1.2. Values are kept as decoded Java Strings, so
// this class only answers which repertoires a dataset declares and whether one set covers another.
package org.dcm4che3.data;

import java.util.LinkedHashSet;
import java.util.Set;

public class SpecificCharacterSet {

    private static final String ASCII = "ISO_IR 6";

    private final Set<String> terms = new LinkedHashSet<>();

    SpecificCharacterSet(String[] codes) {
        if (codes != null) {
            for (String code : codes) {
                terms.add(normalize(code));
            }
        }
        terms.remove(ASCII);
    }

    /** "ISO 2022 IR 100" and "ISO_IR 100" name the same repertoire; "" and IR 6 are the default ASCII. */
    private static String normalize(String code) {
        String c = code == null ? "" : code.trim();
        if (c.startsWith("ISO 2022 IR ")) {
            c = "ISO_IR " + c.substring("ISO 2022 IR ".length());
        }
        return c.isEmpty() ? ASCII : c;
    }

    private boolean isUniversal() {
        return terms.contains("ISO_IR 192") || terms.contains("GB18030");
    }

    /** True when every character of other's repertoires can be written in this set. */
    public boolean contains(SpecificCharacterSet other) {
        if (other.terms.isEmpty() || isUniversal()) {
            return true;
        }
        return !other.isUniversal() && terms.containsAll(other.terms);
    }
}
