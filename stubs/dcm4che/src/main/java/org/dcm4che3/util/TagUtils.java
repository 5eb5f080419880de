// Stand-in for the DICOM library, written from the project's callers: tag path parsing.
package org.dcm4che3.util;

import org.dcm4che3.data.ElementDictionary;

public class TagUtils {

    /**
     * Parses a dotted path of keywords or 8-digit hex tags, e.g.
     * "RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue" or "00400275.00080100":
     * one tag per part, outermost sequence first, the leaf last. Parts are not trimmed.
     *
     * @throws IllegalArgumentException for an empty or unknown part
     */
    public static int[] parseTagPath(String tagPath) {
        if (tagPath == null) {
            throw new IllegalArgumentException("tagPath: null");
        }
        String[] parts = tagPath.split("\\.", -1);
        int[] tags = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            tags[i] = parseTag(parts[i], tagPath);
        }
        return tags;
    }

    private static int parseTag(String part, String tagPath) {
        if (part.length() == 8 && part.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
            return Integer.parseUnsignedInt(part, 16);
        }
        int tag = ElementDictionary.tagForKeyword(part, null);
        if (tag == -1) {
            throw new IllegalArgumentException("tagPath: " + tagPath);
        }
        return tag;
    }
}
