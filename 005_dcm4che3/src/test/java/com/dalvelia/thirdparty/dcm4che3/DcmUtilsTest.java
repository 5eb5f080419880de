/*
 * Checks three DcmUtils helpers by their results: transcoding a dataset to the character set of a
 * target, telling well-formed UIDs from malformed ones, and turning dotted tag paths into int
 * arrays. Each test builds its own input and shares no state with the others.
 */
package com.dalvelia.thirdparty.dcm4che3;

import static org.junit.jupiter.api.Assertions.*;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

class DcmUtilsTest {

	@Test
	void transcodesToTheTargetCharacterSet() {
		Attributes attrs = new Attributes();
		attrs.setString(Tag.PatientID, VR.LO, "Müller");
		attrs.setString(Tag.ModalitiesInStudy, VR.CS, "CT", "MR");
		attrs.setInt(Tag.NumberOfCompletedSuboperations, VR.US, 7);
		Attributes code = new Attributes();
		code.setString(Tag.CodeValue, VR.SH, "CT");
		// The nested item has no Specific Character Set of its own, and the test later checks that
		// transcoding leaves it without one.
		attrs.newSequence(Tag.ProcedureCodeSequence, 1).add(code);
		Attributes target = new Attributes();
		target.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");

		Attributes trans = DcmUtils.transcode(attrs, target);

		assertNotSame(attrs, trans);
		assertEquals("ISO_IR 192", trans.getString(Tag.SpecificCharacterSet));
		assertEquals("Müller", trans.getString(Tag.PatientID));
		assertArrayEquals(new String[] { "CT", "MR" }, trans.getStrings(Tag.ModalitiesInStudy));
		assertEquals(7, trans.getInt(Tag.NumberOfCompletedSuboperations, -1));
		Sequence seq = trans.getSequence(Tag.ProcedureCodeSequence);
		assertEquals("CT", seq.get(0).getString(Tag.CodeValue));
		assertNull(seq.get(0).getString(Tag.SpecificCharacterSet));
		// A dataset that is already in the target character set comes back as the same instance,
		// not as a copy.
		assertSame(trans, DcmUtils.transcode(trans, target));
	}

	@Test
	void validatesUids() {
		assertTrue(DcmUtils.isValidUID("1.2.840.10008"));
		// Each form must be rejected: a doubled dot, a leading dot, a trailing dot, an empty
		// string and null.
		for (String bad : new String[] { "1..2", ".1", "1.", "", null }) {
			assertFalse(DcmUtils.isValidUID(bad), bad);
		}
	}

	@Test
	void parsesTagPaths() {
		assertArrayEquals(new int[] { Tag.RequestAttributesSequence, Tag.RequestedProcedureCodeSequence, Tag.CodeValue },
				DcmUtils.parseTagPath("RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue"));
		// The hex form 00400275 must resolve to the same tag as the keyword
		// RequestAttributesSequence.
		int[][] paths = DcmUtils.parseTagPath(new String[] { "00400275.CodeValue", "Modality" });
		assertArrayEquals(new int[] { Tag.RequestAttributesSequence, Tag.CodeValue }, paths[0]);
		assertArrayEquals(new int[] { Tag.Modality }, paths[1]);
		assertNull(DcmUtils.parseTagPath((String[]) null));
		assertNull(DcmUtils.parseTagPath(new String[0]));
	}
}
