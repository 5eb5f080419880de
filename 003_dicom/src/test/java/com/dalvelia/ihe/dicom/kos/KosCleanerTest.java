/*
 * Checks KosCleaner's removal of elements by tag path, given as strings, parsed int arrays,
 * whitelist trees and blacklist trees, on DcmTagValueUtilTest's twelve code items plus a top-level
 * SOP Instance UID.
 */
package com.dalvelia.ihe.dicom.kos;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.ihe.dicom.util.DcmTagValueUtil;
import com.dalvelia.ihe.dicom.util.DcmTagValueUtilTest;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

class KosCleanerTest {
	private static final String CODES = "RequestAttributesSequence.RequestedProcedureCodeSequence.";

	private static Attributes kos() {
		Attributes kos = DcmTagValueUtilTest.testDcm();
		kos.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3");
		return kos;
	}

	private static List<Attributes> codes(Attributes kos) {
		return DcmTagValueUtilTest.codeItems(kos);
	}

	@Test
	void cleansByOneOrSeveralPathsInStringAndIntForms() {
		Attributes kos = kos();
		// Code items start with value, meaning and designator; removing the value here and the
		// meaning next leaves 3 - 2 = 1 element.
		KosCleaner.clean(kos, CODES + "CodeValue");
		KosCleaner.clean(kos, new String[] { CODES + "CodeMeaning", "SOPInstanceUID" });
		for (Attributes code : codes(kos)) {
			assertEquals(1, code.size());
			assertNotNull(code.getString(Tag.CodingSchemeDesignator));
		}
		assertNull(kos.getString(Tag.SOPInstanceUID));

		Attributes other = kos();
		// The null path entry is expected to be passed over while the parsed path still removes
		// the designator.
		KosCleaner.clean(other, new int[][] { null, DcmTagValueUtil.parseTagPath(CODES + "CodingSchemeDesignator") });
		KosCleaner.clean(other, new int[] { Tag.SOPInstanceUID });
		assertTrue(codes(other).stream().allMatch(c -> c.size() == 2 && c.getString(Tag.CodingSchemeDesignator) == null));
		assertNull(other.getString(Tag.SOPInstanceUID));
	}

	@Test
	void whitelistAndBlacklistClean() {
		Attributes kos = kos();
		// Only the listed path survives, so the top-level UID goes and each code keeps only its
		// meaning.
		KosCleaner.cleanWhitelist(kos, DcmTagValueUtil.createDcmTagPathTree(CODES + "CodeMeaning"));
		assertNull(kos.getString(Tag.SOPInstanceUID));
		assertTrue(codes(kos).stream().allMatch(c -> c.size() == 1 && c.getString(Tag.CodeMeaning) != null));

		kos = kos();
		// The blacklist removes just the listed path: the UID stays and each code keeps 3 - 1 = 2
		// elements.
		KosCleaner.cleanBlacklist(kos, DcmTagValueUtil.createDcmTagPathTree(CODES + "CodeMeaning"));
		assertEquals("1.2.3", kos.getString(Tag.SOPInstanceUID));
		assertTrue(codes(kos).stream().allMatch(c -> c.size() == 2 && c.getString(Tag.CodeMeaning) == null));
	}

	@Test
	void emptyKosOrEmptyPathsChangeNothing() {
		Attributes kos = kos();
		// The largest int as line limit and 500 characters per line give a full dump to compare
		// after the calls that should change nothing.
		String before = kos.toString(Integer.MAX_VALUE, 500);
		KosCleaner.clean(kos, new int[0]);
		KosCleaner.clean(kos, new int[0][]);
		KosCleaner.cleanWhitelist(kos, DcmTagValueUtil.createDcmTagPathTree(new int[0][]));
		KosCleaner.cleanBlacklist(kos, null);
		assertEquals(before, kos.toString(Integer.MAX_VALUE, 500));

		// On an empty dataset the paths find nothing to remove.
		Attributes empty = new Attributes();
		KosCleaner.clean(empty, CODES + "CodeValue");
		KosCleaner.cleanWhitelist(empty, DcmTagValueUtil.createDcmTagPathTree(CODES + "CodeValue"));
		assertTrue(empty.isEmpty());
	}
}
