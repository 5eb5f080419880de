/*
 * Turns DICOM study, key object (KOS) and series attributes into XDS document metadata, guided by
 * an IKosInfoSource rule: reference id list values, additional slots, event codes, authors and an
 * institution-based slot. Apart from one appendAuthor overload, the append methods receive the
 * XdsDocument and write into its reference id list, event code list, slots or authors, so several
 * steps called on one document build on one another's entries. Rule templates are expanded through
 * VarFiller.fill against the KOS, study and series before use, and several paths skip values
 * already present. APPC codes flow from container or code server maps, merged with configured
 * maps, into per-code entries with a modality-only fallback, and finally into event codes.
 * Modality and procedure-code helpers read study attributes first and series attributes second.
 */
package com.dalvelia.arc.handler.xds;

import com.dalvelia.arc.handler.appc.AppcCodeServerManager;
import com.dalvelia.arc.handler.appc.AppcContainer;
import com.dalvelia.arc.handler.appc.AppcUtils;
import com.dalvelia.arc.handler.common.MultiMapsValueResolver;
import com.dalvelia.arc.handler.common.VarFiller;
import com.dalvelia.arc.handler.config.xds.EventCode;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.config.xds.XDSDeviceExtension;
import com.dalvelia.arc.handler.sr.context.ContextGroup;
import com.dalvelia.arc.handler.sr.context.ContextGroupFactory;
import com.dalvelia.arc.handler.sr.meaning.MeaningFactory;
import com.dalvelia.arc.handler.utils.CharValidator;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.arc.handler.xdskos.KosInfoSourceUtil;
import com.dalvelia.ihe.soap.req.ReqSoapAuthor;
import com.dalvelia.ihe.soap.req.ReqSoapClassification;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.soap.rsp.RspSoapAuthor;
import com.dalvelia.ihe.util.AccessionNumber;
import com.dalvelia.ihe.util.ReferenceIdListUtil;
import com.dalvelia.ihe.xds.XdsUtils;
import com.dalvelia.ihe.xds.base.XdsDocument;
import com.dalvelia.ihe.xds.base.XdsHasAuthors;
import com.dalvelia.ihe.xds.query.XdsQueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.conf.api.ConfigurationException;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XDSListComposer {

    /**
     * Detailed messages are built with StringBuilder only inside isTraceEnabled or isDebugEnabled
     * checks, so the string work is skipped when those levels are off.
     */
    protected static final Logger Log = LoggerFactory.getLogger(XDSListComposer.class);

    /**
     * Coding scheme designator under which acquisition modalities are matched against context
     * group CID 29, checked for duplicates and added as event codes; the meaning lookup key is
     * built with the same "DCM^" prefix, so the two must stay in step if one changes.
     */
    protected static final String CodingSchemeModality = "DCM";

    protected static final String DelimiterAllowedInstitutionNames = ",";

    /**
     * Adds the rule's reference id templates to the document's reference id list. Each template is
     * split into its type (text after the last '^'), filled from the KOS, study and series, passed
     * through CharValidator and then added unless the duplicate check reports a match. A template
     * whose fill yields nothing leaves the list as it was; otherwise clearValuesEndingWith is
     * called with the template's type before its values go in. Exceptions from the fill and
     * validation calls are not caught here and reach the caller.
     */
    public static void appendCustomRefIds(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos,
            List<Attributes> sers) throws Exception {

        if (Log.isTraceEnabled()) {
            Log.trace("AppendCustomRefIds");
        }

        final String[] referenceIds = rule.getKosReferencedIds();

        if (Log.isTraceEnabled()) {
            Log.trace(new StringBuilder("ReferenceIds: ").append(Arrays.toString(referenceIds)).toString());
        }

        // A rule without referenced ids leaves the document untouched; an empty array falls
        // through the loop with the same effect.
        if (referenceIds == null) {
            return;
        }

        for (int i = 0; i < referenceIds.length; i++) {

            final String referenceId = referenceIds[i];

            // The type is taken from the unfilled template, so a template ending in
            // "^urn:example:type" gives "urn:example:type" before any variables are replaced; a
            // template without '^' is used whole as its type.
            final String refType = extractURN(referenceId);

            if (Log.isTraceEnabled()) {
                Log.trace(new StringBuilder("Current-").append(i).append(": ").append(referenceId).append(" | ")
                        .append(refType).toString());
            }

            final String[] referenceIdsFilled = VarFiller.fill(referenceId, kos, sty, sers);

            if (Log.isTraceEnabled()) {
                Log.trace(new StringBuilder("ReferenceIdsFilled: ").append(Arrays.toString(referenceIdsFilled))
                        .toString());
            }

            // Checked before the list is fetched and cleared, so clearValuesEndingWith is not
            // reached for a template that produced no values.
            if (referenceIdsFilled == null || referenceIdsFilled.length <= 0) {
                continue;
            }

            final ReqSoapSlot refIds = doc.assureReferenceIdList();

            refIds.clearValuesEndingWith(refType);

            // Read once per template; it decides which of the two duplicate checks below is
            // applied to every value of this template.
            final boolean allowMultipleRefIdEntries = rule.isKosAllowMultipleRefIdEntries();

            if (Log.isTraceEnabled()) {
                Log.trace(new StringBuilder("AllowMultipleRefIdEntries '").append(allowMultipleRefIdEntries).append(
                        "'")
                        .toString());
            }

            for (int s = 0; s < referenceIdsFilled.length; s++) {

                String referenceIdFilled = referenceIdsFilled[s];

                // Validation runs before the duplicate check, so the check sees the validated
                // string, the same one that is added.
                referenceIdFilled = CharValidator.validate(referenceIdFilled);

                if (Log.isTraceEnabled()) {
                    Log.trace(new StringBuilder("Value to add: '").append(referenceIdFilled).append("'").toString());
                }

                boolean hasDuplicate = false;

                // With multiple entries allowed, the check receives the filled value and a null
                // type; otherwise it receives the type and a null value. This is how the rule's
                // flag selects between checking by value and checking by type.
                if (allowMultipleRefIdEntries) {
                    hasDuplicate = hasDuplicateRefIdListEntry(refIds, null, referenceIdFilled);
                }
                else {
                    hasDuplicate = hasDuplicateRefIdListEntry(refIds, refType, null);
                }

                if (!hasDuplicate) {

                    if (Log.isTraceEnabled()) {
                        Log.trace("Add Value");
                    }

                    refIds.addValue(referenceIdFilled);
                }
                else {
                    if (Log.isTraceEnabled()) {
                        Log.trace("Duplicate -> do not add");
                    }
                }
            }
        }
    }

    /**
     * Adds the rule's XDS flags as additional slots, one slot per flag name. A flag whose slot is
     * absent takes its values from handleFUCOFlag when its name is urn:ts-noebis:FUCO (compared
     * ignoring case), otherwise from its configured values filled by VarFiller; a slot is created
     * only when that yields at least one value. A flag whose slot already exists has its values
     * replaced by the configured values when the two arrays differ.
     */
    public static void appendCustomFlags(XdsDocument doc, IKosInfoSource rule, Attributes sty, Attributes kos,
            List<Attributes> sers) throws Exception {

        final IKosInfoSource.XDSFlag[] xdsFlags = rule.getKosXDSFlags();

        if (xdsFlags == null) {
            return;
        }

        final List<ReqSoapSlot> additionalSlots = doc.assureAdditionalSlots();

        for (int i = 0; i < xdsFlags.length; i++) {

            final IKosInfoSource.XDSFlag xdsFlag = xdsFlags[i];

            // The lookup runs on the same list that new slots are added to, so a flag name
            // repeated later in the array finds the slot created for the earlier one and takes the
            // else branch.
            ReqSoapSlot slot = findSlot(additionalSlots, xdsFlag.slotName);

            if (slot == null) {

                String[] xdsFlagValuesToSet = null;

                if ("urn:ts-noebis:FUCO".equalsIgnoreCase(xdsFlag.slotName)) {
                    xdsFlagValuesToSet = handleFUCOFlag(doc, rule, sty, kos, sers);
                }

                // Configured values are the fallback both for non-FUCO flags and for a FUCO flag
                // whose mapping yields nothing.
                if (xdsFlagValuesToSet == null || xdsFlagValuesToSet.length == 0) {
                    final String[] xdsFlagValues = xdsFlag.getValues();
                    if (xdsFlagValues != null && xdsFlagValues.length > 0) {

                        final List<String> xdsFlagValuesCombined = new ArrayList<String>(xdsFlagValues.length);

                        for (int x = 0; x < xdsFlagValues.length; x++) {
                            final String currentValue = xdsFlagValues[x];
                            // One configured value can fill to several strings and all are
                            // appended in order: configured ["A", "B"] filling to ["A1","A2"] and
                            // ["B1"] gives ["A1","A2","B1"]. A value that fills to null or an
                            // empty array adds nothing.
                            final String[] filledValues = VarFiller.fill(currentValue, kos, sty, sers);
                            if (filledValues != null && filledValues.length > 0) {
                                for (final String currentFilledValue : filledValues) {
                                    xdsFlagValuesCombined.add(currentFilledValue);
                                }
                            }
                        }

                        xdsFlagValuesToSet = xdsFlagValuesCombined.toArray(new String[xdsFlagValuesCombined.size()]);
                    }
                }

                // Without any value no slot is created, so a later call can still take the
                // creation path for this flag.
                if (xdsFlagValuesToSet != null && xdsFlagValuesToSet.length > 0) {
                    slot = new ReqSoapSlot(xdsFlag.slotName);
                    slot.addValues(xdsFlagValuesToSet);
                    additionalSlots.add(slot);
                }
            }
            else {
                final String[] values = slot.getValues();
                // Arrays.equals compares element by element in order and treats two nulls as
                // equal; in this branch the configured values are set as they stand, without
                // VarFiller or the FUCO mapping.
                if (!Arrays.equals(xdsFlag.getValues(), values)) {
                    slot.clearValues();
                    slot.addValues(xdsFlag.getValues());
                }
            }
        }
    }

    /**
     * Returns XdsUtils.getSlot's result unchanged; appendCustomFlags treats a null result as no
     * slot with that name.
     */
    public static ReqSoapSlot findSlot(final List<ReqSoapSlot> slots, final String name) {
        return XdsUtils.getSlot(slots, name);
    }

    /**
     * Returns the text after the last '^', or the whole value when it has none: "a^b^urn:x" gives
     * "urn:x" and "urn:x" gives "urn:x"; a trailing '^' gives the empty string. The value must not
     * be null, since lastIndexOf is called on it.
     */
    protected static String extractURN(String value) {

        final int idxLast = value.lastIndexOf('^');

        if (idxLast < 0) {
            return value;
        }

        return value.substring(idxLast + 1);
    }

    /**
     * Do nothing if one of the returned values of an intermediate method is
     * null or empty.
     *
     * @param doc
     *            XdsDocument
     * @param rule
     *            IKosInfoSource
     * @param sty
     *            Attributes
     * @param kos
     *            Attributes
     * @param sers
     *            List
     *
     * @return the filled FUCO value
     */
    protected static String[] handleFUCOFlag(final XdsDocument doc, final IKosInfoSource rule, final Attributes sty,
            final Attributes kos, final List<Attributes> sers) {

        String[] valuesToReturn = null;

        // Each nested condition must hold for a result: a non-empty mapping, at least one modality
        // from study or series, a highest-priority modality chosen by KosInfoSourceUtil from those
        // and the rule, and a mapping entry under exactly that key. Example: modalities
        // ["CT","MR"] with CT chosen and a mapping CT -> "V" give ["V"]; if the mapping only holds
        // MR, null comes back and the caller falls back to configured values.
        final Map<String, String> fucoMapping = rule.getKosFucoMapping();
        if (fucoMapping != null && fucoMapping.size() > 0) {

            final String[] modalities = getModalitiesFromStudyOrSeries(sty, sers);

            if (modalities != null && modalities.length > 0) {

                final String highestPrioModality = KosInfoSourceUtil.getHighestPriorityModality(modalities, rule);

                if (highestPrioModality != null) {

                    final String foundMapping = fucoMapping.get(highestPrioModality);

                    if (foundMapping != null) {
                        valuesToReturn = new String[] { foundMapping };
                    }
                }
            }
        }

        return valuesToReturn;
    }

    /**
     * Replaces the accession-number entries of the reference id list with those built by
     * createAccessionNumbers. When no accession number can be built, the method returns before
     * touching the list, so whatever it holds stays.
     */
    public static void appendAccessionNumbers(final XdsDocument doc, IKosInfoSource rule, final Attributes sty) {
        final List<AccessionNumber> accNrs = createAccessionNumbers(rule, sty);
        if (accNrs == null) {
            return;
        }

        // Store Accession Numbers in the reference id list
        final ReqSoapSlot refIds = doc.assureReferenceIdList();
        // clearValuesEndingWith receives the accession type suffix before the new entries are
        // added, so a repeated call starts from the list as cleared for that suffix.
        refIds.clearValuesEndingWith("urn:ihe:iti:xds:2013:accession");

        for (int i = 0; i < accNrs.size(); i++) {
            // encodeAsReferenceId turns each AccessionNumber into the reference id string that is
            // stored.
            refIds.addValue(accNrs.get(i).encodeAsReferenceId());
        }
    }

    /**
     * Builds at most one accession number from the study: its AccessionNumber value paired with an
     * assigning authority. The authority comes from the first IssuerOfAccessionNumberSequence item
     * unless the rule's override flag is set, and from the rule's configured authority when that
     * yields none. Returns null when the study has no accession number value or no authority is
     * found, and throws a RuntimeException when the authority text has no '&' after its id start.
     */
    public static List<AccessionNumber> createAccessionNumbers(IKosInfoSource rule, final Attributes sty) {

        if (sty.containsValue(Tag.AccessionNumber)) {
            final String accNr = sty.getString(Tag.AccessionNumber);

            String accAuth = null;
            // With the override flag set, the study's issuer is skipped and only the configured
            // authority can be used.
            if (!rule.isKosAssigningAuthorityAccessionNumberOverride()) {
                final Sequence accNrSeq = sty.getSequence(Tag.IssuerOfAccessionNumberSequence);
                if (accNrSeq != null && !accNrSeq.isEmpty()) {
                    final Attributes issuer = accNrSeq.get(0);
                    final String authId = issuer.getString(Tag.UniversalEntityID);
                    // Only UniversalEntityID is required; a missing type defaults to "ISO".
                    final String authType = issuer.getString(Tag.UniversalEntityIDType, "ISO");
                    if (authId != null) {
                        // Built in the "&id&type" form so it goes through the same parsing below
                        // as a configured authority; id "1.2.3" gives "&1.2.3&ISO".
                        accAuth = new StringBuilder("&").append(authId).append("&").append(authType).toString();
                    }
                }
            }
            if (accAuth == null) {
                accAuth = rule.getKosAssigningAuthorityAccessionNumber();
            }
            if (accAuth != null) {

                // Picks where the id starts: after a leading '&', else at 0. Traced: "&1.2.3&ISO"
                // gives start 1, the next '&' at 6, id "1.2.3" and type "ISO"; "1.2.3&ISO" gives
                // start 0, '&' at 5, the same id and type; "1.2.3" and "&1.2.3" find no '&' from
                // their start and throw below.
                int idxAmp1 = accAuth.indexOf('&');
                if (idxAmp1 < 0) {
                    idxAmp1 = 0;
                }
                else if (idxAmp1 == 0) {
                    idxAmp1 = 1;
                }
                else {
                    idxAmp1 = 0;
                }

                final int idxAmp2 = accAuth.indexOf('&', idxAmp1);
                if (idxAmp2 < 0) {
                    throw new RuntimeException(
                            new StringBuilder("Invalid accession number authority specification: ").append(accAuth)
                                    .append(
                                            ", should be &amp;1.2.3.4&amp;ISO")
                                    .toString());
                }

                final String authId = accAuth.substring(idxAmp1, idxAmp2);
                final String authType = accAuth.substring(idxAmp2 + 1);

                // Collections.singletonList returns an immutable one-element list, so callers must
                // copy it before adding to it.
                return Collections.singletonList(new AccessionNumber(accNr, authId, authType));
            }
        }
        // Null rather than an empty list signals that no accession number was built;
        // appendAccessionNumbers returns early on it.
        return null;
    }

    /**
     * Replaces the document's acquisition-modality event codes with the study's ModalitiesInStudy
     * values that belong to context group CID 29. It reads only the study, not the series, and
     * does not consult a rule. Without ModalitiesInStudy it returns before touching the event code
     * list.
     */
    public static void appendModalities_OLD(final XdsDocument doc, final Attributes sty) {

        final String[] modalities = sty.getStrings(Tag.ModalitiesInStudy);

        if (modalities == null) {
            return;
        }

        // Store Modalities in XDS Event Codes List

        final List<ReqSoapClassification> eventCodes = doc.assureEventCodeList();

        // Entries whose scheme and code the context group contains are treated as modality codes;
        // they are removed first so the study's current modalities replace them rather than add to
        // them.
        final ContextGroup ctxGrp = ContextGroupFactory.getInstance().getGroup("CID 29");

        /*
         * remove existing entries contained in the modality context group
         */
        for (int i = 0; i < eventCodes.size(); i++) {
            final ReqSoapClassification eventCode = eventCodes.get(i);
            final String schema = eventCode.getCodingScheme();
            final String code = eventCode.getCodeValue();
            if (ctxGrp.contains(schema, code)) {
                // After removing at i, the next entry moves down to i, so i is decremented to
                // check that index again; for [A, B] with A removed, B is checked at index 0 next.
                eventCodes.remove(i);
                i--;
            }
        }

        for (int i = 0; i < modalities.length; i++) {
            final String modality = modalities[i];
            // Modalities outside the group are skipped; the display comes from MeaningFactory
            // under the key "DCM^" plus the modality, such as "DCM^CT".
            if (ctxGrp.contains("DCM", modality)) {
                eventCodes.add(new ReqSoapClassification("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", doc.getId(),
                        "DCM", modality, MeaningFactory.getInstance()
                                .getMeaning(new StringBuilder("DCM^").append(modality).toString())));
            }
        }
    }

    /**
     * Same replacement of CID 29 modality event codes as appendModalities_OLD, but gated by the
     * rule's flag, taking modalities from ModalitiesInStudy or else from the series' Modality
     * values after filtering, and checking for duplicates before each add. With the flag off
     * nothing changes; with it on, existing modality codes are removed even when no modalities are
     * found.
     */
    public static void appendAcquisitionModalities(final XdsDocument doc, IKosInfoSource rule, final Attributes sty,
            final Attributes kos, List<Attributes> sers) {
        final boolean appendAcquisitionModalities = rule.isKosAppendAcquisitionModalities();
        if (!appendAcquisitionModalities) {
            return;
        }
        // May return null; the loop condition below handles that after the removal has run.
        final String[] modalities = getModalitiesFromStudyOrSeries(sty, sers);

        final List<ReqSoapClassification> eventCodes = doc.assureEventCodeList();

        final ContextGroup ctxGrp = ContextGroupFactory.getInstance().getGroup("CID 29");

        /*
         * remove existing entries contained in the modality context group
         */
        for (int i = 0; i < eventCodes.size(); i++) {
            final ReqSoapClassification eventCode = eventCodes.get(i);
            final String schema = eventCode.getCodingScheme();
            final String code = eventCode.getCodeValue();
            if (ctxGrp.contains(schema, code)) {
                // The decrement keeps the index on the entry that slid into the removed position.
                eventCodes.remove(i);
                i--;
            }
        }

        // A study without modalities, in ModalitiesInStudy or in any series, gets none added.
        for (int i = 0; modalities != null && i < modalities.length; i++) {
            final String modality = modalities[i];
            if (ctxGrp.contains(CodingSchemeModality, modality)) {

                // Series-derived modalities can repeat, for example ["CT","CT","MR"]; the
                // case-insensitive duplicate check adds CT once.
                if (!hasDuplicateEventCode(eventCodes, CodingSchemeModality, modality)) {
                    eventCodes.add(new ReqSoapClassification("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", doc
                            .getId(),
                            CodingSchemeModality, modality, MeaningFactory.getInstance()
                            .getMeaning(new StringBuilder("DCM^").append(modality).toString())));
                }
            }
        }
    }

    /**
     * Hands the array and the code maps to AppcUtils.complement first, then appends through the
     * two-argument overload; the same array object is passed on, so whatever complement changes in
     * it is what gets appended.
     */
    public static void appendAPPCCodes(final XdsDocument doc, final String[][][] appcCodesToAppend,
            Map<String, Map<String, IHECode>> appcCodeMaps) {
        AppcUtils.complement(appcCodesToAppend, appcCodeMaps);
        appendAPPCCodes(doc, appcCodesToAppend);
    }

    /**
     * Each top-level entry is a String[][] whose first four rows go to
     * AppcUtils.createAppcCodeToAppend; an entry with fewer than four rows throws
     * ArrayIndexOutOfBoundsException. A null or empty array only logs.
     */
    public static void appendAPPCCodes(final XdsDocument doc, final String[][][] appcCodesToAppend) {

        if (Log.isDebugEnabled()) {
            Log.debug(new StringBuilder("APPCCodes to append: ").append(Arrays.deepToString(appcCodesToAppend))
                    .toString());
        }

        if (appcCodesToAppend != null && appcCodesToAppend.length > 0) {

            if (Log.isDebugEnabled()) {
                Log.debug("APPCCodes available to append");
            }

            for (final String[][] currentAppcCode : appcCodesToAppend) {

                if (Log.isDebugEnabled()) {
                    Log.debug(new StringBuilder("Current APPCCode to append: ")
                            .append(Arrays.deepToString(currentAppcCode)).toString());
                }

                final String[] toAppend = AppcUtils.createAppcCodeToAppend(currentAppcCode[0], currentAppcCode[1],
                        currentAppcCode[2], currentAppcCode[3]);

                if (Log.isDebugEnabled()) {
                    Log.debug(new StringBuilder("Add created APPCCode as EventCode: ").append(Arrays.toString(toAppend))
                            .toString());
                }

                // The created array is read as [code, scheme, display]; addEventCode drops it
                // silently when it is null or shorter than three, and skips it when the same
                // scheme and code are already present.
                addEventCode(doc, toAppend);
            }
        }
        else {
            if (Log.isDebugEnabled()) {
                Log.debug("No APPCCodes available to append");
            }
        }
    }

    /**
     * Finds external APPC code maps and then calls appendAPPCCodesFromConfig in every case, with
     * null maps when no source supplied any. Maps already held by the container win; only when
     * they are null or empty is the code server queried, with the procedure codes from study and
     * series filtered by the rule's scheme filter.
     */
    protected static void appendAPPCCodesFromCodeServer(final XdsDocument doc, final XDSDeviceExtension proxyDE,
            final IKosInfoSource rule, final AppcContainer appcContainer, final Attributes sty, final Attributes kos,
            final List<Attributes> sers) throws Exception {

        if (Log.isTraceEnabled()) {
            Log.trace("AppendAPPCCodesFromCodeServer");
        }

        Map<String, Map<String, IHECode>> appcCodeMaps = null;

        if (appcContainer != null) {

            if (Log.isTraceEnabled()) {
                Log.trace("AppcContainer available");
            }

            appcCodeMaps = appcContainer.getAppcCodeMaps();
            // A non-empty map held by the container is used as it is, and no query is made.
            if (appcCodeMaps != null && !appcCodeMaps.isEmpty()) {

                if (Log.isTraceEnabled()) {
                    Log.trace("Use provided AppcCodeMaps from AppcCodeServer");
                }
            }
            else {
                final AppcCodeServerManager appcCodeServerManager = appcContainer.getAppcCodeServerManager();
                if (appcCodeServerManager != null) {

                    if (Log.isTraceEnabled()) {
                        Log.trace("AppcCodeServerManager available");
                    }

                    if (Log.isTraceEnabled()) {
                        Log.trace("Query AppcCodeServer");
                    }

                    // The query key is the sorted, de-duplicated list of procedure and protocol
                    // code values, which can be empty.
                    final String[] procedureSequenceCodes = getProcedureSequenceCodesFromStudyAndSeries(
                            rule.getKosAppendAPPCCodeSchemeFilter(), sty, kos, sers);

                    final AppcCodeServerManager.AppcCodeServerResult appcCodeServerResult = appcCodeServerManager
                            .getAppcCodeMaps(procedureSequenceCodes);
                    // A null result leaves the maps null; the config step treats null and empty
                    // external maps alike and uses only the configured ones.
                    if (appcCodeServerResult != null) {
                        appcCodeMaps = appcCodeServerResult.getResult();
                    }
                }
                else {
                    if (Log.isTraceEnabled()) {
                        Log.trace("AppcCodeServerManager not available");
                    }
                }
            }
        }
        else {
            if (Log.isTraceEnabled()) {
                Log.trace("AppcContainer not available -> do not use AppcCodeServer");
            }
        }

        appendAPPCCodesFromConfig(doc, proxyDE, rule, appcCodeMaps, sty, kos, sers);
    }

    /**
     * Merges the rule's configured APPC maps with the external ones and generates codes with the
     * logic chosen by the rule's flag.
     */
    protected static void appendAPPCCodesFromConfig(final XdsDocument doc, final XDSDeviceExtension proxyDE,
            final IKosInfoSource rule, final Map<String, Map<String, IHECode>> appcCodeMapsExternal,
            final Attributes sty, final Attributes kos, final List<Attributes> sers) {

        if (Log.isTraceEnabled()) {
            Log.trace("AppendAPPCCodesFromConfig");
        }

        final Map<String, Map<String, IHECode>> appcCodeMapsConfig = rule.getAppcCodeMaps();

        // The configured maps go through createCombinedAppcCodeMaps, and the external maps are
        // then added into that result with addAllToMap, so they are merged in after the configured
        // ones.
        final Map<String, Map<String, IHECode>> appcCodeMaps = AppcUtils.createCombinedAppcCodeMaps(appcCodeMapsConfig);

        if (appcCodeMapsExternal != null && !appcCodeMapsExternal.isEmpty()) {
            AppcUtils.addAllToMap(appcCodeMaps, appcCodeMapsExternal);
        }

        final boolean appcLogicNew = rule.isKosAppcLogicNew();

        if (Log.isTraceEnabled()) {
            Log.trace(new StringBuilder("Use APPC-Code-Generation-Logic-New: ").append(appcLogicNew).toString());
        }

        // The new logic builds entries from AppcDcmInfo objects gathered from the rule's DICOM
        // field list; the old logic builds them from plain procedure code values.
        if (appcLogicNew) {

            if (Log.isTraceEnabled()) {
                Log.trace("Use new logic");
            }

            appendAPPCCodesNew(doc, proxyDE, rule, appcCodeMaps, sty, kos, sers);
        }
        else {

            if (Log.isTraceEnabled()) {
                Log.trace("Use old logic");
            }

            appendAPPCCodes(doc, proxyDE, rule, appcCodeMaps, sty, kos, sers);
        }
    }

    /**
     * Old logic: collects procedure and protocol code values filtered by the rule's scheme filter
     * and passes them, with the rule's incomplete and complement flags, to the String[] overload.
     */
    public static void appendAPPCCodes(final XdsDocument doc, final XDSDeviceExtension proxyDE,
            final IKosInfoSource rule, final Map<String, Map<String, IHECode>> appcCodeMaps, final Attributes sty,
            final Attributes kos, final List<Attributes> sers) {

        final String[] procedureSequenceCodes = getProcedureSequenceCodesFromStudyAndSeries(
                rule.getKosAppendAPPCCodeSchemeFilter(), sty, kos, sers);

        appendAPPCCodes(doc, proxyDE, procedureSequenceCodes,
                appcCodeMaps, rule.isKosAllowIncompleteAppcCodes(), rule.isKosComplementAppcCodes(), sty, kos, sers);
    }

    /**
     * New logic: collects AppcDcmInfo objects from the fields named by the rule and the scheme
     * filter, then passes them to the AppcDcmInfo overload.
     */
    public static void appendAPPCCodesNew(final XdsDocument doc, final XDSDeviceExtension proxyDE,
            final IKosInfoSource rule, final Map<String, Map<String, IHECode>> appcCodeMaps, final Attributes sty,
            final Attributes kos, final List<Attributes> sers) {

        final List<AppcUtils.AppcDcmInfo> appcDcmInfos = AppcUtils.getAppcDcmInfos(rule.getKosAppcDcmFields(),
                rule.getKosAppendAPPCCodeSchemeFilter(),
                sty, kos, sers);

        appendAPPCCodes(doc, proxyDE, appcDcmInfos,
                appcCodeMaps, rule.isKosAllowIncompleteAppcCodes(), rule.isKosComplementAppcCodes(), sty, kos, sers);
    }

    /**
     * Builds one APPC entry per AppcDcmInfo through createAPPCCodeEntry and keeps the non-null
     * results; when none remain, the modality-only fallback built from study, KOS, series and the
     * code maps is used instead. Whatever is left is appended through the two-argument overload.
     */
    public static void appendAPPCCodes(final XdsDocument doc, final XDSDeviceExtension proxyDE,
            final List<AppcUtils.AppcDcmInfo> appcDcmInfos,
            final Map<String, Map<String, IHECode>> appcCodeMaps,
            final boolean allowIncompleteAppcCodes, final boolean complementAppcCodes, final Attributes sty,
            final Attributes kos, final List<Attributes> sers) {

        if (Log.isTraceEnabled()) {
            Log.trace("AppendAPPCCodes");
        }

        String[][][] appcCodesToAppend = null;

        if (Log.isDebugEnabled()) {
            Log.debug("AppcDcmInfos:");
        }

        if (appcDcmInfos == null || appcDcmInfos.isEmpty()) {
            if (Log.isDebugEnabled()) {
                Log.debug("NULL/EMPTY");
            }
        }
        else {
            final List<String[][]> appcCodesFromProcedureCodes = new ArrayList<String[][]>(appcDcmInfos.size());

            if (Log.isDebugEnabled()) {
                Log.debug(new StringBuilder("AllowIncompleteAppcCodes: '").append(allowIncompleteAppcCodes).append("'")
                        .toString());
            }

            for (int i = 0; i < appcDcmInfos.size(); i++) {

                final AppcUtils.AppcDcmInfo currentInfo = appcDcmInfos.get(i);

                if (Log.isTraceEnabled()) {
                    Log.trace(new StringBuilder("AppcDcmInfo-").append(i).append(":\n").append(currentInfo).toString());
                }

                // allowIncompleteAppcCodes is passed through; whether an entry with missing parts
                // comes back or null is decided in AppcUtils, and null entries are dropped below.
                final String[][] createdEntry = AppcUtils.createAPPCCodeEntry(currentInfo, appcCodeMaps,
                        allowIncompleteAppcCodes);

                if (Log.isTraceEnabled()) {
                    Log.trace(new StringBuilder("Created APPCCodeEntry: '").append(Arrays.deepToString(createdEntry))
                            .append("'").toString());
                }

                if (createdEntry != null) {
                    appcCodesFromProcedureCodes.add(createdEntry);
                }
            }

            if (appcCodesFromProcedureCodes != null && !appcCodesFromProcedureCodes.isEmpty()) {
                appcCodesToAppend = appcCodesFromProcedureCodes.toArray(new String[appcCodesFromProcedureCodes
                        .size()][][]);
            }
        }

        // Covers both a null or empty info list and a list where every entry came back null.
        if (appcCodesToAppend == null || appcCodesToAppend.length == 0) {
            if (Log.isDebugEnabled()) {
                Log.debug("No APPCCodeEntries created/available -> full-fallback to only Modality-Axe");
            }

            // The fallback may itself be null or empty, in which case nothing is appended.
            appcCodesToAppend = AppcUtils.createAPPCCodeEntryModalityOnlyFallback(sty, kos, sers, appcCodeMaps);
        }

        if (appcCodesToAppend != null && appcCodesToAppend.length > 0) {
            appendAPPCCodes(doc, appcCodesToAppend);
        }
        else {
            if (Log.isDebugEnabled()) {
                Log.debug("No APPCCodes available to append");
            }
        }
    }

    /**
     * Same flow as the AppcDcmInfo overload but keyed by procedure code strings: one entry per
     * code, dropped when null, modality-only fallback when none remain. The complement flag then
     * decides between appending through AppcUtils.complement over the code maps and appending the
     * entries as built.
     */
    public static void appendAPPCCodes(final XdsDocument doc,
            final XDSDeviceExtension proxyDE,
            final String[] procedureSequenceCodes,
            final Map<String, Map<String, IHECode>> appcCodeMaps,
            final boolean allowIncompleteAppcCodes,
            final boolean complementAppcCodes,
            final Attributes sty,
            final Attributes kos,
            final List<Attributes> sers) {

        if (Log.isTraceEnabled()) {
            Log.trace("AppendAPPCCodes");
        }

        String[][][] appcCodesToAppend = null;

        if (Log.isDebugEnabled()) {
            Log.debug(new StringBuilder("ProcedureSequenceCodes: ").append(Arrays.toString(procedureSequenceCodes))
                    .toString());
        }

        // No procedure codes leaves appcCodesToAppend null, which sends the flow straight to the
        // modality-only fallback.
        if (procedureSequenceCodes == null || procedureSequenceCodes.length <= 0) {
        }
        else {
            final List<String[][]> appcCodesFromProcedureCodes = new ArrayList<String[][]>(
                    procedureSequenceCodes.length);

            if (Log.isDebugEnabled()) {
                Log.debug(new StringBuilder("AllowIncompleteAppcCodes: '").append(allowIncompleteAppcCodes).append("'")
                        .toString());
            }

            for (int i = 0; i < procedureSequenceCodes.length; i++) {

                final String procedureSequenceCode = procedureSequenceCodes[i];

                if (Log.isTraceEnabled()) {
                    Log.trace(new StringBuilder("ProcedureSequenceCode-").append(i).append(": '")
                            .append(procedureSequenceCode).append("'")
                            .toString());
                }

                final String[][] createdEntry = AppcUtils.createAPPCCodeEntry(procedureSequenceCode, appcCodeMaps,
                        allowIncompleteAppcCodes);

                if (Log.isTraceEnabled()) {
                    Log.trace(new StringBuilder("Created APPCCodeEntry: '").append(Arrays.deepToString(createdEntry))
                            .append("'").toString());
                }

                if (createdEntry != null) {
                    appcCodesFromProcedureCodes.add(createdEntry);
                }
            }

            if (appcCodesFromProcedureCodes != null && !appcCodesFromProcedureCodes.isEmpty()) {
                appcCodesToAppend = appcCodesFromProcedureCodes.toArray(new String[appcCodesFromProcedureCodes
                        .size()][][]);
            }
        }

        if (appcCodesToAppend == null || appcCodesToAppend.length == 0) {
            if (Log.isDebugEnabled()) {
                Log.debug("APPCCode fallback to only Modality-Axe");
            }

            appcCodesToAppend = AppcUtils.createAPPCCodeEntryModalityOnlyFallback(sty, kos, sers, appcCodeMaps);
        }

        if (appcCodesToAppend != null && appcCodesToAppend.length > 0) {
            if (Log.isDebugEnabled()) {
                Log.debug(new StringBuilder("ComplementAppcCodes: '").append(complementAppcCodes).append("'")
                        .toString());
            }
            // With complementing, the three-argument overload runs AppcUtils.complement on the
            // entries with the same code maps before appending.
            if (complementAppcCodes) {
                appendAPPCCodes(doc, appcCodesToAppend, appcCodeMaps);
            }
            else {
                appendAPPCCodes(doc, appcCodesToAppend);
            }
        }
        else {
            if (Log.isDebugEnabled()) {
                Log.debug("No APPCCodes available to append");
            }
        }
    }

    /**
     * Adds one event code to the given list under the event code classification scheme, unless an
     * entry with the same scheme and code, compared ignoring case, is already there. The display
     * is stored as given and plays no part in the duplicate check.
     */
    public static void addEventCode(final String docId, final List<ReqSoapClassification> eventCodes,
            final String code, final String schema, final String display) {

        if (Log.isTraceEnabled()) {
            Log.trace(
                    new StringBuilder("Adding EventCode: ").append(code)
                            .append("|")
                            .append(schema)
                            .append("|")
                            .append(display).toString());
        }

        final boolean duplicate = hasDuplicateEventCode(eventCodes, schema, code);

        if (Log.isTraceEnabled()) {
            Log.trace(
                    new StringBuilder("Is duplicate EventCode: ").append(duplicate).toString());
        }

        if (!duplicate) {

            eventCodes.add(new ReqSoapClassification(
                    "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4",
                    docId, schema, code, display));

            if (Log.isTraceEnabled()) {
                Log.trace("Added");
            }
        }
        else {
            if (Log.isTraceEnabled()) {
                Log.trace("Do not add");
            }
        }
    }

    /**
     * Array form of the same add: element 0 is the code, 1 the scheme and 2 the display, while the
     * ReqSoapClassification constructor takes scheme before code.
     */
    public static void addEventCode(final String docId, final List<ReqSoapClassification> eventCodes,
            final String[] codeSchemaDisplay) {
        // Null or short arrays are ignored without logging; elements past index 2 are not read.
        if (codeSchemaDisplay == null || codeSchemaDisplay.length < 3) {
            return;
        }
        addEventCode(docId, eventCodes, codeSchemaDisplay[0], codeSchemaDisplay[1], codeSchemaDisplay[2]);
    }

    /**
     * Uses the document's id and the event code list returned by assureEventCodeList.
     */
    public static void addEventCode(final XdsDocument doc, final String[] codeSchemaDisplay) {
        addEventCode(doc.getId(), doc.assureEventCodeList(), codeSchemaDisplay);
    }

    public static void addEventCode(final XdsDocument doc, final String code, final String schema, final String display) {
        addEventCode(doc.getId(), doc.assureEventCodeList(), code, schema, display);
    }

    /**
     * Adds the study's AnatomicRegionsInStudyCodeSequence items as event codes when the rule
     * enables it. Each item contributes its code value, scheme and meaning; an item whose scheme
     * and code are already present, compared exactly, is skipped.
     */
    public static void appendAnatomicRegions(final XdsDocument doc, final Attributes sty, IKosInfoSource rule) {
        final boolean appendAnatomicRegions = rule.isKosAppendAnatomicRegions();
        if (!appendAnatomicRegions) {
            return;
        }
        final Sequence seq = sty.getSequence(Tag.AnatomicRegionsInStudyCodeSequence);
        if (seq == null) {
            return;
        }
        final List<ReqSoapClassification> eventCodes = doc.assureEventCodeList();

        for (int i = 0; i < seq.size(); i++) {
            final Attributes anatomicRegion = seq.get(i);
            final String codeValue = anatomicRegion.getString(Tag.CodeValue);
            final String codeMeaning = anatomicRegion.getString(Tag.CodeMeaning);
            final String scheme = anatomicRegion.getString(Tag.CodingSchemeDesignator);
            // contains calls equals on the code value and scheme, so each sequence item must carry
            // CodeValue and CodingSchemeDesignator or a NullPointerException follows; the match is
            // case-sensitive, unlike hasDuplicateEventCode.
            if (!contains(eventCodes, scheme, codeValue)) {
                eventCodes.add(new ReqSoapClassification("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", doc.getId(),
                        scheme, codeValue, codeMeaning));
            }
        }
    }

    /**
     * Exact, case-sensitive search for an entry with this scheme and code value; codeValue and
     * scheme must not be null, while null values inside list entries simply do not match.
     */
    protected static boolean contains(List<ReqSoapClassification> eventCodes, String scheme, String codeValue) {
        for (int i = 0; i < eventCodes.size(); i++) {
            final ReqSoapClassification eventCode = eventCodes.get(i);
            if (codeValue.equals(eventCode.getCodeValue()) && scheme.equals(eventCode.getCodingScheme())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each author of a query result onto the target with person, role, institutions and
     * specialty as returned; a null or empty author list adds nothing.
     */
    public static void appendAuthor(final XdsQueryResult from, final XdsHasAuthors to) {
        final ArrayList<RspSoapAuthor> authors = from.getAuthors();
        if (authors == null || authors.isEmpty()) {
            return;
        }
        for (final RspSoapAuthor currentAuthor : authors) {
            to.addAuthor(
                    currentAuthor.getPerson(),
                    currentAuthor.getRole(),
                    currentAuthor.getInstitutions(),
                    currentAuthor.getSpecialty());
        }
    }

    /**
     * Adds the rule's configured author as it stands, without variable filling, with its
     * configured institution and role when set; no author is added when the rule has none.
     */
    public static void appendAuthor(final XdsDocument doc, IKosInfoSource rule) {
        final String docAuth = rule.getKosAuthor();
        if (docAuth == null) {
            return;
        }
        final ReqSoapAuthor author = doc.addAuthor(docAuth);
        final String docAuthInst = rule.getKosAuthorInstitution();
        if (docAuthInst != null) {
            author.addInstitution(docAuthInst);
        }
        final String docAuthRole = rule.getKosAuthorRole();
        if (docAuthRole != null) {
            author.setRole(docAuthRole);
        }
    }

    /**
     * Adds one author built from the rule's author template filled from the KOS, study and series.
     * Filled values are de-duplicated in first-seen order and the first one becomes the author, so
     * fill results ["A","B","A"] give author "A". When filling yields nothing, the unfilled
     * template is used instead. In both cases the configured institution and role are attached
     * when set.
     */
    public static void appendAuthor(final XdsDocument doc, IKosInfoSource rule, final Attributes sty,
            final Attributes kos,
            final List<Attributes> sers) throws Exception {

        if (Log.isTraceEnabled()) {
            Log.trace("AppendAuthor");
        }

        final String docAuth = rule.getKosAuthor();

        if (Log.isTraceEnabled()) {
            Log.trace(new StringBuilder("DocAuthorCfg: '").append(docAuth).append("'").toString());
        }

        if (docAuth == null) {
            return;
        }

        final String[] authorsResolved = VarFiller.fill(docAuth, kos, sty, sers);

        if (Log.isTraceEnabled()) {
            Log.trace(new StringBuilder("AuthorsResolved: ").append(Arrays.toString(authorsResolved)).append("'")
                    .toString());
        }

        final LinkedHashSet<String> uniqueAuthors = new LinkedHashSet<String>(0);

        if (authorsResolved != null) {

            for (final String currentAuthorsResolved : authorsResolved) {

                if (Log.isTraceEnabled()) {
                    Log.trace(new StringBuilder("currentAuthorsResolved: ").append(currentAuthorsResolved).toString());
                }

                uniqueAuthors.add(currentAuthorsResolved);
            }
        }

        if (Log.isTraceEnabled()) {
            Log.trace(new StringBuilder("uniqueAuthors-size: ").append(uniqueAuthors.size()).toString());
        }

        if (uniqueAuthors == null || uniqueAuthors.size() <= 0) {
            // The template text itself becomes the author name in this branch.
            final ReqSoapAuthor author = doc.addAuthor(docAuth);
            final String docAuthInst = rule.getKosAuthorInstitution();
            if (Log.isTraceEnabled()) {
                Log.trace(new StringBuilder("currentAuthorInstitution: ").append(docAuthInst).toString());
            }
            if (docAuthInst != null) {
                author.addInstitution(docAuthInst);
            }

            final String docAuthRole = rule.getKosAuthorRole();
            if (Log.isTraceEnabled()) {
                Log.trace(new StringBuilder("currentAuthorRole: ").append(docAuthRole).toString());
            }
            if (docAuthRole != null) {
                author.setRole(docAuthRole);
            }
        }
        else {
            // Only the first unique value is used; further resolved authors are not added.
            final String currentAuthor = uniqueAuthors.iterator().next();

            if (Log.isTraceEnabled()) {
                Log.trace(new StringBuilder("currentAuthor: ").append(currentAuthor).toString());
            }

            final ReqSoapAuthor author = doc.addAuthor(currentAuthor);
            final String docAuthInst = rule.getKosAuthorInstitution();
            if (Log.isTraceEnabled()) {
                Log.trace(new StringBuilder("currentAuthorInstitution: ").append(docAuthInst).toString());
            }
            if (docAuthInst != null) {
                author.addInstitution(docAuthInst);
            }

            final String docAuthRole = rule.getKosAuthorRole();
            if (Log.isTraceEnabled()) {
                Log.trace(new StringBuilder("currentAuthorRole: ").append(docAuthRole).toString());
            }
            if (docAuthRole != null) {
                author.setRole(docAuthRole);
            }
        }
    }

    /**
     * Case-insensitive check for an entry with the given scheme and code; a null or empty list
     * gives false. Each entry reached must have a non-null scheme, and a non-null code when its
     * scheme matches. Example: an existing "DCM"/"ct" makes a new "dcm"/"CT" a duplicate.
     */
    public static boolean hasDuplicateEventCode(final List<ReqSoapClassification> eventCodes, final String scheme,
            final String code) {
        boolean duplicate = false;

        if (eventCodes != null && !eventCodes.isEmpty()) {
            for (final ReqSoapClassification currentEventCode : eventCodes) {
                if (currentEventCode.getCodingScheme().equalsIgnoreCase(scheme) &&
                        currentEventCode.getCodeValue().equalsIgnoreCase(code)) {
                    duplicate = true;
                    break;
                }
            }
        }

        return duplicate;
    }

    /**
     * Returns false for a null slot; otherwise the answer comes from hasValueWithUrn with the
     * value and type in that argument order, one of which appendCustomRefIds passes as null.
     */
    public static boolean hasDuplicateRefIdListEntry(final ReqSoapSlot refIds, final String refIdEntryToCheck,
            final String refIdEntryValueToCheck) {

        if (Log.isTraceEnabled()) {
            Log.trace("HasDuplicateRefIdListEntry");
            Log.trace(new StringBuilder("RefIdEntryToCheck: '").append(refIdEntryToCheck).append("'").toString());
            Log.trace(new StringBuilder("RefIdEntryValueToCheck: '").append(refIdEntryValueToCheck).append("'")
                    .toString());
        }

        boolean duplicate = false;

        if (refIds != null) {
            duplicate = refIds.hasValueWithUrn(refIdEntryValueToCheck, refIdEntryToCheck);
        }

        if (Log.isTraceEnabled()) {
            Log.trace(new StringBuilder("Duplicate: ").append(duplicate).toString());
        }

        return duplicate;
    }

    /**
     * Uses ModalitiesInStudy when it has at least one value, otherwise the series' Modality
     * values, and filters the result in both cases. Example: an empty ModalitiesInStudy with
     * series modalities ["MR","CT"] gives the sorted ["CT","MR"] when neither is ignored; null
     * comes back when neither source has a value.
     */
    public static String[] getModalitiesFromStudyOrSeries(final Attributes sty, final List<Attributes> sers) {
        String[] modalities = getModalitiesFromStudy(sty);
        if (modalities == null || modalities.length == 0) {
            modalities = getModalitiesFromSeries(sers);
        }

        modalities = filterIgnoredModalities(modalities);

        return modalities;
    }

    /**
     * Returns ModalitiesInStudy as held by the study attributes, possibly null.
     */
    public static String[] getModalitiesFromStudy(final Attributes sty) {

        return sty.getStrings(Tag.ModalitiesInStudy);
    }

    /**
     * Collects the non-empty Modality value of each series in list order, keeping repeats: series
     * CT, CT, MR give ["CT","CT","MR"]. Returns null rather than an empty array when none has a
     * value; sers must not be null, since the for-each loop dereferences it.
     */
    public static String[] getModalitiesFromSeries(final List<Attributes> sers) {

        String[] modalities = null;

        final List<String> modalitiesFromSeries = new ArrayList<String>(0);

        String currentModality = null;
        for (final Attributes currentSer : sers) {
            currentModality = currentSer.getString(Tag.Modality);
            if (currentModality != null && !currentModality.isEmpty()) {
                modalitiesFromSeries.add(currentModality);
            }
        }

        if (modalitiesFromSeries != null && !modalitiesFromSeries.isEmpty()) {
            modalities = modalitiesFromSeries.toArray(new String[modalitiesFromSeries.size()]);
        }

        return modalities;
    }

    /**
     * This methods removes modalities, which are ignored by the VarFiller.
     * If only one modality is provided, this one will not be ignored
     *
     * @param modalities The modalities
     *
     * @return The modalities with ignored modalities filtered
     */
    public static String[] filterIgnoredModalities(String[] modalities) {

        String[] filteredModalities = modalities;

        // Null, empty and single-element arrays come back as the same array object, untouched.
        if (modalities == null || modalities.length <= 1) {
            return filteredModalities;
        }

        final List<String> filtered = new ArrayList<String>(modalities.length);

        for (int i = 0; i < modalities.length; i++) {
            final String mod = modalities[i];
            if (!VarFiller.ignore.contains(mod)) {
                filtered.add(mod);
            }
        }

        // When every modality is in VarFiller.ignore, the original array comes back unsorted and
        // unfiltered; otherwise the remaining ones come back sorted. Example: ["MR","X","CT"] with
        // only "X" ignored gives ["CT","MR"]; ["X","Y"] with both ignored gives ["X","Y"].
        if (filtered.size() > 0) {
            Collections.sort(filtered);
            filteredModalities = filtered.toArray(new String[filtered.size()]);
        }

        return filteredModalities;
    }

    /**
     * Collects the code values of the study's ProcedureCodeSequence items and of each series'
     * PerformedProtocolCodeSequence items whose scheme passes the filter, drops repeats and
     * returns them sorted. The result is not null; it is empty when nothing passes. Example: study
     * codes ["P2"] and series codes ["P1","P2"] give ["P1","P2"]. sty must not be null; a null or
     * empty sers skips the series step.
     */
    public static String[] getProcedureSequenceCodesFromStudyAndSeries(final String[] codingSchemeFilter,
            final Attributes sty,
            final Attributes kos, final List<Attributes> sers) {

        // A HashSet drops repeated code values across study and series; its order does not matter
        // because the values are sorted before returning.
        final Set<String> foundCodes = new HashSet<String>(0);

        Sequence procedureCodeSequences = null;
        String[][] procedureCodeSequencesFromStudy = null;

        procedureCodeSequences = sty.getSequence(Tag.ProcedureCodeSequence);

        procedureCodeSequencesFromStudy = parseCodeSequencesEntries(procedureCodeSequences, codingSchemeFilter);

        if (procedureCodeSequencesFromStudy != null && procedureCodeSequencesFromStudy.length > 0) {
            for (final String current[] : procedureCodeSequencesFromStudy) {
                // Only the code value at index 0 is kept; scheme and meaning are dropped, so equal
                // values from different schemes collapse into one.
                foundCodes.add(current[0]);
            }
        }

        if (sers != null && !sers.isEmpty()) {

            Sequence performedProtocolCodeSequences = null;
            String[][] performedProtocolCodeSequencesFromSeries = null;

            for (final Attributes currentSers : sers) {

                performedProtocolCodeSequences = currentSers.getSequence(Tag.PerformedProtocolCodeSequence);

                performedProtocolCodeSequencesFromSeries = parseCodeSequencesEntries(performedProtocolCodeSequences,
                        codingSchemeFilter);

                if (performedProtocolCodeSequencesFromSeries != null
                        && performedProtocolCodeSequencesFromSeries.length > 0) {
                    for (final String current[] : performedProtocolCodeSequencesFromSeries) {
                        foundCodes.add(current[0]);
                    }
                }
            }
        }

        final List<String> sorted = new ArrayList<String>(foundCodes);
        Collections.sort(sorted);

        return sorted.toArray(new String[sorted.size()]);
    }

    /**
     * Parses each item of a code sequence into [code, scheme, meaning], skipping items that
     * parseCodeSequencesEntry rejects. Returns null for a null or empty sequence but an empty
     * array when items exist and none pass, and callers test for both.
     */
    protected static String[][] parseCodeSequencesEntries(final Sequence procedureCodeSequences,
            final String[] codingSchemeFilter) {

        String[][] parsedProcedureCodeSequence = null;

        if (procedureCodeSequences == null || procedureCodeSequences.size() <= 0) {
            return parsedProcedureCodeSequence;
        }

        final List<String[]> parsed = new ArrayList<String[]>(0);

        Attributes currentProcedureCodeSequencesEntry = null;
        String[] parsedCurrentEntry = null;

        for (int i = 0; i < procedureCodeSequences.size(); i++) {

            currentProcedureCodeSequencesEntry = procedureCodeSequences.get(i);

            parsedCurrentEntry = parseCodeSequencesEntry(currentProcedureCodeSequencesEntry, codingSchemeFilter);

            if (parsedCurrentEntry != null) {
                parsed.add(parsedCurrentEntry);
            }
        }

        parsedProcedureCodeSequence = parsed.toArray(new String[parsed.size()][]);

        return parsedProcedureCodeSequence;
    }

    /**
     * Turns one code item into [code value, scheme, meaning] when its scheme is non-blank and
     * passes the filter, otherwise returns null. A null or empty filter accepts any non-blank
     * scheme; a non-empty filter needs one entry equal to the scheme ignoring case, so filter
     * ["LN"] accepts "ln" and rejects "SCT". The code value and meaning are not checked and may be
     * null.
     */
    protected static String[] parseCodeSequencesEntry(final Attributes procedureCodeSequencesEntry,
            final String[] codingSchemeFilter) {

        String[] parsedProcedureCodeSequence = null;

        if (procedureCodeSequencesEntry == null || procedureCodeSequencesEntry.size() <= 0) {
            return parsedProcedureCodeSequence;
        }

        final String code = procedureCodeSequencesEntry.getString(Tag.CodeValue);

        if (Log.isTraceEnabled()) {
            Log.trace(new StringBuilder("ProcedureCodeSequence-Code: ").append(code).toString());
        }

        final String codingScheme = procedureCodeSequencesEntry.getString(Tag.CodingSchemeDesignator);

        if (Log.isTraceEnabled()) {
            Log.trace(new StringBuilder("ProcedureCodeSequence-CodingScheme: ").append(codingScheme).toString());
        }

        boolean doAdd = false;

        // A missing or blank scheme keeps doAdd false, so such items are rejected whatever the
        // filter holds.
        if (codingScheme == null || codingScheme.trim().isEmpty()) {
        }
        else {
            if (Log.isTraceEnabled()) {
                Log.trace(new StringBuilder("CodingSchemeFilter: ").append(Arrays.toString(codingSchemeFilter))
                        .toString());
            }
            if (codingSchemeFilter == null || codingSchemeFilter.length <= 0) {
                doAdd = true;
            }
            else {
                for (final String currentFilter : codingSchemeFilter) {
                    if (currentFilter.equalsIgnoreCase(codingScheme)) {
                        doAdd = true;
                        break;
                    }
                }
            }
        }

        if (Log.isTraceEnabled()) {
            Log.trace(new StringBuilder("Add ProcedureCodeSequence: ").append(doAdd).toString());
        }

        if (doAdd) {
            parsedProcedureCodeSequence = new String[3];
            parsedProcedureCodeSequence[0] = code;
            parsedProcedureCodeSequence[1] = codingScheme;
            parsedProcedureCodeSequence[2] = procedureCodeSequencesEntry.getString(Tag.CodeMeaning);
        }

        return parsedProcedureCodeSequence;
    }

    /**
     * Adds the rule's configured event codes after filling their code, scheme and meaning
     * templates. Each configured entry yields one event code, or with multivalue set one per
     * filled code, provided the scheme and meaning lists are at least as long. An optional named
     * multi-map can translate the filled values. Values that are blank or that
     * VarFiller.isResolved rejects are skipped, as are duplicates of an existing scheme and code.
     */
    public static void appendEventCodes(final XdsDocument doc, IKosInfoSource rule, final Attributes sty,
            final Attributes kos,
            final List<Attributes> sers) throws ConfigurationException {

        final EventCode[] eventCodes = rule.getKosXDSEventCodes();
        if (eventCodes == null || eventCodes.length == 0) {
            return;
        }

        final List<ReqSoapClassification> eventCodeList = doc.assureEventCodeList();

        for (int i = 0; i < eventCodes.length; i++) {
            final EventCode currentEventCode = eventCodes[i];
            final String code = currentEventCode.code;
            final String schema = currentEventCode.schema;
            final String meaning = currentEventCode.meaning;
            final boolean multivalue = currentEventCode.multivalue;
            final String map = currentEventCode.map;

            if (Log.isTraceEnabled()) {
                Log.trace("currentEventCode:");

                Log.trace(new StringBuilder("currentEventCode-code: ").append(code).toString());
                Log.trace(new StringBuilder("currentEventCode-schema: ").append(schema).toString());
                Log.trace(new StringBuilder("currentEventCode-meaning: ").append(meaning).toString());
                Log.trace(new StringBuilder("currentEventCode-multivalue: ").append(multivalue).toString());
                Log.trace(new StringBuilder("currentEventCode-map: ").append(map).toString());
            }

            // fill variables
            final String[] codeFilled = VarFiller.parseMultiValue(VarFiller.fill(code, kos, sty, sers, multivalue));
            final String[] schemaFilled = VarFiller.parseMultiValue(VarFiller.fill(schema, kos, sty, sers, multivalue));
            final String[] meaningFilled = VarFiller.parseMultiValue(VarFiller.fill(meaning, kos, sty, sers,
                    multivalue));

            // The three templates are filled with the same multivalue flag and split by
            // parseMultiValue; if any of them yields nothing, the whole configured entry is
            // skipped.
            if (codeFilled == null || codeFilled.length <= 0 || schemaFilled == null || schemaFilled.length <= 0
                    || meaningFilled == null || meaningFilled.length <= 0) {
                continue;
            }

            // Without multivalue only index 0 of each filled list is used, even when more values
            // came back.
            int codesToAppend = 1;

            if (multivalue) {
                codesToAppend = codeFilled.length;
            }

            if (Log.isTraceEnabled()) {
                Log.trace(new StringBuilder("currentEventCode-codesToAppend: ").append(codesToAppend).toString());

                for (int y = 0; y < codeFilled.length; y++) {
                    Log.trace(new StringBuilder("y: ").append(y).toString());
                    Log.trace(new StringBuilder("currentEventCode-code-").append(y).append(": ").append(codeFilled[y])
                            .toString());
                }
            }

            // Positions are paired across the three lists, so with multivalue each list needs at
            // least as many values as there are codes. Example: 3 codes, 3 schemes and 2 meanings
            // skip the whole entry; 2 codes, 3 schemes and 3 meanings add two codes and leave the
            // third scheme and meaning unused.
            if (codeFilled.length < codesToAppend || schemaFilled.length < codesToAppend
                    || meaningFilled.length < codesToAppend) {
                continue;
            }

            for (int x = 0; x < codesToAppend; x++) {

                String codeToAppend = codeFilled[x];
                String schemaToAppend = schemaFilled[x];
                String meaningToAppend = meaningFilled[x];

                // A blank map name or a rule without multi-maps leaves the filled values as they
                // are; an unknown map name only logs.
                if (map != null && !map.trim().isEmpty()) {

                    if (Log.isTraceEnabled()) {
                        Log.trace(new StringBuilder("currentEventCode-toMap: ").append(map).toString());
                        Log.trace(new StringBuilder("currentEventCode-code: ").append(codeToAppend).toString());
                        Log.trace(new StringBuilder("currentEventCode-schema: ").append(schemaToAppend).toString());
                        Log.trace(new StringBuilder("currentEventCode-meaning: ").append(meaningToAppend).toString());
                    }
                    final Map<String, Map<String, Map<String, String>>> multiMaps = rule.getMultiMaps();

                    if (multiMaps != null && !multiMaps.isEmpty()) {

                        final Map<String, Map<String, String>> foundMultiMap = multiMaps.get(map);

                        if (foundMultiMap != null && !foundMultiMap.isEmpty()) {
                            // The three values are resolved independently against the same map,
                            // under the keys "code", "schema" and "display".
                            codeToAppend = MultiMapsValueResolver.resolve(codeToAppend, "code", foundMultiMap);
                            schemaToAppend = MultiMapsValueResolver.resolve(schemaToAppend, "schema", foundMultiMap);
                            meaningToAppend = MultiMapsValueResolver.resolve(meaningToAppend, "display", foundMultiMap);
                        }
                        else if (Log.isTraceEnabled()) {
                            Log.trace(
                                    new StringBuilder("Map '").append(map).append("' not found").toString());
                        }
                    }
                    else {
                        if (Log.isTraceEnabled()) {
                            Log.trace("No maps available");
                        }
                    }
                }

                if (Log.isTraceEnabled()) {
                    Log.trace("currentEventCode-toAppend:");

                    Log.trace(new StringBuilder("currentEventCode-code: ").append(codeToAppend).toString());
                    Log.trace(new StringBuilder("currentEventCode-schema: ").append(schemaToAppend).toString());
                    Log.trace(new StringBuilder("currentEventCode-meaning: ").append(meaningToAppend).toString());
                }

                // All three values must be non-blank and accepted by VarFiller.isResolved after
                // any mapping; one failing value drops only this position, not the rest of the
                // entry.
                if (codeToAppend != null && !codeToAppend.trim().isEmpty() && VarFiller.isResolved(codeToAppend) &&
                        schemaToAppend != null && !schemaToAppend.trim().isEmpty()
                        && VarFiller.isResolved(schemaToAppend) &&
                        meaningToAppend != null && !meaningToAppend.trim().isEmpty()
                        && VarFiller.isResolved(meaningToAppend)) {

                    // The duplicate test ignores case, so a code added earlier in this loop is not
                    // added again in different case.
                    boolean duplicate = hasDuplicateEventCode(eventCodeList, schemaToAppend, codeToAppend);

                    if (!duplicate) {
                        eventCodeList.add(new ReqSoapClassification("urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4", doc
                                .getId(), schemaToAppend, codeToAppend, meaningToAppend));
                    }
                }
                else {
                    if (Log.isTraceEnabled()) {
                        Log.trace("At least one value was not resolved -> do not append");
                    }
                }
            }
        }
    }

    /**
     * Adds one set-id entry to the reference id list when the rule enables it. The entry starts
     * from the given fields via ReferenceIdListUtil.createReferenceIdEntry, with a default id type
     * and a generated set id filling any blanks, and is then rendered through the rule's template
     * or the plain entry format and filled by VarFiller. Only the first filled value is added, and
     * the list is neither cleared nor checked for duplicates first.
     */
    public static void appendRefIdSetId(final XdsDocument doc, IKosInfoSource rule, final Attributes sty,
            final Attributes kos,
            final List<Attributes> sers, final String[] refIdEntrySetId) throws Exception {

        if (Log.isTraceEnabled()) {
            Log.trace("AppendRefIdSetId");
        }

        final boolean kosAppendSetId = rule.isKosAppendSetId();

        if (Log.isDebugEnabled()) {
            Log.debug(new StringBuilder("AppendSetId: '").append(kosAppendSetId).append("'").toString());
        }

        if (!kosAppendSetId) {
            return;
        }

        final String kosSetIdEntry = rule.getKosSetIdEntry();

        if (Log.isDebugEnabled()) {
            Log.debug(new StringBuilder("SetIdEntryTemplate: '").append(kosSetIdEntry).append("'").toString());
            Log.debug(new StringBuilder("ProvidedRefIdEntrySetId: '").append(Arrays.toString(refIdEntrySetId))
                    .append("'")
                    .toString());
        }

        // The returned array is indexed directly at 0 (set id) and 4 (id type), so it must have at
        // least five elements; changes made to it below feed both rendering paths.
        String[] refIdEntryToUse = ReferenceIdListUtil.createReferenceIdEntry(refIdEntrySetId);

        String setIdToUse = refIdEntryToUse[0];
        String idTypeToUse = refIdEntryToUse[4];

        // A blank id type gets the default type, written back into the array so the rendered entry
        // carries it.
        if (idTypeToUse == null || idTypeToUse.trim().isEmpty()) {

            idTypeToUse = "urn:elga:iti:xds:2014:ownDocument_setId";

            if (Log.isDebugEnabled()) {
                Log.debug(new StringBuilder("No IdTypeCode provided -> using '").append(idTypeToUse).append("'")
                        .toString());
            }

            refIdEntryToUse[4] = idTypeToUse;
        }

        // A blank set id is generated from System.nanoTime and the KOS SOPInstanceUID, or
        // System.currentTimeMillis when there is no UID. Example: nanoTime 123456789 and UID
        // "1.2.3" give "123456789.1.2.3". nanoTime has an arbitrary origin and may be negative, so
        // the leading part carries no date or time of day.
        if (setIdToUse == null || setIdToUse.trim().isEmpty()) {

            if (Log.isDebugEnabled()) {
                Log.debug("No SetId provided -> generate SetId");
            }

            String sopInstanceUID = null;
            if (kos != null) {
                sopInstanceUID = kos.getString(Tag.SOPInstanceUID);
            }

            // generate UID
            if (sopInstanceUID != null && !sopInstanceUID.trim().isEmpty()) {
                setIdToUse = new StringBuilder(String.valueOf(System.nanoTime())).append(".").append(sopInstanceUID)
                        .toString();
            }
            else {
                setIdToUse = new StringBuilder(String.valueOf(System.nanoTime())).append(".")
                        .append(System.currentTimeMillis()).toString();
            }
            refIdEntryToUse[0] = setIdToUse;
        }

        if (Log.isDebugEnabled()) {
            Log.debug(new StringBuilder("SetIdToUse: '").append(setIdToUse).append("'").toString());
            Log.debug(new StringBuilder("IdTypeToUse: '").append(idTypeToUse).append("'").toString());
            Log.debug(new StringBuilder("RefIdEntrySetIdToUse: '").append(Arrays.toString(refIdEntryToUse)).append("'")
                    .toString());
        }

        String referenceId = null;

        // A non-blank rule template is filled from the array with ReferenceIdListUtil.fillString;
        // otherwise createReferenceIdEntryString renders the array directly.
        if (kosSetIdEntry != null && !kosSetIdEntry.trim().isEmpty()) {

            if (Log.isDebugEnabled()) {
                Log.debug(new StringBuilder("Replacing values in template: '").append(kosSetIdEntry).append("'")
                        .toString());
            }

            referenceId = ReferenceIdListUtil.fillString(kosSetIdEntry, refIdEntryToUse);
        }
        else {

            if (Log.isDebugEnabled()) {
                Log.debug(new StringBuilder("Creating entry based on: ").append(Arrays.toString(refIdEntryToUse))
                        .append("'")
                        .toString());
            }

            referenceId = ReferenceIdListUtil.createReferenceIdEntryString(refIdEntryToUse);
        }

        if (Log.isDebugEnabled()) {
            Log.debug(new StringBuilder("ReferenceIdEntry: '").append(referenceId).append("'").toString());
        }

        // VarFiller runs on the rendered entry, so variables left in the template or the provided
        // fields are resolved from KOS, study and series; an empty result adds nothing.
        final String[] referenceIdFilled = VarFiller.fill(referenceId, kos, sty, sers);

        if (Log.isDebugEnabled()) {
            Log.debug(new StringBuilder("ReferenceIdEntryFilled: ").append(Arrays.toString(referenceIdFilled))
                    .toString());
        }

        if (referenceIdFilled == null || referenceIdFilled.length <= 0) {
            return;
        }

        final ReqSoapSlot refIds = doc.assureReferenceIdList();

        // Any further filled values are ignored.
        final String referenceIdFilledToAdd = referenceIdFilled[0];

        if (Log.isDebugEnabled()) {
            Log.debug(new StringBuilder("ReferenceIdEntryFilledToAdd: '").append(referenceIdFilledToAdd).append("'")
                    .toString());
        }

        if (Log.isTraceEnabled()) {
            Log.trace(new StringBuilder("Value to add: '").append(referenceIdFilledToAdd).append("'").toString());
        }

        refIds.addValue(referenceIdFilledToAdd);
    }

    /**
     * Sets the ElgaSOO slot if not all series have an allowed institution name.
     *
     * @param doc
     *            XdsDocument
     * @param rule
     *            IKosInfoSource
     * @param sty
     *            Attributes
     * @param kos
     *            Attributes
     * @param sers
     *            List
     * @throws Exception
     *             on failure
     */
    public static void appendSOOForNotAllowedInstitutionName(final XdsDocument doc, IKosInfoSource rule,
            final Attributes sty, final Attributes kos, List<Attributes> sers) throws Exception {

        // Reads the allowed names from the rule and delegates; the matching and slot setting live
        // in the array overload.
        final String[] kosAllowedInstitutionNames = rule.getKosAllowedInstitutionNamesToElga();

        appendSOOForNotAllowedInstitutionName(doc, kosAllowedInstitutionNames, sty, kos, sers);
    }

    /**
     * Sets the additional slot urn:ts-noebis:elgaSOO to "99" unless every series' InstitutionName
     * matches one of the allowed names. A null or empty allowed list leaves the document
     * unchanged. Because the list is non-empty past that check, a null or empty series list counts
     * as not matching and the slot is set. Exceptions from the matching reach the caller.
     */
    public static void appendSOOForNotAllowedInstitutionName(final XdsDocument doc,
            final String[] kosAllowedInstitutionNames, final Attributes sty, final Attributes kos,
            List<Attributes> sers)
            throws Exception {

        if (Log.isTraceEnabled()) {

            Log.trace("AppendSOOForNotAllowedInstitutionName");

            Log.trace(new StringBuilder("KosAllowedInstitutionNames: '")
                    .append(Arrays.toString(kosAllowedInstitutionNames)).append("'").toString());
        }

        if (kosAllowedInstitutionNames == null || kosAllowedInstitutionNames.length <= 0) {
            if (Log.isTraceEnabled()) {
                Log.trace("Do not AppendSOOForNotAllowedInstitutionName");
            }
            return;
        }

        if (Log.isTraceEnabled()) {
            Log.trace("Do AppendSOOForNotAllowedInstitutionName");
        }

        final String elgaSooValueToSet = "99";

        if (allSeriesMatchTagValue(sers, Tag.InstitutionName, kosAllowedInstitutionNames)) {
            if (Log.isTraceEnabled()) {
                Log.trace(
                        new StringBuilder("AllSeriesMatchTagValue -> do not set ElgaSOO to '").append(elgaSooValueToSet)
                            .append("'").toString());
            }
        }
        else {
            if (Log.isTraceEnabled()) {
                Log.trace(
                        new StringBuilder("Not AllSeriesMatchTagValue -> set ElgaSOO to '").append(elgaSooValueToSet)
                                .append("'").toString());
            }
            // The slot name and value are fixed here rather than taken from the rule; true is
            // passed as the third argument to setAdditionalSlotValue.
            doc.setAdditionalSlotValue("urn:ts-noebis:elgaSOO", elgaSooValueToSet, true);
        }
    }

    /**
     * Reports whether each series has a tag value matching at least one entry of tagValuesToMatch.
     * No series gives false; no values to match gives true; otherwise the loop stops at the first
     * series without a match. Example: patterns ["HOSPITAL.*"] and series names "Hospital North"
     * then "Clinic" give a match for the first series and false overall.
     */
    public static boolean allSeriesMatchTagValue(List<Attributes> sers, int tag, String[] tagValuesToMatch)
            throws Exception {

        if (Log.isTraceEnabled()) {
            Log.trace("AllSeriesMatchTagValue");
            Log.trace(new StringBuilder("DcmTag: '").append(tag).append("'").toString());
            Log.trace(new StringBuilder("TagValuesToMatch: '").append(Arrays.toString(tagValuesToMatch)).append("'")
                    .toString());
        }

        boolean allMatch = false;

        // Checked before the value list, so an empty series list gives false even when no values
        // are configured.
        if (sers == null || sers.isEmpty()) {
            // no series means no value exists, so nothing matches
        }
        else if (tagValuesToMatch == null || tagValuesToMatch.length <= 0) {
            // no values to match were provided -> leave early with true
            if (Log.isTraceEnabled()) {
                Log.trace("No matching TagValues provided -> assuming true");
            }
            allMatch = true;
        }
        else {
            allMatch = true;

            Attributes currentSers = null;
            String currentSersTagValue = null;
            String currentTagValueToMatch = null;

            boolean seriesHasValue = false;

            for (int i = 0; i < sers.size(); i++) {

                if (Log.isTraceEnabled()) {
                    Log.trace(new StringBuilder("Series-").append(i).toString());
                }

                currentSers = sers.get(i);

                currentSersTagValue = currentSers.getString(tag);

                if (Log.isTraceEnabled()) {
                    Log.trace(new StringBuilder("CurrentSersTagValue: '").append(currentSersTagValue).append("'").toString());
                }

                // Reset per series; set only when one pattern matches this series' value.
                seriesHasValue = false;

                if (Log.isTraceEnabled()) {
                    Log.trace("Start matching");
                }

                // An entry that is not a valid regular expression makes String.matches throw
                // PatternSyntaxException, which reaches the caller.
                for (final String value : tagValuesToMatch) {

                    currentTagValueToMatch = value;

                    if (Log.isTraceEnabled()) {
                        Log.trace(new StringBuilder("'").append(currentSersTagValue).append("' == '")
                                .append(currentTagValueToMatch).append("'").toString());
                    }

                    // Each configured name is used as a regular expression that must match the
                    // whole institution name, ignoring case, so "HOSPITAL.*" matches "Hospital
                    // North" and escapes such as \s keep their meaning. A literal dot or
                    // parenthesis in a configured name has to be escaped. A series without the tag
                    // never matches.
                    if (currentSersTagValue != null &&
                            currentSersTagValue.matches("(?iu)" + currentTagValueToMatch)) {
                        if (Log.isTraceEnabled()) {
                            Log.trace("Match");
                        }
                        seriesHasValue = true;
                        break;
                    }
                    else {
                        if (Log.isTraceEnabled()) {
                            Log.trace("No match");
                        }
                    }
                }

                if (Log.isTraceEnabled()) {
                    Log.trace(new StringBuilder("SeriesHasValue: '").append(seriesHasValue).append("'").toString());
                }

                // Since allMatch starts true and the loop breaks once it turns false, it equals
                // the current series' result at each step.
                allMatch = allMatch && seriesHasValue;

                if (!allMatch) {
                    if (Log.isTraceEnabled()) {
                        Log.trace(new StringBuilder("At least one entry of Series-").append(i)
                                .append(" has not a matching TagValue -> leave early").toString());
                    }
                    break;
                }
                else {
                    if (Log.isTraceEnabled()) {
                        Log.trace(new StringBuilder("All entries of Series-").append(i)
                                .append(" have a matching TagValue").toString());
                    }
                }
            }
        }

        if (Log.isTraceEnabled()) {
            Log.trace(new StringBuilder("Final AllMatch: '").append(allMatch).append("'").toString());
        }

        return allMatch;
    }
}
