/*
 * Static helpers for dcm4che3 attribute sets: rebuilding a data set under another set's character
 * set, checking UID syntax and parsing tag paths through TagUtils. The public transcode hands off
 * to the recursive protected overload, which walks sequence items.
 */
package com.dalvelia.thirdparty.dcm4che3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.TagUtils;

public class DcmUtils {

    /**
     * Transcodes attrs to the specific character set of other if it is not already covered.
     */
    public static Attributes transcode(Attributes attrs, Attributes other) {
        // When attrs' character set already covers other's, the same instance comes back uncopied.
        if (attrs.getSpecificCharacterSet().contains(other.getSpecificCharacterSet())) {
            return attrs;
        }

        return transcode(attrs, other.getStrings(Tag.SpecificCharacterSet), true);
    }

    protected static Attributes transcode(Attributes attrs, String[] otherCharSets, boolean setCharset) {

        Attributes trans = new Attributes();

        if (setCharset) {
            // Only the top-level call writes the new charset; nested items get false and carry
            // none.
            trans.setString(Tag.SpecificCharacterSet, VR.CS, otherCharSets);
        }

        int[] tags = attrs.tags();
        for (int i = 0; i < tags.length; i++) {
            int tag = tags[i];

            // Skipping the source charset keeps the copy loop from overwriting the value set
            // above.
            if (tag != Tag.SpecificCharacterSet) {
            	VR vr = attrs.getVR(tag);
                if (vr == VR.SQ) {
                    Sequence seq = attrs.getSequence(tag);
                    Sequence tra = trans.newSequence(tag, seq.size());

                    for (int s = 0; s < seq.size(); s++) {
                        tra.add(transcode(seq.get(s), otherCharSets, false));
                    }
                } else {
                	if (vr.isStringType()) {
                		// String values are copied as decoded strings rather than raw bytes, so
                		// they take on the new set's charset.
                		trans.setString(tag, attrs.getVR(tag), attrs.getStrings(tag));
                	} else {
                        trans.setValue(tag, attrs.getVR(tag), attrs.getValue(tag));
                	}
                }
            }
        }

        return trans;
    }

	protected static final Pattern NUMBERS_WITH_DOTS = Pattern.compile("^\\d+(\\.\\d+)*$");

	public static boolean isValidUID(String uid) {
		if (uid == null) {
			return false;
		}

		if (uid.isEmpty()) {
			return false;
		}

		Matcher matcher = NUMBERS_WITH_DOTS.matcher(uid);
		// Because the pattern is anchored at both ends, find tests the whole string: "1.2.840"
		// passes, "1..2" and "1.2." fail, and length is not checked.
		return matcher.find();
	}

	/**
	 * Parses tag path, see more {@link org.dcm4che3.util.TagUtils#parseTagPath}
	 */
	public static int[] parseTagPath(String tagPath) {
		return TagUtils.parseTagPath(tagPath);
	}

	/**
	 * Parses tag path, see more {@link org.dcm4che3.util.TagUtils#parseTagPath}
	 */
	public static int[][] parseTagPath(String[] tagPaths) {
		int tagPathsLength = tagPaths != null ? tagPaths.length : 0;
		int[][] parsedTagPaths = null;

		// Null or empty input yields null, not an empty array.
		if (tagPaths != null && tagPaths.length > 0) {
			parsedTagPaths = new int[tagPathsLength][];
			for (int i = 0; i < tagPathsLength; i++) {
				parsedTagPaths[i] = TagUtils.parseTagPath(tagPaths[i]);
			}

			return parsedTagPaths;
		}

		return parsedTagPaths;
	}

}
