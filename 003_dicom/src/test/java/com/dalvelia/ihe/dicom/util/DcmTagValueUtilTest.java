/*
 * Tests DcmTagValueUtil's tag-path operations on one nested dataset: collecting items along a
 * path, removing a tag in every item, building path trees, and whitelist or blacklist cleaning;
 * KosCleanerTest reuses testDcm and codeItems.
 */
package com.dalvelia.ihe.dicom.util;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelia.utils.tree.SimpleTreeNode;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

public class DcmTagValueUtilTest {
	/**
	 * Prefix down to the code items; appending an element name such as CodeValue gives a full
	 * path.
	 */
	static final String CODE_PATH = "RequestAttributesSequence.RequestedProcedureCodeSequence.";

	/** Three RequestAttributesSequence items of four code items each: twelve inner items. */
	public static Attributes testDcm() {
		Attributes dcm = new Attributes();
		Sequence outer = dcm.newSequence(Tag.RequestAttributesSequence, 3);
		for (int i = 0; i < 3; i++) {
			Attributes item = new Attributes();
			item.setString(Tag.StudyInstanceUID, VR.UI, "1.2." + i);
			outer.add(item);
			Sequence inner = item.newSequence(Tag.RequestedProcedureCodeSequence, 4);
			for (int x = 0; x < 4; x++) {
				Attributes code = new Attributes();
				// Values carry the outer index i and inner index x: the third code of the second
				// outer item has CodeValue V12.
				code.setString(Tag.CodeValue, VR.SH, "V" + i + x);
				code.setString(Tag.CodeMeaning, VR.LO, "M" + i + x);
				code.setString(Tag.CodingSchemeDesignator, VR.SH, "S" + i + x);
				inner.add(code);
			}
		}
		return dcm;
	}

	public static List<Attributes> codeItems(Attributes dcm) {
		int[] path = DcmTagValueUtil.parseTagPath(CODE_PATH + "CodeValue");
		// The path has three tags, so path.length - 2 is 1, the index of the inner sequence tag;
		// the tests expect this to give the 12 code items.
		return DcmTagValueUtil.collectSequencesAttributes(dcm, path, true, path.length - 2);
	}

	@Test
	void collectsItemsAlongThePathFromAllOrOnlyTheFirstItem() {
		Attributes dcm = testDcm();
		assertEquals(12, codeItems(dcm).size());
		int[] seqPath = DcmTagValueUtil.parseTagPath("RequestAttributesSequence.RequestedProcedureCodeSequence");
		assertEquals(12, DcmTagValueUtil.collectSequencesAttributes(dcm, seqPath, true).size());
		// With false only the first item at each level is taken, giving the first code of the
		// first outer item.
		List<Attributes> first = DcmTagValueUtil.collectSequencesAttributes(dcm, seqPath, false);
		assertEquals(1, first.size());
		assertEquals("V00", first.get(0).getString(Tag.CodeValue));
		// A sequence absent from the dataset yields an empty list.
		assertTrue(DcmTagValueUtil.collectSequencesAttributes(dcm, new int[] { Tag.ReferencedSeriesSequence }, true).isEmpty());
	}

	@Test
	void removesATagByPathInEveryItem() {
		Attributes dcm = testDcm();
		// True means something was removed: each code keeps 2 of its 3 elements, a repeat finds
		// nothing and gives false, and removing the outer sequence, the only top-level element,
		// empties the dataset.
		assertTrue(DcmTagValueUtil.removeDcmTag(dcm, DcmTagValueUtil.parseTagPath(CODE_PATH + "CodeValue")));
		for (Attributes item : codeItems(dcm)) {
			assertNull(item.getString(Tag.CodeValue));
			assertEquals(2, item.size());
		}
		assertFalse(DcmTagValueUtil.removeDcmTag(dcm, DcmTagValueUtil.parseTagPath(CODE_PATH + "CodeValue")));
		assertTrue(DcmTagValueUtil.removeDcmTag(dcm, new int[] { Tag.RequestAttributesSequence }));
		assertTrue(dcm.isEmpty());
	}

	@Test
	void buildsATagPathTreeWhoseSharedStartsShareNodes() {
		SimpleTreeNode<Integer, Integer> tree = DcmTagValueUtil.createDcmTagPathTree(new String[] {
				"ProcedureCodeSequence", CODE_PATH + "CodeValue", CODE_PATH + "CodeMeaning" });
		// The paths start with two distinct tags, so the root has two children; the code paths
		// share nodes down to RequestedProcedureCodeSequence, which holds two leaves.
		assertEquals(2, tree.getChildren().size());
		assertTrue(tree.getChild(Tag.ProcedureCodeSequence).isLeaf());
		SimpleTreeNode<Integer, Integer> codes = tree.getChild(Tag.RequestAttributesSequence)
				.getChild(Tag.RequestedProcedureCodeSequence);
		assertFalse(codes.isLeaf());
		assertEquals(2, codes.getChildren().size());
		assertTrue(codes.getChild(Tag.CodeMeaning).isLeaf());
		assertTrue(DcmTagValueUtil.createDcmTagPathTree((int[][]) null).isEmpty());
	}

	@Test
	void whitelistKeepsOnlyListedPathsAndLeavesWhole() {
		Attributes dcm = testDcm();
		dcm.setString(Tag.PatientID, VR.LO, "P1");
		DcmTagValueUtil.cleanDcmWhitelist(dcm, DcmTagValueUtil.createDcmTagPathTree(new String[] {
				"RequestAttributesSequence.RequestedProcedureCodeSequence", "RequestAttributesSequence.StudyInstanceUID" }));
		assertNull(dcm.getString(Tag.PatientID));
		assertEquals("1.2.0", dcm.getSequence(Tag.RequestAttributesSequence).get(0).getString(Tag.StudyInstanceUID));
		// A listed path ending at a sequence keeps its items whole: all 12 codes remain, the last
		// with 3 elements.
		assertEquals(12, codeItems(dcm).size());
		assertEquals(3, codeItems(dcm).get(11).size());
	}

	@Test
	void blacklistRemovesListedPathsOnly() {
		Attributes dcm = testDcm();
		DcmTagValueUtil.cleanDcmBlacklist(dcm, DcmTagValueUtil.createDcmTagPathTree(new String[] {
				CODE_PATH + "CodeValue", CODE_PATH + "CodingSchemeDesignator", "RequestAttributesSequence.StudyInstanceUID" }));
		assertEquals(12, codeItems(dcm).size());
		for (Attributes item : codeItems(dcm)) {
			assertNull(item.getString(Tag.CodeValue));
			assertNull(item.getString(Tag.CodingSchemeDesignator));
			assertNotNull(item.getString(Tag.CodeMeaning));
		}
		// The last outer item loses its StudyInstanceUID while the codes keep their meaning.
		assertNull(dcm.getSequence(Tag.RequestAttributesSequence).get(2).getString(Tag.StudyInstanceUID));
	}
}
