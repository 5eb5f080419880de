/*
 * Builds four-part APPC code entries and collects procedure codes from DICOM objects. Codes from
 * study, KOS and series attributes are read either from the ProcedureCodeSequence and
 * PerformedProtocolCodeSequence or from configured tag paths, filtered by coding scheme, and kept
 * as AppcDcmInfo records merged by procedure code and sorted. A code is then looked up in one map
 * per axis (modality, laterality, procedure, anatomy), giving a String[4][3] entry of code, scheme
 * and display per axis. complement fills missing axes with the UNKNOWN entries of the static
 * fallback maps, which the static initializer builds when the class loads, and
 * createAppcCodeToAppend joins a complete entry into one dotted code.
 */
package com.dalvelia.arc.handler.appc;

import com.dalvelia.arc.handler.common.VarFiller;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.sr.meaning.MeaningFactory;
import com.dalvelia.arc.handler.sr.tree.Coding;
import com.dalvelia.arc.handler.xds.XDSListComposer;
import com.dalvelia.ihe.dicom.util.DcmTagValueUtil;
import com.dalvelia.utils.arrays.Arr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides utilities for the APPC.
 * An APPC-Code consists of the parts Modality, Laterality, Procedure and Anatomy (in this order),
 * joined with dots.
 */
public class AppcUtils {
	///// STATIC VARIABLES /////
	protected static final Logger Log = LoggerFactory.getLogger(AppcUtils.class);
	
	public static final String CodingSchemeModality = "DCM";
	
	/**
	 * Base scheme identifier, used by createAppcCodeToAppend as the scheme of the joined four-part
	 * code.
	 */
	public static final String CodingSchemeAppc = "urn:oid:1.2.40.0.34.5.38";
	
	/**
	 * Each per-axis scheme is the base scheme plus the axis position 1 to 4, in the same order as
	 * the parts of a code entry; laterality, for example, is CodingSchemeAppc + ".2".
	 */
	public static final String CodingSchemeAppcModality = CodingSchemeAppc + ".1";
	public static final String CodingSchemeAppcLaterality = CodingSchemeAppc + ".2";
	public static final String CodingSchemeAppcProcedure = CodingSchemeAppc + ".3";
	public static final String CodingSchemeAppcAnatomy = CodingSchemeAppc + ".4";
	
	/**
	 * Built-in per-axis maps from an input value (a modality string or "UNKNOWN") to its code,
	 * filled once by the static block; createCombinedAppcCodeMaps puts these same inner map
	 * objects into its result, so addAllToMap or addEntryToMap on such a combined map writes into
	 * these static maps.
	 */
	public static final Map<String, IHECode> AppcFallbackModalities = new HashMap<String, IHECode>(0);
	public static final Map<String, IHECode> AppcFallbackLateralities = new HashMap<String, IHECode>(0);
	public static final Map<String, IHECode> AppcFallbackProcedures = new HashMap<String, IHECode>(0);
	public static final Map<String, IHECode> AppcFallbackAnatomies = new HashMap<String, IHECode>(0);

	/**
	 * Registry of the four fallback maps under the keys "appcModalitiesFallback",
	 * "appcLateralitiesFallback", "appcProceduresFallback" and "appcAnatomiesFallback", which are
	 * the keys the Fallback methods and complement look up.
	 */
	public static final Map<String, Map<String, IHECode>> AppcFallbackCodeMaps = new HashMap<String, Map<String, IHECode>>(4);

	static {
		// Every fallback coding is resolved through MeaningFactory with this language, so the
		// display parts of fallback entries come from its German meanings.
		String language = "DE";
		
		// Modalities
		AppcUtils.addEntry(AppcFallbackModalities, "UNKNOWN", MeaningFactory.getInstance().getCoding(language, "99APPCModality^0"));
		// CR and DX are registered under the same coding key, so both modalities produce the same
		// modality part.
		AppcUtils.addEntry(AppcFallbackModalities, "CR", MeaningFactory.getInstance().getCoding(language, "99APPCModality^1"));
		AppcUtils.addEntry(AppcFallbackModalities, "DX", MeaningFactory.getInstance().getCoding(language, "99APPCModality^1"));
		AppcUtils.addEntry(AppcFallbackModalities, "CT", MeaningFactory.getInstance().getCoding(language, "99APPCModality^2"));
		AppcUtils.addEntry(AppcFallbackModalities, "MR", MeaningFactory.getInstance().getCoding(language, "99APPCModality^3"));
		AppcUtils.addEntry(AppcFallbackModalities, "US", MeaningFactory.getInstance().getCoding(language, "99APPCModality^4"));
		AppcUtils.addEntry(AppcFallbackModalities, "NM", MeaningFactory.getInstance().getCoding(language, "99APPCModality^5"));
		AppcUtils.addEntry(AppcFallbackModalities, "PT", MeaningFactory.getInstance().getCoding(language, "99APPCModality^6"));
		// Endoskopie
		AppcUtils.addEntry(AppcFallbackModalities, "ES", MeaningFactory.getInstance().getCoding(language, "99APPCModality^7"));
		// These keys are descriptive phrases rather than DICOM modality values, so they only match
		// when a caller passes exactly this text as the modality.
		AppcUtils.addEntry(AppcFallbackModalities, "Kapselendoskopie", MeaningFactory.getInstance().getCoding(language, "99APPCModality^7-1"));
		AppcUtils.addEntry(AppcFallbackModalities, "Konfokale Laserendomikroskopie", MeaningFactory.getInstance().getCoding(language, "99APPCModality^7-2"));
		AppcUtils.addEntry(AppcFallbackModalities, "Mikroskopische Untersuchung", MeaningFactory.getInstance().getCoding(language, "99APPCModality^8"));
		AppcUtils.addEntry(AppcFallbackModalities, "OCT", MeaningFactory.getInstance().getCoding(language, "99APPCModality^9"));
		// Dokumentation
		AppcUtils.addEntry(AppcFallbackModalities, "Fotografische Dokumentation", MeaningFactory.getInstance().getCoding(language, "99APPCModality^10"));
		AppcUtils.addEntry(AppcFallbackModalities, "Video Dokumentation", MeaningFactory.getInstance().getCoding(language, "99APPCModality^11"));
		// Other
		AppcUtils.addEntry(AppcFallbackModalities, "Keine Modalit\u00e4t", MeaningFactory.getInstance().getCoding(language, "99APPCModality^999"));
		AppcUtils.addEntry(AppcFallbackModalities, "Keine Modalit\u00e4t - Studie entfernt", MeaningFactory.getInstance().getCoding(language, "99APPCModality^999-1"));
		// OT resolves to the same coding key as UNKNOWN, so an OT modality yields the same
		// modality part as an unknown one.
		AppcUtils.addEntry(AppcFallbackModalities, "OT", MeaningFactory.getInstance().getCoding(language, "99APPCModality^0"));

		// Lateralities
		AppcUtils.addEntry(AppcFallbackLateralities, "UNKNOWN", MeaningFactory.getInstance().getCoding(language, "99APPCLaterality^0"));
		
		// Procedures
		AppcUtils.addEntry(AppcFallbackProcedures, "UNKNOWN", MeaningFactory.getInstance().getCoding(language, "99APPCProcedure^0"));
		
		// Anatomies
		AppcUtils.addEntry(AppcFallbackAnatomies, "UNKNOWN", MeaningFactory.getInstance().getCoding(language, "99APPCAnatomy^0"));

		// Sammelt die Fallbacks in einer Map mit key der appcXX-Bezeichnung
		AppcFallbackCodeMaps.put("appcModalitiesFallback", AppcFallbackModalities);
		AppcFallbackCodeMaps.put("appcLateralitiesFallback", AppcFallbackLateralities);
		AppcFallbackCodeMaps.put("appcProceduresFallback", AppcFallbackProcedures);
		AppcFallbackCodeMaps.put("appcAnatomiesFallback", AppcFallbackAnatomies);
	}
	
	///// STATIC CONSTANTS /////
	public static final String EntryUnknown = "UNKNOWN";

	///// STATIC METHODS /////
	protected static void addEntry(Map<String, IHECode> map, String key, Coding coding) {
		// A null coding from MeaningFactory would throw NullPointerException here, and because
		// this runs in the static initializer the class would fail to load; the coding's code is
		// passed in both the first and third constructor position, and later reads use only code,
		// schema and meaning.
		IHECode iheCode = new IHECode(coding.code, coding.schema, coding.code, coding.meaning);
		map.put(key, iheCode);
	}
	
	/**
	 * Falls back to the static registry only when the given map is null or empty; a non-empty map
	 * without the fallback keys is returned as it is, so later lookups of those keys give null.
	 */
	public static Map<String, Map<String, IHECode>> getMapFallback(Map<String, Map<String, IHECode>> providedMap) {
		Map<String, Map<String, IHECode>> mapToUse = providedMap;
		if (providedMap == null || providedMap.isEmpty()) {
			mapToUse = AppcUtils.AppcFallbackCodeMaps;
		}
		return mapToUse;
	}

	/**
	 * Resolves one inner map by key, taking it from the static registry when the given outer map
	 * is null or empty.
	 */
	public static Map<String, IHECode> getMapEntryFallback(String key, Map<String, Map<String, IHECode>> providedMap) {
		return AppcUtils.getMapEntry(key, AppcUtils.getMapFallback(providedMap));
	}
			
	/**
	 * Returns null for a null or empty outer map and for a key that is absent; it never falls
	 * back.
	 */
	public static Map<String, IHECode> getMapEntry(String key, Map<String, Map<String, IHECode>> providedMap) {
		Map<String, IHECode> found = null;
		if (providedMap != null && !providedMap.isEmpty()) {
			found = providedMap.get(key);
		}
		return found;
	}

	/**
	 * The four accessors differ only in the registry key they resolve; complement uses them to
	 * find the UNKNOWN entry of each axis.
	 */
	public static Map<String, IHECode> getMapFallbackModalities(Map<String, Map<String, IHECode>> providedMap) {
		return AppcUtils.getMapEntryFallback("appcModalitiesFallback", providedMap);
	}
	
	public static Map<String, IHECode> getMapFallbackLateralities(Map<String, Map<String, IHECode>> providedMap) {
		return AppcUtils.getMapEntryFallback("appcLateralitiesFallback", providedMap);
	}
	
	public static Map<String, IHECode> getMapFallbackProcedures(Map<String, Map<String, IHECode>> providedMap) {
		return AppcUtils.getMapEntryFallback("appcProceduresFallback", providedMap);
	}
	
	public static Map<String, IHECode> getMapFallbackAnatomies(Map<String, Map<String, IHECode>> providedMap) {
		return AppcUtils.getMapEntryFallback("appcAnatomiesFallback", providedMap);
	}

	/**
	 * Looks the value up in one axis map and turns the hit into a code, scheme and display triple;
	 * returns null when the map is null or empty or has no such key, and that null is what marks
	 * an axis as missing in the callers.
	 */
	public static String[] createAppcCodeEntryPartFromCodeMap(String appcCodePartValue, Map<String, IHECode> appcCodeMapEntry) {
		String[] appcCodeMapEntryValue = null;
		if (appcCodeMapEntry != null && !appcCodeMapEntry.isEmpty()) {
			IHECode appcMapEntry = appcCodeMapEntry.get(appcCodePartValue);
			appcCodeMapEntryValue = AppcUtils.createAppcCodeEntryPartFromEntry(appcCodePartValue, appcMapEntry);
		}
		return appcCodeMapEntryValue;
	}

	/**
	 * The triple order is fixed, and createAppcCodeToAppend reads index 0 for the code and index 2
	 * for the display.
	 */
	public static String[] createAppcCodeEntryPartFromEntry(String appcCodePartValue, IHECode appcMapEntry) {
		String[] appcCodeMapEntryValue = null;
		if (appcMapEntry != null) {
			// 0 code, 1 codingScheme, 2 display
			appcCodeMapEntryValue = new String[] {appcMapEntry.code, appcMapEntry.schema, appcMapEntry.meaning};
		}
		return appcCodeMapEntryValue;
	}

	/**
	 * Uses the one code for all four axes, so a code such as "CT0101" must appear in each of the
	 * configured maps "appcModalities", "appcLateralities", "appcProcedures" and "appcAnatomies"
	 * to give a complete entry.
	 */
	public static String[][] createAPPCCodeEntry(String code, Map<String, Map<String, IHECode>> appcCodeMaps, boolean allowMissingEntry) {
		return createAPPCCodeEntry(code, code, code, code, appcCodeMaps, allowMissingEntry);
	}

	/**
	 * With allowMissingEntry false, any axis not found raises IllegalArgumentException instead of
	 * being filled with UNKNOWN.
	 */
	public static String[][] createAPPCCodeEntry(String code, Map<String, Map<String, IHECode>> appcCodeMaps) {
		return createAPPCCodeEntry(code, appcCodeMaps, false);
	}

	/**
	 * Looks the modality up in "appcModalitiesFallback" and UNKNOWN in the other three fallback
	 * maps of the given map itself, with no switch to the static registry, so the map must hold
	 * the fallback keys; a map from createCombinedAppcCodeMaps does. An unregistered modality
	 * leaves the modality axis null, and the result is then null.
	 */
	public static String[][] createAPPCCodeEntryModalityOnlyFallback(String codeModality, Map<String, Map<String, IHECode>> appcCodeMaps) {
		return createAPPCCodeEntryFallback(codeModality, EntryUnknown, EntryUnknown, EntryUnknown, appcCodeMaps);
	}
	
	/**
	 * Returns null for a null or empty array; otherwise the result has one element per input, in
	 * the same order.
	 */
	public static String[][][] createAPPCCodeEntryModalityOnlyFallback(String[] codeModalities, Map<String, Map<String, IHECode>> appcCodeMaps) {
		if (Log.isDebugEnabled()) Log.debug("Modalities: " + Arrays.toString(codeModalities));
		String[][][] created = null;
		if (codeModalities != null && codeModalities.length > 0) {
			created = new String[codeModalities.length][][]; // APPC-Code-Entries
			for(int i = 0; i < codeModalities.length; i++) {
				String currentModality = codeModalities[i];
				
				if (Log.isTraceEnabled()) Log.trace("Current Modality: '" + currentModality + "'");
				
				// For example, with combined maps, "CT" finds its registered modality entry and
				// the other three axes are filled with the UNKNOWN entries, while "XA" is not
				// registered and returns null here.
				String[][] currentCreated = createAPPCCodeEntryFallback(currentModality, EntryUnknown, EntryUnknown, EntryUnknown, appcCodeMaps);
				
				// A modality missing from the fallback map, null included, is replaced by the
				// UNKNOWN modality entry; this retry itself gives null when the given map lacks
				// the fallback keys, so elements of the result can still be null.
				if (currentCreated == null) {
					// If not found then take UNKNOWN
					currentCreated = createAPPCCodeEntryFallback(EntryUnknown, EntryUnknown, EntryUnknown, EntryUnknown, appcCodeMaps);
				}
				
				created[i] = currentCreated;
			}
		}
		return created;
	}

	/**
	 * Modalities come from XDSListComposer.getModalitiesFromStudyOrSeries for the study and
	 * series, pass through Arr.toUniqueEntries, and are then mapped one by one as in the array
	 * overload; the KOS argument is not passed on.
	 */
	public static String[][][] createAPPCCodeEntryModalityOnlyFallback(Attributes sty, Attributes kos, List<Attributes> sers, Map<String, Map<String, IHECode>> appcCodeMaps) {
		if (Log.isTraceEnabled()) Log.trace("CreateAPPCCodeEntryModalityOnlyFallback");
		
		String[] modalities = XDSListComposer.getModalitiesFromStudyOrSeries(sty, sers);
		modalities = Arr.toUniqueEntries(modalities);
		
		return AppcUtils.createAPPCCodeEntryModalityOnlyFallback(modalities, appcCodeMaps);
	}

	/**
	 * Same resolution as the configured variant, but the four axis maps are the fallback maps of
	 * the given outer map.
	 */
	public static String[][] createAPPCCodeEntryFallback(String codeModality, String codeLaterality, String codeProcedure, String codeAnatomy, Map<String, Map<String, IHECode>> appcCodeMaps, boolean allowMissingEntry) {
		return createAPPCCodeEntry(codeModality, codeLaterality, codeProcedure, codeAnatomy, 
									appcCodeMaps, 
									"appcModalitiesFallback", "appcLateralitiesFallback", "appcProceduresFallback", "appcAnatomiesFallback",
									allowMissingEntry);
	}

	
	/**
	 * Fallback lookups default to allowing missing axes, so unmatched laterality, procedure or
	 * anatomy values are filled with UNKNOWN rather than raising an error.
	 */
	public static String[][] createAPPCCodeEntryFallback(String codeModality, String codeLaterality, String codeProcedure, String codeAnatomy, Map<String, Map<String, IHECode>> appcCodeMaps) {
		return createAPPCCodeEntryFallback(codeModality, codeLaterality, codeProcedure, codeAnatomy, appcCodeMaps, true);
	}
	
	/**
	 * Binds the four configured map keys and leaves the behaviour for missing axes to the caller.
	 */
	public static String[][] createAPPCCodeEntry(String codeModality, String codeLaterality, String codeProcedure, String codeAnatomy, Map<String, Map<String, IHECode>> appcCodeMaps, boolean allowMissingEntry) {
		return createAPPCCodeEntry(codeModality, codeLaterality, codeProcedure, codeAnatomy, 
				appcCodeMaps, 
				"appcModalities", "appcLateralities", "appcProcedures", "appcAnatomies",
				allowMissingEntry);		
	}

	/**
	 * Uses the info's procedure code for all axes and, when the modality axis is missing, can fall
	 * back to the info's own DICOM modality.
	 */
	public static String[][] createAPPCCodeEntry(AppcDcmInfo appcDcmInfo, Map<String, Map<String, IHECode>> appcCodeMaps, boolean allowMissingEntry) {
		return createAPPCCodeEntry(appcDcmInfo, 
				appcCodeMaps, 
				"appcModalities", "appcLateralities", "appcProcedures", "appcAnatomies",
				allowMissingEntry);		
	}

	/**
	 * Core lookup by map keys: the four inner maps are fetched, the entry is built, and any null
	 * axis is either an error or filled in depending on allowMissingEntry; a null or empty outer
	 * map leaves the entry null, which counts as missing.
	 */
	public static String[][] createAPPCCodeEntry(String codeModality, String codeLaterality, String codeProcedure, String codeAnatomy, Map<String, Map<String, IHECode>> appcCodeMaps, String mapEntryModalities, String mapEntryLateralities, String mapEntryProcedures, String mapEntryAnatomies, boolean allowMissingEntry) {
		String[][] createdAPPCCodeEntry = null;
		
		if (appcCodeMaps != null && !appcCodeMaps.isEmpty()) {
			Map<String, IHECode> mapAppcModalities = appcCodeMaps.get(mapEntryModalities);
			Map<String, IHECode> mapAppcLateralities = appcCodeMaps.get(mapEntryLateralities);
			Map<String, IHECode> mapAppcProcedures = appcCodeMaps.get(mapEntryProcedures);
			Map<String, IHECode> mapAppcAnatomies = appcCodeMaps.get(mapEntryAnatomies);
			createdAPPCCodeEntry = AppcUtils.createAPPCCodeEntry(codeModality, codeLaterality, codeProcedure, codeAnatomy, 
																	mapAppcModalities, mapAppcLateralities, mapAppcProcedures, mapAppcAnatomies);
		}
		
		// For example, a code found only in the modality and procedure maps leaves parts 1 and 3
		// null; with allowMissingEntry false this throws, and with true the two parts are filled
		// from the laterality and anatomy fallbacks.
		if (createdAPPCCodeEntry == null 
				|| createdAPPCCodeEntry[0] == null || createdAPPCCodeEntry[1] == null || createdAPPCCodeEntry[2] == null || createdAPPCCodeEntry[3] == null) {
			// At least one APPC-Axe is missing -> Try to do it with defaults

			if (Log.isTraceEnabled()) {
				if (Log.isTraceEnabled()) Log.trace("At least one axe has not been found for code '" + codeModality + "'");
				if (Log.isTraceEnabled()) Log.trace("AllowMissingEntry: '" + allowMissingEntry + "'");
			}

			if (!allowMissingEntry) {
				throw new IllegalArgumentException("Can't create AppcCode! At least one axe has not been found for code '" + codeModality + "'");
			} else {
				// Filling is only done when the modality part exists; complement takes its UNKNOWN
				// entries from the fallback keys of appcCodeMaps, so if that map lacks a fallback
				// key the axis stays null in the returned entry.
				if (createdAPPCCodeEntry != null && createdAPPCCodeEntry[0] != null) {
					// Modality has been found, so only fill missing parts of entry
					complement(createdAPPCCodeEntry, appcCodeMaps);
				} else {// Modality is null -> can't fall back to modality -> do not create entry for this code
					if (Log.isTraceEnabled()) Log.trace("No valid modality available -> can't create axe-fallback with modality -> do not create entry for this code");
					createdAPPCCodeEntry = null;
				}
			}
		}

		return createdAPPCCodeEntry;
	}


	public static String[][] createAPPCCodeEntry(AppcDcmInfo appcDcmInfo, Map<String, Map<String, IHECode>> appcCodeMaps, String mapEntryModalities, String mapEntryLateralities, String mapEntryProcedures, String mapEntryAnatomies, boolean allowMissingEntry) {
		// A null appcDcmInfo throws NullPointerException here.
		String procedureCode = appcDcmInfo.getProcedureCode();
		
		String[][] createdAPPCCodeEntry = null;
		
		if (appcCodeMaps != null && !appcCodeMaps.isEmpty()) {
			Map<String, IHECode> mapAppcModalities = appcCodeMaps.get(mapEntryModalities);
			Map<String, IHECode> mapAppcLateralities = appcCodeMaps.get(mapEntryLateralities);
			Map<String, IHECode> mapAppcProcedures = appcCodeMaps.get(mapEntryProcedures);
			Map<String, IHECode> mapAppcAnatomies = appcCodeMaps.get(mapEntryAnatomies);
			createdAPPCCodeEntry = AppcUtils.createAPPCCodeEntry(procedureCode, procedureCode, procedureCode, procedureCode, 
																	mapAppcModalities, mapAppcLateralities, mapAppcProcedures, mapAppcAnatomies);
		}
		
		if (createdAPPCCodeEntry == null 
				|| createdAPPCCodeEntry[0] == null || createdAPPCCodeEntry[1] == null || createdAPPCCodeEntry[2] == null || createdAPPCCodeEntry[3] == null) {
			// At least one APPC-Axe is missing -> Try to do it with defaults

			if (Log.isTraceEnabled()) {
				if (Log.isTraceEnabled()) Log.trace("At least one axe has not been found for code '" + procedureCode + "'");
				if (Log.isTraceEnabled()) Log.trace("AllowMissingEntry: '" + allowMissingEntry + "'");
			}

			if (!allowMissingEntry) {
				throw new IllegalArgumentException("Can't create AppcCode! At least one axe has not been found for code '" + procedureCode + "'");
			} else {
				// The modality axis came from the procedure code lookup, so the remaining axes are
				// completed exactly as in the string variant.
				if (createdAPPCCodeEntry != null && createdAPPCCodeEntry[0] != null) {
					// Modality has been found, so only fill missing parts of entry
					complement(createdAPPCCodeEntry, appcCodeMaps);
				} else {// Modality part not found -> create axe-fallback with the modality of the DCM
					// Here the modality recorded with the info, such as "CT" read from the
					// instance, replaces the unmatched procedure code for a modality-only fallback
					// entry.
					String modality = appcDcmInfo.getModality();
					
					if (Log.isTraceEnabled()) Log.trace("Create axe-fallback with modality '" + modality + "'");

					
					// A null or blank modality cannot be looked up, so no entry is produced for
					// this code; the fallback result can itself be null when the modality is not
					// registered.
					if (modality != null && !modality.trim().isEmpty()) {
						createdAPPCCodeEntry = AppcUtils.createAPPCCodeEntryModalityOnlyFallback(modality, appcCodeMaps);
					} else {
						if (Log.isTraceEnabled()) Log.trace("No valid modality available -> can't create axe-fallback with modality -> do not create entry for this code");
						createdAPPCCodeEntry = null;
					}
				}
			}
		}

		return createdAPPCCodeEntry;
	}
	
	
	/**
	 * Same as the key-based lookup with missing axes treated as an error.
	 */
	public static String[][] createAPPCCodeEntry(String codeModality, String codeLaterality, String codeProcedure, String codeAnatomy, Map<String, Map<String, IHECode>> appcCodeMaps, String mapEntryModalities, String mapEntryLateralities, String mapEntryProcedures, String mapEntryAnatomies) {
		return createAPPCCodeEntry(codeModality, codeLaterality, codeProcedure, codeAnatomy, 
									appcCodeMaps, 
									mapEntryModalities, mapEntryLateralities, mapEntryProcedures, mapEntryAnatomies,
									false);
	}


	/**
	 * Each axis is looked up independently in its own map; the result is always a four-element
	 * array whose elements are null for axes not found, and this method never throws for a missing
	 * axis.
	 */
	public static String[][] createAPPCCodeEntry(String codeModality, String codeLaterality, String codeProcedure, String codeAnatomy,
												 Map<String, IHECode> appcCodeMapModalities, Map<String, IHECode> appcCodeMapLateralities, Map<String, IHECode> appcCodeMapProcedures, Map<String, IHECode> appcCodeMapAnatomies) {
		if (Log.isTraceEnabled()) {
			Log.trace("CreateAPPCCodeEntry");
			
			Log.trace("CodeModality: '" + codeModality + "'");
			Log.trace("CodeLaterality: '" + codeLaterality + "'");
			Log.trace("CodeProcedure: '" + codeProcedure + "'");
			Log.trace("CodeAnatomy: '" + codeAnatomy + "'");
		}

		String[][] created = null;

		String[] appcModality = null;
		String[] appcLaterality = null;
		String[] appcProcedure = null;
		String[] appcAnatomy = null;
		
		appcModality = AppcUtils.createAppcCodeEntryPartFromCodeMap(codeModality, appcCodeMapModalities);
		appcLaterality = AppcUtils.createAppcCodeEntryPartFromCodeMap(codeLaterality, appcCodeMapLateralities);
		appcProcedure = AppcUtils.createAppcCodeEntryPartFromCodeMap(codeProcedure, appcCodeMapProcedures);
		appcAnatomy = AppcUtils.createAppcCodeEntryPartFromCodeMap(codeAnatomy, appcCodeMapAnatomies);

		if (Log.isTraceEnabled()) {
			Log.trace("Found value for CodeModality: '" + Arrays.toString(appcModality) + "'");
			Log.trace("Found value for CodeLaterality: '" + Arrays.toString(appcLaterality) + "'");
			Log.trace("Found value for CodeProcedure: '" + Arrays.toString(appcProcedure) + "'");
			Log.trace("Found value for CodeAnatomy: '" + Arrays.toString(appcAnatomy) + "'");
		}

		created = AppcUtils.createAPPCCodeEntry(appcModality, appcLaterality, appcProcedure, appcAnatomy);

		if (Log.isTraceEnabled()) Log.trace("Created APPCCodeEntry: '" + Arrays.deepToString(created) + "'");

		return created;
	}

	
	/**
	 * Same lookup as createAppcCodeEntryPartFromCodeMap but returns the IHECode itself; null for a
	 * null or empty map or an absent key.
	 */
	public static IHECode getAppcCodeMapEntryPartFromCodeMap(String appcCodePartValue, Map<String, IHECode> appcCodeMapEntry) {
		IHECode appcMapEntry = null;
		if (appcCodeMapEntry != null && !appcCodeMapEntry.isEmpty()) {
			appcMapEntry = appcCodeMapEntry.get(appcCodePartValue);
		}
		return appcMapEntry;
	}
		
	/**
	 * The positions 0 to 3 (modality, laterality, procedure, anatomy) are the indexes complement,
	 * createAppcCodeToAppend and the missing-axis checks rely on.
	 */
	public static String[][] createAPPCCodeEntry(String[] appcModality, String[] appcLaterality, String[] appcProcedure, String[] appcAnatomy) {
		return new String[][] {appcModality, appcLaterality, appcProcedure, appcAnatomy};
	}
		
	
	/**
	 * Joins four complete parts into one code for the base APPC scheme, taking the code and the
	 * display of each part.
	 */
	public static String[] createAppcCodeToAppend(String[] appcModality, String[] appcLaterality, String[] appcProcedure, String[] appcAnatomy) {
		if (Log.isTraceEnabled()) {
			Log.trace("Creating APPC-Code to append");
			
			if(Log.isTraceEnabled()) Log.trace("AppcModality: " + Arrays.toString(appcModality));
			if(Log.isTraceEnabled()) Log.trace("AppcLaterality: " + Arrays.toString(appcLaterality));
			if(Log.isTraceEnabled()) Log.trace("AppcProcedure: " + Arrays.toString(appcProcedure));
			if(Log.isTraceEnabled()) Log.trace("AppcAnatomy: " + Arrays.toString(appcAnatomy));
		}
		
		// Only null or empty parts are rejected; each part must also have at least three elements,
		// otherwise reading index 2 below throws ArrayIndexOutOfBoundsException.
		if (appcModality == null || appcModality.length == 0) {
			throw new IllegalArgumentException("Modality for appending APPC-Code is NULL or EMTPY!");
		}
		
		if (appcLaterality == null || appcLaterality.length == 0) {
			throw new IllegalArgumentException("Laterality for appending APPC-Code is NULL or EMTPY!");
		}
		
		if (appcProcedure == null || appcProcedure.length == 0) {
			throw new IllegalArgumentException("Procedure for appending APPC-Code is NULL or EMTPY!");
		}
		
		if (appcAnatomy == null || appcAnatomy.length == 0) {
			throw new IllegalArgumentException("Anatomy for appending APPC-Code is NULL or EMTPY!");
		}
		
		// For example, parts with codes CT, R, 1 and 2 give "CT.R.1.2"; a null code or display
		// element is concatenated as the text "null".
		String appcCode = appcModality[0] + "." + appcLaterality[0] + "."  + appcProcedure[0] + "."  + appcAnatomy[0];
		String appcSchema = CodingSchemeAppc;
		String appcDisplay = appcModality[2] + "." + appcLaterality[2] + "."  + appcProcedure[2] + "."  + appcAnatomy[2];
		
		String[] createdAppcCodeToAppend = new String[] {appcCode, appcSchema, appcDisplay};
		
		if(Log.isTraceEnabled()) Log.trace("CreatedAppcCodeToAppend: " + Arrays.toString(createdAppcCodeToAppend));
		
		return createdAppcCodeToAppend;
	}

	/**
	 * The fallback registry is added first and the configured maps second, so a configured outer
	 * key replaces the whole inner map of the same key; a configured "appcModalitiesFallback" thus
	 * hides every built-in modality fallback.
	 */
	public static Map<String, Map<String, IHECode>> createCombinedAppcCodeMaps(Map<String, Map<String, IHECode>> appcCodeMaps) {
		if (Log.isTraceEnabled()) Log.trace("CreateCombinedAppcCodeMaps");

		Map<String, Map<String, IHECode>> combinedMap = new HashMap<String, Map<String, IHECode>>(0);

		// putAll copies the references to the inner maps, not their contents, so changes to the
		// inner maps of the result also change the static fallback maps.
		combinedMap.putAll(AppcUtils.AppcFallbackCodeMaps); // Fallback
		if (appcCodeMaps != null && !appcCodeMaps.isEmpty()) combinedMap.putAll(appcCodeMaps); // Configured

		return combinedMap;
	}
	
	/**
	 * Completes each entry in place; null entries are skipped by the single-entry overload.
	 */
	public static void complement(String[][][] appcCodes, Map<String, Map<String, IHECode>> appcCodeMaps) {
		if (appcCodes != null && appcCodes.length > 0) {
			for (String[][] current : appcCodes) {
				AppcUtils.complement(current, appcCodeMaps);
			}
		}
	}

	/**
	 * Fills every null axis in place with the UNKNOWN entry of its fallback map, resolved through
	 * getMapFallback; expects four parts, since a shorter non-empty array throws
	 * ArrayIndexOutOfBoundsException at the first missing index.
	 */
	public static void complement(String[][] appcCode, Map<String, Map<String, IHECode>> appcCodeMaps) {
		if (appcCode != null && appcCode.length > 0) {
			if (Log.isTraceEnabled()) Log.trace("Complement if necessary (with Fallback values)");
			
			// Modality
			if (appcCode[0] == null) {
				if (Log.isDebugEnabled()) Log.debug("Complement Modality");
				// When appcCodeMaps is null or empty the static registry supplies the entry; a
				// non-empty map without the matching fallback key yields null, leaving the axis
				// unfilled.
				appcCode[0] = AppcUtils.createAppcCodeEntryPartFromCodeMap(AppcUtils.EntryUnknown, AppcUtils.getMapFallbackModalities(appcCodeMaps));
			}

			// Laterality
			if (appcCode[1] == null) {
				if (Log.isDebugEnabled()) Log.debug("Complement Laterality");
				appcCode[1] = AppcUtils.createAppcCodeEntryPartFromCodeMap(AppcUtils.EntryUnknown, AppcUtils.getMapFallbackLateralities(appcCodeMaps));
			}

			// Procedure
			if (appcCode[2] == null) {
				if (Log.isDebugEnabled()) Log.debug("Complement Procedure");
				appcCode[2] = AppcUtils.createAppcCodeEntryPartFromCodeMap(AppcUtils.EntryUnknown, AppcUtils.getMapFallbackProcedures(appcCodeMaps));
			}

			// Anatomy
			if (appcCode[3] == null) {
				if (Log.isDebugEnabled()) Log.debug("Complement Anatomy");
				appcCode[3] = AppcUtils.createAppcCodeEntryPartFromCodeMap(AppcUtils.EntryUnknown, AppcUtils.getMapFallbackAnatomies(appcCodeMaps));
			}
		}
	}

	/**
	 * Merges into an existing inner map, so values of equal keys are overwritten and that existing
	 * map object is changed; otherwise the given map itself, not a copy, is stored. A null outer
	 * map or value does nothing.
	 */
	public static void addEntryToMap(Map<String, Map<String, IHECode>> map, String key, Map<String, IHECode> value) {
		if (map != null && value != null) {
			Map<String, IHECode> found = map.get(key);
			if (found != null) {
				// An entry with this key exists -> merge the given values into it
				found.putAll(value);
			} else {
				// None entry with this key has been found so take the given
				map.put(key, value);
			}
		}
	}

	public static void addAllToMap(Map<String, Map<String, IHECode>> map, Map<String, Map<String, IHECode>> toAdd) {
		if (Log.isTraceEnabled()) Log.trace("AddAllToMap");
		

		if (map != null && toAdd != null && !toAdd.isEmpty()) {
			// Merge per key, because map.putAll(toAdd) would replace existing inner maps (e.g. the Fallbacks)
			for (Map.Entry<String, Map<String, IHECode>> current : toAdd.entrySet()) {
				String key = current.getKey();
				Map<String, IHECode> value = current.getValue();
				// For example, if map holds "appcModalitiesFallback" with UNKNOWN and CT, and
				// toAdd holds the same key with XA, the inner map ends up with UNKNOWN, CT and XA.
				AppcUtils.addEntryToMap(map, key, value);
			}
		}
	}
	
	/**
	 * True only when there is at least one entry and every entry, every part and every string in
	 * it is non-null and non-blank; a null or empty outer array gives false, and part lengths are
	 * not checked beyond being non-empty.
	 */
	public static boolean allAppcCodeEntriesValid(String[][][] appcCodeEntries) {
		if (appcCodeEntries != null && appcCodeEntries.length > 0) {
			for (String[][] currentEntry : appcCodeEntries) {
				if (currentEntry != null && currentEntry.length != 0) {
					for (String[] current : currentEntry) {
						if (current != null && current.length != 0) {
							for (String curr : current) {
								// For example, a laterality part with a blank display, such as a
								// code, a scheme and "", makes the whole check return false.
								if (curr != null && !curr.trim().isEmpty()) {
									// Valid entry
								} else {
									return false;
								}
							}
						} else {
							return false;
						}
					}
				} else {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Add a {@link AppcDcmInfo} entry to the given List of {@link AppcDcmInfo} entries
	 * if an entry already exists it will be replaced if the modality of this existing Entry is null
	 * @param list
	 * @param toAdd
	 */
	protected static void addAppcDcmInfoToList(List<AppcDcmInfo> list, AppcDcmInfo toAdd) {
		// Entries are equal by procedure-code only, so prefer an entry with modality over one without
		if (list != null && toAdd != null) {
			// indexOf compares through equals, which looks only at the procedure code, so infos
			// with the same code but different modalities count as the same entry; the search is
			// linear, so each insert scans the whole list.
			int indexOfExisting = list.indexOf(toAdd);
			if (indexOfExisting >= 0) {
				AppcDcmInfo existingEntry = list.get(indexOfExisting);
				// Only a null modality is ever replaced: after (null, CT0101) then (CT, CT0101)
				// the entry holds CT, and a later (MR, CT0101) is ignored, so the first non-null
				// modality stays.
				if (existingEntry != null && existingEntry.getModality() == null && toAdd.getModality() != null) { 
					// Replace Existing Entry
					list.set(indexOfExisting, toAdd);
				} else {
					// Nothing to do -> leave as it is
				}
			} else {
				// Appending
				list.add(toAdd);
			}
		}
	}

	/**
	 * Entries are merged in list order, which decides which modality is kept when codes repeat.
	 */
	protected static void addAppcDcmInfoToList(List<AppcDcmInfo> list, List<AppcDcmInfo> toAdd) {
		if (list != null && toAdd != null && !toAdd.isEmpty()) {
			for (AppcDcmInfo current : toAdd) {
				AppcUtils.addAppcDcmInfoToList(list, current);
			}
		}
	}

	/**
	 * Extract all {@link AppcDcmInfo} entries from the given objects of the level study, kos, series
	 * 
	 * @param codingSchemeFilter Filter-list for ProcedureCodeSequence-Entries<br>
	 * 							Use NULL or EMPTY to take all entries<br>
	 * 							Otherwise take only entries with the coding-scheme the field is matching with one item in the array
	 * @return {@link AppcDcmInfo} Entries extracted from ProcedureCodeSequence- and PerformedProtocolCodeSequence-Entries 
	 */
	public static List<AppcDcmInfo> getAppcDcmInfos(String[] codingSchemeFilter, Attributes sty, Attributes kos, List<Attributes> sers) {
		if (Log.isTraceEnabled()) Log.trace("GetAppcDcmInfos");
		
		List<AppcDcmInfo> appcInfos = new ArrayList<AppcDcmInfo>(0);
		
		// Levels are merged study first, then KOS, then series; because of the merge rule a
		// modality from an earlier level stays, and a later level only supplies one where the
		// earlier entry had null, for example when study attributes carry no Modality.
		if (sty != null) {
			if (Log.isTraceEnabled()) Log.trace("From Study '" + sty.getString(Tag.StudyInstanceUID) + "'");
			List<AppcDcmInfo> appcInfoStudy = AppcUtils.getAppcDcmInfosFromDcm(codingSchemeFilter, sty);
			if (appcInfoStudy != null && !appcInfoStudy.isEmpty()) {
				AppcUtils.addAppcDcmInfoToList(appcInfos, appcInfoStudy);
			} 
		}

		if (kos != null) {
			if (Log.isTraceEnabled()) Log.trace("From KOS '" + kos.getString(Tag.SOPInstanceUID) + "'");
			List<AppcDcmInfo> appcInfoKos = AppcUtils.getAppcDcmInfosFromDcm(codingSchemeFilter, kos);
			if (appcInfoKos != null && !appcInfoKos.isEmpty()) {
				AppcUtils.addAppcDcmInfoToList(appcInfos, appcInfoKos);
			} 
		}
		
		if (sers != null && !sers.isEmpty()) {
			for (Attributes currentSeries : sers) {
				if (Log.isTraceEnabled()) Log.trace("From Series '" + currentSeries.getString(Tag.SeriesInstanceUID) + "'");
				List<AppcDcmInfo> appcInfoSeries = AppcUtils.getAppcDcmInfosFromDcm(codingSchemeFilter, currentSeries);
				if (appcInfoSeries != null && !appcInfoSeries.isEmpty()) {
					AppcUtils.addAppcDcmInfoToList(appcInfos, appcInfoSeries);
				}
			}
		}
		
		// The final sort by procedure code means the result order does not show which level an
		// info came from.
		appcInfos.sort(AppcDcmInfo.Comparator);
		
		if (Log.isTraceEnabled()) Log.trace("AppcDcmInfos:\n" + appcInfos);
		
		return appcInfos;
	}

	/**
	 * For a single DCM instance get all ProcedureCodeSequence- and PerformedProtocolCodeSequence-Entries found for this instance
	 * 
	 * @param dcm Instance to extract the code-sequence-entries from
	 * @param codingSchemeFilter Filter-list for code-sequence-entries<br>
	 * 							Use NULL or EMPTY to take all entries<br>
	 * 							Otherwise take only entries with the coding-scheme the field is matching with one item in the array
	 * @return Found and not filtered out code-sequence-entries
	 */
	public static List<AppcDcmInfo> getAppcDcmInfosFromDcm(String[] codingSchemeFilter, Attributes dcm) { 
		if (Log.isTraceEnabled()) Log.trace("GetAppcDcmInfosFromDcm");
		
		List<AppcDcmInfo> appcInfos = new ArrayList<AppcDcmInfo>(0);
		
		// Get the modality for this DCM
		String modality = AppcUtils.getModalityFromDcmFiltered(dcm);
		if (Log.isTraceEnabled()) Log.trace("Modality: '" + modality + "'");
		
		// ProcedureCodeSequence-Entries
		String[] procedureCodes = getProcedureCodeSequencesFromDcm(codingSchemeFilter, dcm);
		if (procedureCodes != null && procedureCodes.length > 0) {
			for (String currentCode : procedureCodes) {
				if (Log.isTraceEnabled()) Log.trace("ProcedureCode: '" + currentCode + "'");
				// Parsed entries may carry a null CodeValue when only the coding scheme passed the
				// filter, and such codes are dropped here.
				if (currentCode != null && !currentCode.trim().isEmpty()) {
					AppcDcmInfo appcInfo = new AppcDcmInfo(modality, currentCode);
					appcInfos.add(appcInfo);
				} else {
					// Nothing to do, because we do not want to create an info without entry
				}
			}
		}

		// PerformedProtocolCodeSequence-Entries
		String[] performedProtocolCodes = getPerformedProtocolCodeSequenceFromDcm(codingSchemeFilter, dcm);
		if (performedProtocolCodes != null && performedProtocolCodes.length > 0) {
			for (String currentCode : performedProtocolCodes) {
				if (Log.isTraceEnabled()) Log.trace("PerformedProtocolCode: '" + currentCode + "'");
				if (currentCode != null && !currentCode.trim().isEmpty()) {
					AppcDcmInfo appcInfo = new AppcDcmInfo(modality, currentCode);
					appcInfos.add(appcInfo);
				} else {
					// Nothing to do, because we do not want to create an info without entry
				}
			}
		}

		if (Log.isTraceEnabled()) Log.trace("AppcDcmInfos:\n" + appcInfos);
		
		return appcInfos;
	}

	/**
	 * Collects the code part of each accepted ProcedureCodeSequence item into a HashSet, so
	 * repeats collapse and the order is unspecified; returns an empty array, not null, when the
	 * sequence is absent or nothing passes the filter.
	 */
	public static String[] getProcedureCodeSequencesFromDcm(String[] codingSchemeFilter, Attributes dcm) {
		if (Log.isTraceEnabled()) Log.trace("GetProcedureCodeSequencesFromDcm-ProcedureCodeSequence");

		Set<String> foundCodes = new HashSet<String>(0);

		// ProcedureCodeSequence-Entries
		Sequence procedureCodeSequences = dcm.getSequence(Tag.ProcedureCodeSequence);
		String[][] procedureCodeSequencesFromStudy = AppcUtils.parseCodeSequencesEntries(procedureCodeSequences, codingSchemeFilter);
		if (procedureCodeSequencesFromStudy != null && procedureCodeSequencesFromStudy.length > 0) {
			for (String[] current : procedureCodeSequencesFromStudy) {
				foundCodes.add(current[0]); // 0 Code, 1 CodingScheme, 2 CodeMeaning
			}
		}
		
		return foundCodes.toArray(new String[foundCodes.size()]);
	}
	
	/**
	 * Same collection as for the procedure codes but over PerformedProtocolCodeSequence items.
	 */
	public static String[] getPerformedProtocolCodeSequenceFromDcm(String[] codingSchemeFilter, Attributes dcm) {
		if (Log.isTraceEnabled()) Log.trace("GetPerformedProtocolCodeSequenceFromDcm-PerformedProtocolCodeSequence");

		Set<String> foundCodes = new HashSet<String>(0);

        // PerformedProtocolCodeSequence-Entries
		Sequence performedProtocolCodeSequences = dcm.getSequence(Tag.PerformedProtocolCodeSequence);
		String[][] performedProtocolCodeSequencesFromSeries = AppcUtils.parseCodeSequencesEntries(performedProtocolCodeSequences, codingSchemeFilter);
		if (performedProtocolCodeSequencesFromSeries != null && performedProtocolCodeSequencesFromSeries.length > 0) {
			for (String[] current : performedProtocolCodeSequencesFromSeries) {
				foundCodes.add(current[0]); // 0 Code, 1 CodingScheme, 2 CodeMeaning
			}
		}
		
		return foundCodes.toArray(new String[foundCodes.size()]);
	}

	/**
	 * Reads CodeValue from each item of the sequence.
	 */
	protected static String[][] parseCodeSequencesEntries(Sequence procedureCodeSequences, String[] codingSchemeFilter) {
		if (Log.isTraceEnabled()) Log.trace("ParseCodeSequencesEntries-CodeValue");
		
		return AppcUtils.parseCodeSequencesEntries(procedureCodeSequences, Tag.CodeValue, codingSchemeFilter);
	}

	/**
	 * Accepts an item only when it has a non-blank CodingSchemeDesignator that matches a filter
	 * element case-insensitively, or any such scheme when the filter is null or empty; items
	 * without a scheme are dropped even with no filter.
	 */
	protected static String[] parseCodeSequencesEntry(Attributes procedureCodeSequencesEntry, String[] codingSchemeFilter) {
		if (Log.isTraceEnabled()) Log.trace("ParseCodeSequencesEntry-CodeValue");
		
		String[] parsedProcedureCodeSequence = null;
		if (procedureCodeSequencesEntry != null && procedureCodeSequencesEntry.size() > 0) {
			String code = procedureCodeSequencesEntry.getString(Tag.CodeValue);

			if (Log.isTraceEnabled()) Log.trace("ProcedureCodeSequence-Code: " + code);
			
			String codingScheme = procedureCodeSequencesEntry.getString(Tag.CodingSchemeDesignator);
			
			if (Log.isTraceEnabled()) Log.trace("ProcedureCodeSequence-CodingScheme: " + codingScheme);
			
			boolean doAdd = false;
			if (codingScheme != null && !codingScheme.trim().isEmpty()) {
				// CodingScheme of procedure-code available
				
				if (Log.isTraceEnabled()) Log.trace("CodingSchemeFilter: " + Arrays.toString(codingSchemeFilter));
				
				if (codingSchemeFilter != null && codingSchemeFilter.length > 0) {
					// Filter active -> check if this coding-scheme is allowed
					for (String currentFilter : codingSchemeFilter) {
						// For example, a filter of {"dcm"} accepts the scheme "DCM"; a null filter
						// element throws NullPointerException here.
						if (currentFilter.equalsIgnoreCase(codingScheme)) {
							doAdd = true;
							break;
						}
					}
					
					// Filter-Loop finished without finding the coding-scheme of the code
					// so the coding-scheme is not allowed
				} else {
					// No filter set so allow all coding-scheme-entries
					doAdd = true;
				}
			}
			
			if (Log.isTraceEnabled()) Log.trace("Add ProcedureCodeSequence: " + doAdd);
			
			if (doAdd) {
				parsedProcedureCodeSequence = new String[3];
				parsedProcedureCodeSequence[0] = code;
				parsedProcedureCodeSequence[1] = codingScheme;
				parsedProcedureCodeSequence[2] = procedureCodeSequencesEntry.getString(Tag.CodeMeaning);
			}
		}
		
		return parsedProcedureCodeSequence;
	}

	public static String[] getModalitiesInStudy(Attributes sty) {
		// A null sty throws NullPointerException.
		return sty.getStrings(Tag.ModalitiesInStudy);
	}
	
	public static String getModalityFromDcm(Attributes dcm) {
		return dcm.getString(Tag.Modality);
	}

	/**
	 * Returns the Modality value unless it is null or contained in VarFiller.ignore, in which case
	 * null is returned.
	 */
	public static String getModalityFromDcmFiltered(Attributes dcm) {
		String modality = AppcUtils.getModalityFromDcm(dcm);
		
		modality = AppcUtils.filterIgnoredModality(modality);
		
		return modality;
	}
	
	/**
	 * Filters only arrays with more than one element, so a single ignored modality is returned
	 * unchanged; when all are ignored the original array is returned, otherwise the remaining
	 * values sorted.
	 */
	public static String[] filterIgnoredModalities(String[] modalities) {
		String[] filteredModalities = modalities;
		
		if (modalities != null && modalities.length > 1) {
			List<String> filtered = new ArrayList<String>(modalities.length);
			for (int i = 0; i < modalities.length; i++) {
				String mod = modalities[i];
				
				// For example, if VarFiller.ignore contained "SR", then ["SR", "MR", "CT"] would
				// become ["CT", "MR"].
				String filteredModality = AppcUtils.filterIgnoredModality(mod);
				
				if (filteredModality != null) {
					filtered.add(filteredModality);
				}
			}

			if (filtered.size() > 0) {
				Collections.sort(filtered);
				
				filteredModalities = filtered.toArray(new String[filtered.size()]);
			}
		}
		
		return filteredModalities;
	}
	
	public static String filterIgnoredModality(String modality) {
		String filteredModality = null;
		
		if (modality != null && !VarFiller.ignore.contains(modality)) {
			filteredModality = modality;
		}
		
		return filteredModality;
	}
	
	
	/**
	 * Removes infos with equal procedure codes through a HashSet, which keeps the first one added,
	 * whatever its modality, unlike addAppcDcmInfoToList; the result is in hash order, not input
	 * order, and empty for null or empty input.
	 */
	public static List<AppcDcmInfo> makeAppcDcmInfosUnique(List<AppcDcmInfo> appcDcmInfos) {
		List<AppcDcmInfo> appcDcmInfosFiltered = new ArrayList<AppcUtils.AppcDcmInfo>(0);
		if (appcDcmInfos != null && !appcDcmInfos.isEmpty()) {
			Set<AppcDcmInfo> appcDcmInfoUnique = new HashSet<AppcUtils.AppcDcmInfo>(0);

			for (AppcDcmInfo currentInfo : appcDcmInfos) {
				appcDcmInfoUnique.add(currentInfo);
			}

			appcDcmInfosFiltered.addAll(appcDcmInfoUnique);
		}
		
		return appcDcmInfosFiltered;
	}
	
	/**
	 * Extract all {@link AppcDcmInfo} entries from the given objects of the level study, kos, series
	 * by using specific dcm-tag-paths 
	 * 
	 * @param dcmTagPaths Tag paths to extract the codes from
	 */
	public static List<AppcDcmInfo> getAppcDcmInfos(String[] dcmTagPaths, String[] codingSchemeFilter, Attributes sty, Attributes kos, List<Attributes> sers) {
		// Parses the textual paths with DcmTagValueUtil.parseTagPath and applies them to every
		// level; returns null, not an empty list, when no paths are given.
		if (Log.isTraceEnabled()) Log.trace("GetAppcDcmInfos-StringArray");
		
		if (Log.isDebugEnabled()) {
			Log.debug("Given TagPaths:");
			AppcUtils.printTagPaths(dcmTagPaths);
		}
		
		List<AppcDcmInfo> appcDcmInfos = null;
		if (dcmTagPaths != null && dcmTagPaths.length > 0) {
			int[][] tagPaths = DcmTagValueUtil.parseTagPath(dcmTagPaths);
			appcDcmInfos = AppcUtils.getAppcDcmInfos(tagPaths, codingSchemeFilter, sty, kos, sers);
		}
		
		return appcDcmInfos;
	}
	
	/**
	 * Extract all {@link AppcDcmInfo} entries from the given objects of the level study, kos, series
	 * by using specific dcm-tag-paths 
	 * 
	 * @param dcmTagPaths Map with level-keys as key and the Tagpaths as value
	 */
	public static List<AppcDcmInfo> getAppcDcmInfos(Map<String, String[]> dcmTagPaths, String[] codingSchemeFilter, Attributes sty, Attributes kos, List<Attributes> sers) {
		// Paths are grouped by level name, and only the keys "Study", "Kos" and "Series" are read
		// later; returns null when the map is null or empty.
		if (Log.isTraceEnabled()) Log.trace("GetAppcDcmInfos-MapStringArray");
		
		if (Log.isDebugEnabled()) {
			Log.debug("Given TagPaths:");
			AppcUtils.printTagPaths(dcmTagPaths);
		}
		
		List<AppcDcmInfo> appcDcmInfos = null;
		if (dcmTagPaths != null && dcmTagPaths.size() > 0) {
			Map<String, int[][]> tagPaths = DcmTagValueUtil.convertDcmPathsMapStringArrayToMapIntArray(dcmTagPaths);
			appcDcmInfos = AppcUtils.getAppcDcmInfosIntArray(tagPaths, codingSchemeFilter, sty, kos, sers);
		}
		
		return appcDcmInfos;
	}
	
	/**
	 * Get the {@link AppcDcmInfo} entries found in the instance
	 * using the list of dcm-tag-paths where each path is used to extract
	 * attributes from that a {@link AppcDcmInfo} entry will created if possible
	 * 
	 * @param dcmTagPaths			List of DCM-Tag-Paths
	 * @param codingSchemeFilter	Allowed Coding-Schemes of CODEs (uses NULL or EMPTY-list to allow all)
	 * @param dcm					The object to apply the DcmTagPaths to
	 * @return	List of {@link AppcDcmInfo} entries found for all DcmTagPaths in the given instance 
	 */
	public static List<AppcDcmInfo> getAppcDcmInfosFromDcm(int[][] dcmTagPaths, String[] codingSchemeFilter, Attributes dcm) { 
		if (Log.isTraceEnabled()) Log.trace("GetAppcDcmInfosFromDcm-IntArray");

		if (Log.isDebugEnabled()) {
			Log.debug("Given TagPaths:");
			AppcUtils.printTagPaths(dcmTagPaths);
		}
		
		List<AppcDcmInfo> appcInfos = new ArrayList<AppcDcmInfo>(0);
		
		// With no paths the instance is not read at all and an empty list is returned.
		if (dcmTagPaths != null && dcmTagPaths.length > 0) {
			// Get the modality for this DCM
			String modality = AppcUtils.getModalityFromDcmFiltered(dcm);
			if (Log.isTraceEnabled()) Log.trace("Modality: '" + modality + "'");
			
			// Code-sequence-entries found at the given paths
			String[] codes = AppcUtils.getCodeSequencesFromDcm(dcmTagPaths, codingSchemeFilter, dcm);
			if (codes != null && codes.length > 0) {
				for (String currentCode : codes) {
					if (Log.isTraceEnabled()) Log.trace("Code: '" + currentCode + "'");
					if (currentCode != null && !currentCode.trim().isEmpty()) {
						AppcDcmInfo appcInfo = new AppcDcmInfo(modality, currentCode);
						appcInfos.add(appcInfo);
					} else {
						// Nothing to do, because we do not want to create an info without entry
					}
				}
			}
		}
		
		if (Log.isTraceEnabled()) Log.trace("AppcDcmInfos:\n" + appcInfos);
		
		return appcInfos;
	}

	/**
	 * Extracts all code-sequences from an instance using a list of dcm-tag-paths
	 * (every path must be where code-sequence-attributes are stored)
	 * 
	 * @param dcmTagPaths			Paths to get code-sequences from
	 * @param codingSchemeFilter	Filter for coding-scheme (use NULL or EMPTY list to ignore filter)
	 * @param dcm					Instance to get code-sequences from using the given paths
	 * @return						Code-entries from the code-sequences
	 */
	public static String[] getCodeSequencesFromDcm(String[] dcmTagPaths, String[] codingSchemeFilter, Attributes dcm) {
		// Parses the textual paths into tag arrays and delegates to the int overload.
		if (Log.isTraceEnabled()) Log.trace("GetCodeSequencesFromDcm-StringArray");

		if (Log.isDebugEnabled()) {
			Log.debug("Given TagPaths:");
			AppcUtils.printTagPaths(dcmTagPaths);
		}

		int[][] tagPaths = DcmTagValueUtil.parseTagPath(dcmTagPaths);
		return AppcUtils.getCodeSequencesFromDcm(tagPaths, codingSchemeFilter, dcm);
	}
	
	/**
	 * Extracts all code-sequences from an instance using a list of dcm-tag-paths
	 * (every path must be where code-sequence-attributes are stored)
	 * 
	 * @param dcmTagPaths			Paths to get code-sequences from
	 * @param codingSchemeFilter	Filter for coding-scheme (use NULL or EMPTY list to ignore filter)
	 * @param dcm					Instance to get code-sequences from using the given paths
	 * @return						Code-entries from the code-sequences
	 */
	public static String[] getCodeSequencesFromDcm(int[][] dcmTagPaths, String[] codingSchemeFilter, Attributes dcm) {
		// For each path, the elements before the last lead to the sequence items and the last
		// element is the tag read from each item; a path must have at least one element, since an
		// empty path fails at the last-index read.
		if (Log.isTraceEnabled()) Log.trace("GetCodeSequencesFromDcm-IntArray");

		if (Log.isDebugEnabled()) {
			Log.debug("Given TagPaths:");
			AppcUtils.printTagPaths(dcmTagPaths);
		}

		Set<String> foundCodes = new HashSet<String>(0);
		
		if (dcmTagPaths != null && dcmTagPaths.length > 0) {
			for (int[] currentTagPath : dcmTagPaths) { // Get all the code-path
				if (Log.isDebugEnabled()) Log.debug("Current TagPath: " + Arrays.toString(currentTagPath));
				
				// Sequence items up to the second-last path element, the last element is the tag of the value to get
				List<Attributes> foundSeqAttrs = new ArrayList<Attributes>(0);
				// For a two-element path, the sequence tag is at index 0, the value tag at index
				// 1, and the last index handed to the collector is 0.
				DcmTagValueUtil.collectSequencesAttributes(foundSeqAttrs, dcm, currentTagPath, true, currentTagPath.length-2);
				
				// The value tag taken from the path replaces CodeValue, but the coding-scheme
				// check still uses each item's CodingSchemeDesignator.
				String[][] procedureCodeSequencesFromStudy = AppcUtils.parseCodeSequencesEntries(foundSeqAttrs, currentTagPath[currentTagPath.length-1], codingSchemeFilter);
				
				if (procedureCodeSequencesFromStudy != null && procedureCodeSequencesFromStudy.length > 0) {
					for (String[] current : procedureCodeSequencesFromStudy) {
						foundCodes.add(current[0]); // 0 Code, 1 CodingScheme, 2 CodeMeaning
					}
				}
			}
		}
		
		return foundCodes.toArray(new String[foundCodes.size()]);
	}
	
	/**
	 * List counterpart of the sequence parser, reading CodeValue.
	 */
	protected static String[][] parseCodeSequencesEntries(List<Attributes> codeSequencesAttrs, String[] codingSchemeFilter) {
		return AppcUtils.parseCodeSequencesEntries(codeSequencesAttrs, Tag.CodeValue, codingSchemeFilter);
	}

	/**
	 * Get the {@link AppcDcmInfo} entries found in the given Dcm-Objects 
	 * defined by their level.
	 * Sequence: level study, level kos, level series
	 * 
	 * @param dcmTagPaths			List of DCM-Tag-Paths
	 * @param codingSchemeFilter	Allowed Coding-Schemes of CODEs (uses NULL or EMPTY-list to allow all)
	 * @param sty					Level-Object STUDY
	 * @param kos					Level-Object KOS
	 * @param sers					Level-Objects SERIES
	 * @return List of {@link AppcDcmInfo} entries found for all existent DcmTagPaths per level of the given dcm objects
	 */
	public static List<AppcDcmInfo> getAppcDcmInfos(int[][] dcmTagPaths, String[] codingSchemeFilter, Attributes sty, Attributes kos, List<Attributes> sers) {
		// Same level order and merge rule as the sequence-based extraction, but the same tag paths
		// are applied to study, KOS and every series.
		if (Log.isTraceEnabled()) Log.trace("GetAppcDcmInfos-IntArray");
		
		List<AppcDcmInfo> appcInfos = new ArrayList<AppcDcmInfo>(0);
		
		if (sty != null) {
			if (Log.isTraceEnabled()) Log.trace("From Study '" + sty.getString(Tag.StudyInstanceUID) + "'");
			List<AppcDcmInfo> appcInfoStudy = AppcUtils.getAppcDcmInfosFromDcm(dcmTagPaths, codingSchemeFilter, sty);
			if (appcInfoStudy != null && !appcInfoStudy.isEmpty()) {
				AppcUtils.addAppcDcmInfoToList(appcInfos, appcInfoStudy);
			} 
		}

		if (kos != null) {
			if (Log.isTraceEnabled()) Log.trace("From KOS '" + kos.getString(Tag.SOPInstanceUID) + "'");
			List<AppcDcmInfo> appcInfoKos = AppcUtils.getAppcDcmInfosFromDcm(dcmTagPaths, codingSchemeFilter, kos);
			if (appcInfoKos != null && !appcInfoKos.isEmpty()) {
				AppcUtils.addAppcDcmInfoToList(appcInfos, appcInfoKos);
			} 
		}
		
		if (sers != null && !sers.isEmpty()) {
			for (Attributes currentSeries : sers) {
				if (Log.isTraceEnabled()) Log.trace("From Series '" + currentSeries.getString(Tag.SeriesInstanceUID) + "'");
				List<AppcDcmInfo> appcInfoSeries = AppcUtils.getAppcDcmInfosFromDcm(dcmTagPaths, codingSchemeFilter, currentSeries);
				if (appcInfoSeries != null && !appcInfoSeries.isEmpty()) {
					AppcUtils.addAppcDcmInfoToList(appcInfos, appcInfoSeries);
				}
			}
		}
		
		appcInfos.sort(AppcDcmInfo.Comparator);
		
		if (Log.isTraceEnabled()) Log.trace("AppcDcmInfos:\n" + appcInfos);
		
		return appcInfos;
	}

	/**
	 * Extract all {@link AppcDcmInfo} entries from the given objects of the level study, kos, series
	 * by using specific dcm-tag-paths
	 * 
	 * @param dcmTagPathsString Comma-separated dcm-tag-paths
	 */
	public static List<AppcDcmInfo> getAppcDcmInfos(String dcmTagPathsString, String[] codingSchemeFilter, Attributes sty, Attributes kos, List<Attributes> sers) {
		if (Log.isTraceEnabled()) Log.trace("GetAppcDcmInfos-String");
		
		if (Log.isDebugEnabled()) Log.debug("Given TagPathsString: '" + dcmTagPathsString + "'");
		
		List<AppcDcmInfo> appcDcmInfos = null;
		if (dcmTagPathsString != null && !dcmTagPathsString.trim().isEmpty()) {
			// Splitting on commas does not trim, so "a, b" passes " b" with its leading space to
			// the parser, and trailing empty segments are dropped by String.split.
			String[] dcmTagPaths = dcmTagPathsString.split(",");
			appcDcmInfos = AppcUtils.getAppcDcmInfos(dcmTagPaths, codingSchemeFilter, sty, kos, sers);
		}
		
		return appcDcmInfos;
	}
	
	/**
	 * Prints nothing unless debug logging is enabled, so it only costs time when that level is on.
	 */
	public static void printTagPaths(int[][] dcmTagPaths) {
		if (Log.isDebugEnabled()) {
			if (dcmTagPaths != null && dcmTagPaths.length > 0) {
				Log.debug("TagPath-Length: " + dcmTagPaths.length);
				for (int[] currentTagPath : dcmTagPaths) {
					
					Log.debug("TagPath: " + Arrays.toString(currentTagPath));
					
				}
			} else {
				Log.debug("Empty/Null");
			}
		}
	}
	
	public static void printTagPaths(Map<String, String[]> dcmTagPaths) {
		if (Log.isDebugEnabled()) {
			if (dcmTagPaths != null && dcmTagPaths.size() > 0) {
					// Prints each level key followed by its paths as text.
					for (Map.Entry<String, String[]> currentEntry : dcmTagPaths.entrySet()) {
						String level = currentEntry.getKey();
						String[] tagPaths = currentEntry.getValue();
					
						Log.debug("TagPath-Level: " + level);
						AppcUtils.printTagPaths(tagPaths);
					}
			}
		}
	}

	public static void printTagPaths(String[] dcmTagPaths) {
		if (Log.isDebugEnabled()) {
			Log.debug(Arrays.toString(dcmTagPaths));
		}
	}

	/**
	 * Reads the value at tagValueToGet, not necessarily CodeValue, together with the scheme and
	 * CodeMeaning; acceptance follows the same scheme rules as the CodeValue parser, and rejected
	 * or empty items give null.
	 */
	protected static String[] parseCodeSequencesEntry(Attributes procedureCodeSequencesEntry, int tagValueToGet, String[] codingSchemeFilter) {
		String[] parsedProcedureCodeSequence = null;
		if (procedureCodeSequencesEntry != null && procedureCodeSequencesEntry.size() > 0) {
			if (Log.isTraceEnabled()) Log.trace("CodeSequence-TagValueToGet: '" + tagValueToGet + "'");
			
			String code = procedureCodeSequencesEntry.getString(tagValueToGet);

			if (Log.isTraceEnabled()) Log.trace("CodeSequence-Code: " + code);
			
			String codingScheme = procedureCodeSequencesEntry.getString(Tag.CodingSchemeDesignator);
			
			if (Log.isTraceEnabled()) Log.trace("CodeSequence-CodingScheme: " + codingScheme);
			
			boolean doAdd = false;
			if (codingScheme != null && !codingScheme.trim().isEmpty()) {
				// CodingScheme of procedure-code available
				
				if (Log.isTraceEnabled()) Log.trace("CodingSchemeFilter: " + Arrays.toString(codingSchemeFilter));
				
				if (codingSchemeFilter != null && codingSchemeFilter.length > 0) {
					// Filter active -> check if this coding-scheme is allowed
					for (String currentFilter : codingSchemeFilter) {
						if (currentFilter.equalsIgnoreCase(codingScheme)) {
							doAdd = true;
							break;
						}
					}
					
					// Filter-Loop finished without finding the coding-scheme of the code
					// so the coding-scheme is not allowed
				} else {
					// No filter set so allow all coding-scheme-entries
					doAdd = true;
				}
			}
			
			if (Log.isTraceEnabled()) Log.trace("Add CodeSequence: " + doAdd);
			
			if (doAdd) {
				parsedProcedureCodeSequence = new String[3];
				parsedProcedureCodeSequence[0] = code;
				parsedProcedureCodeSequence[1] = codingScheme;
				parsedProcedureCodeSequence[2] = procedureCodeSequencesEntry.getString(Tag.CodeMeaning);
			}
		}
		
		return parsedProcedureCodeSequence;
	}

	/**
	 * Returns null for a null or empty list, and an empty array when no item is accepted; accepted
	 * triples keep item order.
	 */
	protected static String[][] parseCodeSequencesEntries(List<Attributes> codeSequencesAttrs, int tagValueToGet, String[] codingSchemeFilter) {
		if (Log.isTraceEnabled()) Log.trace("ParseCodeSequencesEntries");

		String[][] parsedProcedureCodeSequence = null;

		if (codeSequencesAttrs != null && codeSequencesAttrs.size() > 0) {
			List<String[]> parsed = new ArrayList<String[]>(0);
			
			for (int i = 0; i < codeSequencesAttrs.size(); i++) {
				Attributes current = codeSequencesAttrs.get(i);
				String[] entry = AppcUtils.parseCodeSequencesEntry(current, tagValueToGet, codingSchemeFilter);
				if (entry != null) {
					parsed.add(entry);
				}
			}
			
			parsedProcedureCodeSequence = parsed.toArray(new String[parsed.size()][]);
		}

		return parsedProcedureCodeSequence;
	}

	/**
	 * Sequence counterpart of the list parser with the same null and empty behaviour.
	 */
	protected static String[][] parseCodeSequencesEntries(Sequence procedureCodeSequences, int tagValueToGet, String[] codingSchemeFilter) {
		if (Log.isTraceEnabled()) Log.trace("ParseCodeSequencesEntries");

		String[][] parsedProcedureCodeSequence = null;

		if (procedureCodeSequences != null && procedureCodeSequences.size() > 0) {
			List<String[]> parsed = new ArrayList<String[]>(0);
			
			for (int i = 0; i < procedureCodeSequences.size(); i++) {
				Attributes current = procedureCodeSequences.get(i);
				String[] entry = AppcUtils.parseCodeSequencesEntry(current, tagValueToGet, codingSchemeFilter);
				if (entry != null) {
					parsed.add(entry);
				}
			}
			
			parsedProcedureCodeSequence = parsed.toArray(new String[parsed.size()][]);
		}

		return parsedProcedureCodeSequence;
	}

	/**
	 * Collects the distinct procedure codes in hash order; a null code from an info is kept as a
	 * null element.
	 */
	public static String[] convertAppcDcmInfosToStringArray(List<AppcDcmInfo> appcDcmInfos) {
		if (Log.isTraceEnabled()) Log.trace("ConvertAppcDcmInfosToStringArray");

		Set<String> foundCodes = new HashSet<String>(0);

		if (appcDcmInfos != null && !appcDcmInfos.isEmpty()) {
			for (AppcDcmInfo current : appcDcmInfos) {
				foundCodes.add(current.getProcedureCode());
			}
		}
		
		return foundCodes.toArray(new String[foundCodes.size()]);
	}

	/**
	 * Extract all {@link AppcDcmInfo} entries from the given objects of the level study, kos, series
	 * by using specific dcm-tag-paths 
	 * 
	 * @param dcmTagPaths Map with level-keys as key and the Tagpaths as value
	 */
	public static List<AppcDcmInfo> getAppcDcmInfosIntArray(Map<String, int[][]> dcmTagPaths, String[] codingSchemeFilter, Attributes sty, Attributes kos, List<Attributes> sers) {
		// Unlike the other extraction variants, an empty list rather than null is returned when no
		// paths are given, and each level uses only the paths stored under its own name.
		if (Log.isTraceEnabled()) Log.trace("GetAppcDcmInfos-IntArray");
		
		List<AppcDcmInfo> appcInfos = new ArrayList<AppcDcmInfo>(0);

		if (dcmTagPaths != null && !dcmTagPaths.isEmpty()) {
			if (Log.isDebugEnabled()) Log.debug("DcmTagPaths given -> extract them from Dcms");

				if (sty != null) {
					if (Log.isDebugEnabled()) Log.debug("From Study '" + sty.getString(Tag.StudyInstanceUID) + "'");
					addAppcDcmInfosFromDcmStudy(appcInfos, dcmTagPaths, codingSchemeFilter, sty);
				} else {
					if (Log.isDebugEnabled()) Log.debug("No Study given -> do nothing");
				}
	
				if (kos != null) {
					if (Log.isDebugEnabled()) Log.debug("From Kos '" + kos.getString(Tag.SOPInstanceUID) + "'");
					addAppcDcmInfosFromDcmKos(appcInfos, dcmTagPaths, codingSchemeFilter, kos);
				} else {
					if (Log.isDebugEnabled()) Log.debug("No Kos given -> do nothing");
				}
	
				if (sers != null && !sers.isEmpty()) {
					for (Attributes currentSeries : sers) {
						if (Log.isDebugEnabled()) Log.debug("From Series '" + currentSeries.getString(Tag.SeriesInstanceUID) + "'");
						addAppcDcmInfosFromDcmSeries(appcInfos, dcmTagPaths, codingSchemeFilter, currentSeries);
					}
				} else {
					if (Log.isTraceEnabled()) Log.debug("No Series given -> do nothing");
				}
	
			appcInfos.sort(AppcDcmInfo.Comparator);
		} else {
			if (Log.isDebugEnabled()) Log.debug("No DcmTagPaths given -> do nothing");
		}

		if (Log.isDebugEnabled()) Log.debug("AppcDcmInfos:\n" + appcInfos);
		
		return appcInfos;
	}

	/**
	 * Uses only the paths under the given level key; a null instance, an absent key or an empty
	 * path list each give an empty list.
	 */
	public static List<AppcDcmInfo> getAppcDcmInfosFromDcm(String dcmLevel, Map<String, int[][]> dcmTagPaths, String[] codingSchemeFilter, Attributes dcm) {
		if (Log.isTraceEnabled()) Log.trace("getAppcDcmInfosFromDcm-IntArray for '" + dcmLevel + "'");
		
		List<AppcDcmInfo> appcInfos = new ArrayList<AppcDcmInfo>(0);
		if (dcmTagPaths != null && !dcmTagPaths.isEmpty()) {
			if (dcm != null) {
				int[][] dcmTagPathsToGet = dcmTagPaths.get(dcmLevel);
				if (dcmTagPathsToGet != null && dcmTagPathsToGet.length > 0) {
					List<AppcDcmInfo> appcInfoDcm = getAppcDcmInfosFromDcm(dcmTagPathsToGet, codingSchemeFilter, dcm);
					if (appcInfoDcm != null && !appcInfoDcm.isEmpty()) {
						AppcUtils.addAppcDcmInfoToList(appcInfos, appcInfoDcm);
					} 
				} else {
					if (Log.isDebugEnabled()) Log.debug("No DcmTagPaths for '" + dcmLevel + "' available -> do nothing");
				}
			}
		} else {
			if (Log.isDebugEnabled()) Log.debug("No DcmTagPaths given -> do nothing");
		}
		
		return appcInfos;
	}

	public static List<AppcDcmInfo> getAppcDcmInfosFromDcmStudy(Map<String, int[][]> dcmTagPaths, String[] codingSchemeFilter, Attributes dcm) {
		return AppcUtils.getAppcDcmInfosFromDcm("Study", dcmTagPaths, codingSchemeFilter, dcm);
	}

	/**
	 * Merges through addAppcDcmInfoToList, so infos already in the target list keep their modality
	 * unless it was null; the KOS and series variants behave the same with their level keys.
	 */
	public static void addAppcDcmInfosFromDcmStudy(List<AppcDcmInfo> appcInfos, Map<String, int[][]> dcmTagPaths, String[] codingSchemeFilter, Attributes dcm) {
		List<AppcDcmInfo> appcInfosDcm = AppcUtils.getAppcDcmInfosFromDcmStudy(dcmTagPaths, codingSchemeFilter, dcm);
		if (appcInfosDcm != null && !appcInfosDcm.isEmpty()) {
			AppcUtils.addAppcDcmInfoToList(appcInfos, appcInfosDcm);
		} 
	}

	public static List<AppcDcmInfo> getAppcDcmInfosFromDcmKos(Map<String, int[][]> dcmTagPaths, String[] codingSchemeFilter, Attributes dcm) {
		return AppcUtils.getAppcDcmInfosFromDcm("Kos", dcmTagPaths, codingSchemeFilter, dcm);
	}

	public static void addAppcDcmInfosFromDcmKos(List<AppcDcmInfo> appcInfos, Map<String, int[][]> dcmTagPaths, String[] codingSchemeFilter, Attributes dcm) {
		List<AppcDcmInfo> appcInfosDcm = AppcUtils.getAppcDcmInfosFromDcmKos(dcmTagPaths, codingSchemeFilter, dcm);
		if (appcInfosDcm != null && !appcInfosDcm.isEmpty()) {
			AppcUtils.addAppcDcmInfoToList(appcInfos, appcInfosDcm);
		} 
	}

	public static List<AppcDcmInfo> getAppcDcmInfosFromDcmSeries(Map<String, int[][]> dcmTagPaths, String[] codingSchemeFilter, Attributes dcm) {
		return AppcUtils.getAppcDcmInfosFromDcm("Series", dcmTagPaths, codingSchemeFilter, dcm);
	}

	public static void addAppcDcmInfosFromDcmSeries(List<AppcDcmInfo> appcInfos, Map<String, int[][]> dcmTagPaths, String[] codingSchemeFilter, Attributes dcm) {
		List<AppcDcmInfo> appcInfosDcm = AppcUtils.getAppcDcmInfosFromDcmSeries(dcmTagPaths, codingSchemeFilter, dcm);
		if (appcInfosDcm != null && !appcInfosDcm.isEmpty()) {
			AppcUtils.addAppcDcmInfoToList(appcInfos, appcInfosDcm);
		} 
	}

	///// INNER OBJECT CLASS
	public static class AppcDcmInfo {
		/**
		 * The outer nullsLast puts null infos at the end; codes are compared case-insensitively
		 * with natural order breaking ties, so "CT0101" sorts before "ct0101" because 'C' is less
		 * than 'c', and a null code sorts after all others.
		 */
		public static final Comparator<AppcUtils.AppcDcmInfo> Comparator = java.util.Comparator.nullsLast(
			new java.util.Comparator<AppcUtils.AppcDcmInfo>() {
				@Override
				public int compare(AppcDcmInfo o1, AppcDcmInfo o2) {
					// Compare by procedure-code, null codes last
					return java.util.Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER.thenComparing(java.util.Comparator.<String>naturalOrder()))
															.compare((o1 != null ? o1.getProcedureCode() : null), (o2 != null ? o2.getProcedureCode() : null));
				}
			}
		);
		
		/**
		 * The modality may be null when the instance had none or it was ignored; only
		 * procedureCode takes part in equality.
		 */
		protected String modality;
		protected String procedureCode;
		
		
		///// CONSTRUCTORS /////
		public AppcDcmInfo() {
			super();
		}
		
		public AppcDcmInfo(String modality, String procedureCode) {
			super();
			this.modality = modality;
			this.procedureCode = procedureCode;
		}

		///// GETTER/SETTER /////
		public String getModality() {
			return modality;
		}

		public void setModality(String modality) {
			this.modality = modality;
		}

		public String getProcedureCode() {
			return procedureCode;
		}

		public void setProcedureCode(String procedureCode) {
			this.procedureCode = procedureCode;
		}

		///// OVERRIDE /////
		@Override
		public String toString() {
			return String.format("AppcDcmInfo=[modality=%s, procedureCode=%s]", this.modality, this.procedureCode);
		}
		
		/**
		 * Hashing uses only the procedure code to match equals, so changing procedureCode after
		 * the info is in a HashSet stops it from being found there.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(this.procedureCode);
		}
		
		@Override
		public boolean equals(Object obj) {
			// Two infos with null procedure codes are equal, whatever their modalities.
			if (obj != null && obj instanceof AppcDcmInfo) {
				AppcDcmInfo objToCompare = (AppcDcmInfo)obj;
				
				return Objects.equals(this.procedureCode, objToCompare.procedureCode);
			} else {
				return false;
			}
		}
	}
	
	
	/**
	 * Exercises the merge rule; the list ends with five infos, because CT0101, CTCHWCACAR and
	 * CT0606 each gain CT on the first call with a modality, later calls with the same code change
	 * nothing, and MR0311 and CT0610 are appended, so "infos: 5" is printed.
	 */
	public static void main(String[] args) {
		List<AppcDcmInfo> infos = new ArrayList<AppcUtils.AppcDcmInfo>(0);
		
		AppcDcmInfo toAdd = null;
		toAdd = new AppcDcmInfo(null, "CT0101");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);
		toAdd = new AppcDcmInfo(null, "CTCHWCACAR");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);
		toAdd = new AppcDcmInfo(null, "CT0606");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);

		toAdd = new AppcDcmInfo("CT", "CT0101");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);
		toAdd = new AppcDcmInfo("CT", "CTCHWCACAR");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);

		toAdd = new AppcDcmInfo(null, "CT0101");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);
		toAdd = new AppcDcmInfo(null, "CTCHWCACAR");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);
		toAdd = new AppcDcmInfo(null, "CT0606");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);

		toAdd = new AppcDcmInfo("CT", "CT0101");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);
		toAdd = new AppcDcmInfo(null, "MR0311");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);
		toAdd = new AppcDcmInfo("CT", "CT0610");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);
		toAdd = new AppcDcmInfo("CT", "CT0606");
		AppcUtils.addAppcDcmInfoToList(infos, toAdd);

		System.out.println("infos: " + infos.size());
		System.out.println("infos:\n" + infos);
	}
}
