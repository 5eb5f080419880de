package com.dalvelia.ihe.dicom.kos;

import com.dalvelia.ihe.dicom.util.DcmTagValueUtil;
import com.dalvelia.utils.tree.SimpleTreeNode;

import java.util.Arrays;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

public class KosCleaner {

	/**
	 * This method will remove specific attributes from a Key Object Selection document;
	 * The attributes are defined by its DICOM Tag Paths;
	 * The identity of those attributes are defined through their EXACT path as defined by the DICOM standard
	 * 
	 * @param kos The KOS Document
	 * @param dcmTagPath DICOM Tag Path indicating which attribute to remove
	 */
	public static void clean(Attributes kos, int[] dcmTagPath) {
		// An empty KOS or path makes this return without removing anything and without raising an
		// error, and every other overload ends up here.
		if(kos == null || kos.isEmpty() || dcmTagPath == null || dcmTagPath.length <= 0) {
			// TODO log warn
			return;
		}
		DcmTagValueUtil.removeDcmTag(kos, dcmTagPath);
	}

	/**
	 * This method will remove specific attributes from a Key Object Selection document;
	 * The attributes are defined by a bunch of DICOM Tag Paths;
	 * The identity of those attributes are defined through their EXACT path as defined by the DICOM standard
	 * 
	 * @param kos The KOS Document
	 * @param dcmTagPaths DICOM Tag Paths indicating which attributes to remove
	 */
	public static void clean(Attributes kos, int[][] dcmTagPaths) {
		if(kos == null || kos.isEmpty() || dcmTagPaths == null || dcmTagPaths.length <= 0) {
			// TODO log warn
			return;
		}

		for(final int[] currentDcmTagPath : dcmTagPaths) {
			// Each path is checked on its own here, so a null or empty entry is skipped while the
			// other paths are still removed.
			clean(kos, currentDcmTagPath);
		}
	}

	/**
	 * This method will remove specific attributes from a Key Object Selection document;
	 * The attributes are defined by a DICOM Tag Path;
	 * The identity of those attributes are defined through their EXACT path as defined by the DICOM standard
	 * 
	 * @param kos The KOS Document
	 * @param dcmTagPath DICOM Tag Path indicating which attribute to remove
	 */
	public static void clean(Attributes kos, String dcmTagPath) {
		// The string is parsed before any check, so parsing runs even when the KOS is null or
		// empty.
		final int[] parsedDcmTagPath = DcmTagValueUtil.parseTagPath(dcmTagPath);

		clean(kos, parsedDcmTagPath);
	}

	/**
	 * This method will remove specific attributes from a Key Object Selection document;
	 * The attributes are defined by a array of DICOM Tag Paths;
	 * The identity of those attributes are defined through their EXACT path as defined by the DICOM standard
	 * 
	 * @param kos The KOS Document
	 * @param dcmTagPath DICOM Tag Paths indicating which attributes to remove
	 */
	public static void clean(Attributes kos, String[] dcmTagPath) {
		final int[][] parsedDcmTagPath = DcmTagValueUtil.parseTagPath(dcmTagPath);

		clean(kos, parsedDcmTagPath);
	}

	/**
	 * This method will remove specific attributes from a KOS.
	 * <br>
	 * It will only keep the specified attribute Tag Paths in the KOS; ALL other attributes Tag Path will be deleted from the KOS.
	 * <br>
	 * An attribute might also be kept if it has a child, part of an allowed sub attribute Tag Path. Otherwise it would make no sense to keep it.
	 * 
	 * @param kos The KOS from which to clean attributes
	 * @param whitelist The additive tree; all Tag Paths defined in this list will be kept in the KOS
	 */
	public static void cleanWhitelist(Attributes kos, SimpleTreeNode<Integer, Integer> whitelist) {
		// An empty whitelist keeps the whole KOS rather than deleting every attribute.
		if(kos == null || kos.isEmpty() || whitelist == null || whitelist.isEmpty()) {
			// TODO Log warn
			return;
		}

		DcmTagValueUtil.cleanDcmWhitelist(kos, whitelist);
	}

	/**
	 * This method will remove specific attributes from a KOS.
	 * <br>
	 * It will remove the specified attribute Tag Paths from the KOS.
	 * 
	 * @param kos The KOS from which to clean attributes
	 * @param blacklist The tree of Tag Paths; all Tag Paths defined in this list will NOT be kept in the KOS
	 */
	public static void cleanBlacklist(Attributes kos, SimpleTreeNode<Integer, Integer> blacklist) {
		if(kos == null || kos.isEmpty() || blacklist == null || blacklist.isEmpty()) {
			// TODO Log warn
			return;
		}

		DcmTagValueUtil.cleanDcmBlacklist(kos, blacklist);
	}

	/**
	 * Demo: three RequestAttributesSequence items, each holding four code items (twelve in all),
	 * each with three code strings, then two of those paths are removed.
	 */
	public static void main(String[] args) {
		final Attributes dcm = new Attributes();
		final Sequence rqAttrSeq = dcm.newSequence(Tag.RequestAttributesSequence, 0);
		for(int i = 0; i < 3; i++) {
			final Attributes rqAttrSeqAttrs = new Attributes();
			// A null private creator makes vrOf look the tag up in the standard dictionary.
			rqAttrSeqAttrs.setString(Tag.StudyInstanceUID, ElementDictionary.vrOf(Tag.StudyInstanceUID, null), "STDYUID_" + i);
			rqAttrSeq.add(rqAttrSeqAttrs);

			final Sequence rqProcCodeSeq = rqAttrSeqAttrs.newSequence(Tag.RequestedProcedureCodeSequence, 0);
			for(int x = 0; x < 4; x++) {
				final Attributes rqProcCodeSeqAttrs = new Attributes();
				rqProcCodeSeqAttrs.setString(Tag.CodeValue, ElementDictionary.vrOf(Tag.CodeValue, null), "CodeValue_" + i + "_" + x);
				rqProcCodeSeqAttrs.setString(Tag.CodeMeaning, ElementDictionary.vrOf(Tag.CodeMeaning, null), "CodeMeaning_" + i + "_" + x);
				rqProcCodeSeqAttrs.setString(Tag.CodingSchemeDesignator, ElementDictionary.vrOf(Tag.CodingSchemeDesignator, null), "CodingSchemeDesignator_" + i + "_" + x);
				rqProcCodeSeq.add(rqProcCodeSeqAttrs);
			}
		}

		final String config = "RequestAttributesSequence.RequestedProcedureCodeSequence.CodeValue,RequestAttributesSequence.RequestedProcedureCodeSequence.CodeMeaning";
		System.out.println("Config: '" + config + "'");
		// Splitting only on commas keeps any surrounding spaces inside each path name.
		final String[] tagPaths = config.split(",");
		System.out.println(Arrays.toString(tagPaths));

		System.out.println("Before remove:");
		// Integer.MAX_VALUE lifts the line limit so that every nested item is printed.
		System.out.println(dcm.toString(Integer.MAX_VALUE, 500));

		KosCleaner.clean(dcm, tagPaths);

		System.out.println("After remove:");
		System.out.println(dcm.toString(Integer.MAX_VALUE, 500));
	}

}
