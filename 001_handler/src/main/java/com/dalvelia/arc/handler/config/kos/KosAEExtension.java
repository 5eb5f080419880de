/*
 * Holds the KOS settings of one application entity as a dcm4che AEExtension and serves them to
 * other code through the IKosInfoSource interface. assureKos attaches a single instance to an
 * ApplicationEntity, creating it with a SpoolAEExtension only when none is registered yet. The
 * spool extension is kept for one purpose: resolving the directory where KOS documents are
 * created. The remaining state is plain fields with getter/setter pairs. A few setters turn empty
 * arrays or maps into null, and two setters parse enum names. Getters hand back the stored objects
 * themselves, so arrays and maps are shared with callers.
 */
package com.dalvelia.arc.handler.config.kos;

import com.dalvelia.arc.handler.config.spool.SpoolAEExtension;
import com.dalvelia.arc.handler.config.xds.EventCode;
import com.dalvelia.arc.handler.config.xds.IHECode;
import com.dalvelia.arc.handler.xdskos.IKosInfoSource;
import com.dalvelia.utils.tree.SimpleTreeNode;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.dcm4che3.net.AEExtension;
import org.dcm4che3.net.ApplicationEntity;

public class KosAEExtension extends AEExtension implements IKosInfoSource {

	/**
	 * Set once in the constructor and used only by getKOSCreationDirectoryPath; if it is null,
	 * that method throws NullPointerException.
	 */
	private SpoolAEExtension spool;


	//Fail on Store Error?
	private boolean failOnStoreError;
	//Behaviour when Pix interrogation failed.
	private PixFailureBehaviour pixFailureBehaviour;
	//use this Retrieve AE-Title for RetrieveURI of Kos
	private String useKosRetrieveAET;
	//use this as retrieve location UID of Kos
	private String useKosRetrieveLocationUid;
	//How should the Kos be Generated
	private MergingRule kosMergingRule;
	//Title of Kos
	private String kosTitle;
	//Description of Kos
	private String kosDescription;
	//Onthology Table #{MET/class/1} (codeSystem='1.3.6.1.4.1.19376.1.2.2')
	private String kosDocClass;
	//Onthology Table #{MET/type/1} (codeSystem='1.3.6.1.4.1.19376.1.2.2')
	private String kosDocType;
	//Onthology Table #{MET/func/1} (codeSystem='1.3.6.1.4.1.19376.1.2.3')
	private String kosDocFunction;
	//Onthology Table #{MET/confidentiality/1} (codeSystem='1.3.6.1.4.1.19376.1.2.5')
	private String kosDocConfidentiality;
	//Onthology Table #{FacilityLocal/??} (codeSystem='1.3.6.1.4.1.19376.1.2.3') -> no table
	private String kosDocFacility;
	//ELGA Format  Lastname^Firstname^?^?^Title^ODT|elgaHCID|elgaHCNAME|ISO|FunkCode|FunkTeil|FunkCodeSys -> use $cl as defaults for last 3
	private String kosAuthor;
	//ELGA Format |Vorname Nachname|ELGA-HC-ID|HC-Name -> use "AUTO" for description to get formated name according to sps automatically
	private String kosAuthorInstitution;
	//Onthology Table #{MET/authorrole/1} (codeSystem='1.3.6.1.4.1.19376.1.2.4')
	private String kosAuthorRole;
	//Accesionnumber Assigning Authority
	private String kosAssigningAuthorityAccessionNumber;
	//override Assigning Authority generation through ChairID and Station AET
	private boolean kosAssigningAuthorityAccessionNumberOverride;
	//Rules defining Objects on KOS (Whitelist) null or 0 length undefined (take all)
	private String[] kosReferencedIds;
	//Set flags to be appended to XDS Query
	private XDSFlag[] kosXDSFlags;
	//Defines type of information to be generated
	private String kosInfoQueryPolicy;
	//Add APPC codes to XDS Query (only if policy is set to appc or both)
	private boolean kosAppendAPPCCodes;

	//set SourceId of defaultCodes-map
	private String kosXDSSourceId;
	//set ObserverName of Document
	private String kosObserverName;
	//set LanguageCode of Document
	private String kosLanguageCode;
	//set ELGA-Specific Titel for Kos
	private boolean kosElgaTitle;
	//Specify Modality Mapping for FuCo-TEIL-Code
	private Map<String,String> kosFucoMapping;
	//Specify Modality Priority for choosing Code
	private String[] kosModalityPriority;
	//append Modalities to Query
	private boolean kosAppendAcquisitionModality;
	//append anatomic region to query
	private boolean kosAppendAnatomicRegions;
	//append StudyInstanceUID to Query
	private boolean kosAppendStudyInstanceUID;

	/**
	 * Has no default; it stays null until setKosXDSDocumentUniqueIdOID is called.
	 */
	private String kosXDSDocumentUniqueIdOID;
	//XDSADevent code filter or mapping
	private EventCode[] kosXDSEventCodes;
	//mapping tables
	private Map<String, Map<String, Map<String, String>>> multiMaps;

	/**
	 * Unlike kosReferencedIds or kosXDSFlags, an empty array given to the setter is stored as an
	 * empty array, not turned into null.
	 */
	private String[] kosAppendAPPCCodeSchemeFilter;

	private boolean kosLegacyQuery;

	private String kosElgaTitleDelimiter;

	private boolean kosAllowMultipleRefIdEntries;
	/**
	 * Starts as an empty array, so getKosAttributesCoercers returns non-null until the setter
	 * stores something else, which may be null.
	 */
	private String[] kosAttributesCoercers = new String[0];
	private boolean kosDoCacheSync;
	private String kosDoCacheSyncMoveAET;
	private String[] kosReplaceAttributes;
	/**
	 * Defaults to 0 when the setter is never called.
	 */
	private int kosDoCacheSyncRetryStep;
	/**
	 * Nested map stored and returned by reference; changes made through the getter are seen by
	 * every later reader.
	 */
	private Map<String, Map<String, IHECode>> appcCodeMaps;
	private boolean kosUseAppcCodeServer;
	private boolean kosAllowIncompleteAppcCodes;
	private boolean kosComplementAppcCodes;
	private boolean kosEnableA2R2;
	private Map<String, Map<String, Map<String, String>>> a2r2ValuesConfigs;
	private boolean kosAppcLogicNew;
	private Map<String, String[]> kosAdditionalQueryTags;
	/**
	 * The only boolean given a non-false default: the constructor sets it to true.
	 */
	private boolean kosDeleteDocument;
	private boolean kosAppcCodeServerIgnoreErrors;

	private boolean kosAppcCodeServerQueryWithThreads;

	private boolean kosAppendSetId;

	private String kosSetIdEntry;

	private boolean kosStudyPatReassignment;

	private boolean kosStudyPatReassignmentCheckPatientIdTask;

	private String[] kosAllowedInstitutionNamesToElga;

	/**
	 * This limit and the two that follow default to 0 when never set; the values are stored
	 * without range checks.
	 */
	private int kosTitleLimit;

	private int kosDescriptionLimit;

	private int kosElgaTitleAppcLimit;

	private boolean kosQuery;

	private Map<String, String[]> kosAdditionalKosTags;

	private Map<String, String[]> kosAppcDcmFields;

	private boolean kosCleaner;

	private boolean kosCleanerUseWhitelist;

	private boolean kosCleanerUseBlacklist;

	/**
	 * Stored as given and null until set; the whitelist and blacklist trees live apart from the
	 * kosCleanerUseWhitelist and kosCleanerUseBlacklist flags.
	 */
	private SimpleTreeNode<Integer, Integer> kosCleanerWhitelist;

	private SimpleTreeNode<Integer, Integer> kosCleanerBlacklist;

	/**
	 * setPixFailureBehaviour resolves these constants with Enum.valueOf, so configured strings
	 * must match the constant names exactly, case included; renaming a constant breaks
	 * configuration that uses the old name.
	 */
	public enum PixFailureBehaviour {
		/**
		 * reject if pix check failed (no patid send back)
		 */
		Reject,
		/**
		 * accept pix check failed use deployed patient id
		 */
		Accept,
		/**
		 * ignore pix check failed like succeeded
		 */
		Ignore,
	}
	/**
	 * Parsed by name in setKosMergingRule, so the same exact-match rule applies: "Proxy" works,
	 * "proxy" throws IllegalArgumentException.
	 */
	public enum MergingRule{
		/**
		 * proxy rule merge documents for same patient and study with same code
		 */
		Proxy,
		/**
		 * router rule merge documents for same patient and study and same aet of producer
		 */
		Router,
	}

	/**
	 * Finds or creates the extension; if one is already attached, the spool argument is ignored
	 * and the existing instance keeps its own spool. Two calls with different spools return the
	 * same object, which holds the spool from the first call.
	 */
	public static KosAEExtension assureKos(ApplicationEntity ae, SpoolAEExtension spool) {
		// Lookup by class, so at most one KosAEExtension is created and added per entity through
		// this method.
		KosAEExtension ext = ae.getAEExtension(KosAEExtension.class);
		if (ext == null) {
			ext = new KosAEExtension(spool);
			ae.addAEExtension(ext);
		}
		return ext;
	}


	/**
	 * creates new KosAEExtension
	 * @param spool SpoolExtension providing additional information on
	 * KOS-Creation and storage
	 */
	public KosAEExtension(SpoolAEExtension spool) {
		// No null check, so a null spool surfaces only later, in getKOSCreationDirectoryPath.
		this.spool = spool;
		// Documents are deleted by default; every other boolean keeps Java's default of false.
		kosDeleteDocument = true;
	}

	@Override
	public File getKOSCreationDirectoryPath(boolean create) throws IOException {
		// Resolves the fixed "kos" subdirectory through the spool extension and passes the create
		// flag straight through; any IOException from that call reaches the caller unchanged.
		return this.spool.assureAbsolutePath(create, "kos");
	}

	@Override
	public boolean getFailOnStoreError() {
		return this.failOnStoreError;
	}

	public void setFailOnStoreError(boolean failOnStoreError) {
		this.failOnStoreError = failOnStoreError;
	}

	@Override
	public PixFailureBehaviour getPixFailureBehaviour() {
		return pixFailureBehaviour;
	}

	public void setPixFailureBehaviour(String behaviour) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name such as "reject" and
		// NullPointerException for null. Unlike setKosMergingRule, this setter cannot clear the
		// value, and it stays null only if never set.
		this.pixFailureBehaviour = PixFailureBehaviour.valueOf(behaviour);
	}
	@Override
	public String getUseKosRetrieveAET() {
		return this.useKosRetrieveAET;
	}

	public void setUseKosRetrieveAET(String useKosRetrieveAETitle) {
		this.useKosRetrieveAET = useKosRetrieveAETitle;
	}

	@Override
	public String getUseKosRetrieveLocUid() {
		return useKosRetrieveLocationUid;
	}

	public void setUseKosRetrieveLocUid(String useKosRetrieveLocationUid) {
		this.useKosRetrieveLocationUid = useKosRetrieveLocationUid;
	}
	@Override
	public MergingRule getKosMergingRule() {
		return kosMergingRule;
	}

	public void setKosMergingRule(String mergingRule) {
		// Null clears the rule instead of throwing, so getKosMergingRule may return null; a
		// non-null unknown name still throws IllegalArgumentException.
		this.kosMergingRule = mergingRule!=null?MergingRule.valueOf(mergingRule):null;
	}
	@Override
	public String getKosTitle() {
		return kosTitle;
	}

	public void setKosTitle(String kosTitle) {
		this.kosTitle = kosTitle;
	}
	@Override
	public String getKosDescription() {
		return kosDescription;
	}

	public void setKosDescription(String kosDescription) {
		this.kosDescription = kosDescription;
	}
	@Override
	public String getKosDocClass() {
		return kosDocClass;
	}

	public void setKosDocClass(String kosDocClass) {
		this.kosDocClass = kosDocClass;
	}
	@Override
	public String getKosDocType() {
		return kosDocType;
	}

	public void setKosDocType(String kosDocType) {
		this.kosDocType = kosDocType;
	}
	@Override
	public String getKosDocFunction() {
		return kosDocFunction;
	}

	public void setKosDocFunction(String kosDocFunction) {
		this.kosDocFunction = kosDocFunction;
	}
	@Override
	public String getKosDocConfidentiality() {
		return kosDocConfidentiality;
	}

	public void setKosDocConfidentiality(String kosDocConfidentiality) {
		this.kosDocConfidentiality = kosDocConfidentiality;
	}
	@Override
	public String getKosDocFacility() {
		return kosDocFacility;
	}

	public void setKosDocFacility(String kosDocFacility) {
		this.kosDocFacility = kosDocFacility;
	}
	@Override
	public String getKosAuthor() {
		return kosAuthor;
	}

	public void setKosAuthor(String kosAuthor) {
		this.kosAuthor = kosAuthor;
	}
	@Override
	public String getKosAuthorInstitution() {
		return kosAuthorInstitution;
	}

	public void setKosAuthorInstitution(String kosAuthorInstitution) {
		this.kosAuthorInstitution = kosAuthorInstitution;
	}
	@Override
	public String getKosAuthorRole() {
		return kosAuthorRole;
	}

	public void setKosAuthorRole(String kosAuthorRole) {
		this.kosAuthorRole = kosAuthorRole;
	}
	@Override
	public String getKosAssigningAuthorityAccessionNumber() {
		return kosAssigningAuthorityAccessionNumber;
	}

	/**
	 * The setter's name does not mirror the getter's; callers that set this value must use
	 * setKosAssigningAuthority.
	 */
	public void setKosAssigningAuthority(String kosAssigningAuthorityAccessionNumber) {
		this.kosAssigningAuthorityAccessionNumber = kosAssigningAuthorityAccessionNumber;
	}
	@Override
	public boolean isKosAssigningAuthorityAccessionNumberOverride() {
		return kosAssigningAuthorityAccessionNumberOverride;
	}

	/**
	 * Here too the setter name is shortened, to setKosAssigningAuthOverride, while the getter
	 * keeps the full field name.
	 */
	public void setKosAssigningAuthOverride(boolean kosAssigningAuthorityAccessionNumberOverride) {
		this.kosAssigningAuthorityAccessionNumberOverride = kosAssigningAuthorityAccessionNumberOverride;
	}
	@Override
	public String[] getKosReferencedIds() {
		// Returns the stored array itself, so callers writing into it change the configuration;
		// null stands for both "never set" and "set to empty".
		return kosReferencedIds;
	}

	public void setKosReferencedIds(String[] kosReferencedIds) {
		// Turns an empty array into null so readers test only for null. For example, new String[0]
		// is stored as null, matching the field's rule that null or empty means every object is
		// taken.
		if (kosReferencedIds != null && kosReferencedIds.length == 0) {
			kosReferencedIds = null;
		}
		this.kosReferencedIds = kosReferencedIds;
	}
	@Override
	public XDSFlag[] getKosXDSFlags() {
		return kosXDSFlags;
	}

	public void setKosXDSFlags(XDSFlag[] kosXDSFlags) {
		// Same normalisation as for referenced ids: zero flags is stored as null, so
		// getKosXDSFlags never returns an empty array.
		if (kosXDSFlags != null && kosXDSFlags.length == 0) {
			kosXDSFlags = null;
		}
		this.kosXDSFlags = kosXDSFlags;
	}

	@Override
	public String getKosInfoQueryPolicy() {
		return this.kosInfoQueryPolicy;
	}

	public void setKosInfoQueryPolicy(String kosInfoQueryPolicy) {
		// Stored as a free string without validation; any spelling the caller passes is kept.
		this.kosInfoQueryPolicy = kosInfoQueryPolicy;
	}

	@Override
	public boolean isKosAppendAPPCCodes() {
		return this.kosAppendAPPCCodes;
	}

	public void setKosAppendAPPCCodes(boolean kosAppendAPPCCodes) {
		this.kosAppendAPPCCodes = kosAppendAPPCCodes;
	}

	@Override
	public String getKosXDSSourceId() {
		return this.kosXDSSourceId;
	}

	public void setKosXDSSourceId(String kosXDSSourceId) {
		// Plain assignment; null is accepted and returned unchanged.
		this.kosXDSSourceId = kosXDSSourceId;

	}

	@Override
	public String getKosObserverName() {
		return this.kosObserverName;
	}

	public void setKosObserverName(String kosObserverName) {
		this.kosObserverName = kosObserverName;
	}

	@Override
	public String getKosLanguageCode() {
		return this.kosLanguageCode ;
	}

	public void setKosLanguageCode(String kosLanguageCode) {
		this.kosLanguageCode = kosLanguageCode;
	}

	@Override
	public boolean isKosElgaTitle() {
		return this.kosElgaTitle;
	}

	public void setKosElgaTitle(boolean elgaTitle) {
		this.kosElgaTitle = elgaTitle;
	}

	@Override
	public String[] getKosModalityPriority() {
		return this.kosModalityPriority;
	}



	public void setKosModalityPriority(String[] kosModalityPriority) {
		// An empty priority list becomes null, so a reader sees either null or at least one
		// modality entry.
		if (kosModalityPriority != null && kosModalityPriority.length == 0) {
			kosModalityPriority = null;
		}
		this.kosModalityPriority = kosModalityPriority;
	}
	@Override
	public Map<String, String> getKosFucoMapping() {
		return this.kosFucoMapping;
	}

	public void setKosFucoMapping(Map<String, String> kosFucoMapping) {
		// An empty map becomes null, so getKosFucoMapping returns either null or a map with at
		// least one entry at the time it was set; the map is kept by reference, so it can still be
		// emptied later through the returned object.
		if (kosFucoMapping != null && kosFucoMapping.size() == 0) {
			kosFucoMapping = null;
		}
		this.kosFucoMapping = kosFucoMapping;
	}
	@Override
	public boolean isKosAppendAcquisitionModalities() {
		return this.kosAppendAcquisitionModality;
	}

	public void setKosAppendAcquisitionModality(boolean append) {
		this.kosAppendAcquisitionModality = append;
	}

	@Override
	public boolean isKosAppendAnatomicRegions() {
		return this.kosAppendAnatomicRegions;
	}

	public void setKosAppendAnatomicRegions(boolean append) {
		this.kosAppendAnatomicRegions = append;
	}

	@Override
	public boolean isKosAppendStudyInstanceUID() {
		return this.kosAppendStudyInstanceUID;
	}

	public void setKosAppendStudyInstanceUID(boolean append) {
		this.kosAppendStudyInstanceUID = append;
	}

	@Override
	public String getKosXDSDocumentUniqueIdOID() {
		return this.kosXDSDocumentUniqueIdOID;
	}

	public void setKosXDSDocumentUniqueIdOID(String documentOid) {
		this.kosXDSDocumentUniqueIdOID = documentOid;
	}
	@Override
	public EventCode[] getKosXDSEventCodes() {
		return kosXDSEventCodes;
	}

	public void setKosXDSEventCodes(EventCode[] kosXDSEventCodes) {
		// Empty event-code arrays are stored as null, as with the other filter arrays.
		if (kosXDSEventCodes != null && kosXDSEventCodes.length == 0) {
			kosXDSEventCodes = null;
		}
		this.kosXDSEventCodes = kosXDSEventCodes;
	}

	@Override
	public Map<String, Map<String, Map<String, String>>> getMultiMaps() {
		// The three-level map is returned as stored, not copied.
		return this.multiMaps;
	}

	public void setMultiMaps(Map<String, Map<String, Map<String, String>>> multiMaps) {
		this.multiMaps = multiMaps;
	}

	@Override
	public String[] getKosAppendAPPCCodeSchemeFilter() {
		return kosAppendAPPCCodeSchemeFilter;
	}

	public void setKosAppendAPPCCodeSchemeFilter(String[] kosAppendAPPCCodeSchemeFilter) {
		// Stored as passed, including an empty array, so readers must handle null, empty and
		// filled arrays.
		this.kosAppendAPPCCodeSchemeFilter = kosAppendAPPCCodeSchemeFilter;
	}
	@Override
	public boolean isKosLegacyQuery() {
		return this.kosLegacyQuery;
	}

	public void setKosLegacyQuery(boolean kosLegacyQuery) {
		this.kosLegacyQuery = kosLegacyQuery;
	}

	@Override
	public String getKosElgaTitleDelimiter() {
		return this.kosElgaTitleDelimiter;
	}

	public void setKosElgaTitleDelimiter(String kosElgaTitleDelimiter) {
		this.kosElgaTitleDelimiter = kosElgaTitleDelimiter;
	}
	@Override
	public boolean isKosAllowMultipleRefIdEntries() {
		return this.kosAllowMultipleRefIdEntries;
	}

	public void setKosAllowMultipleRefIdEntries(boolean kosAllowMultipleRefIdEntries) {
		this.kosAllowMultipleRefIdEntries = kosAllowMultipleRefIdEntries;
	}
	@Override
	public String[] getKosAttributesCoercers() {
		return kosAttributesCoercers;
	}

	public void setKosAttributesCoercer(String[] kosAttributesCoercers) {
		// Replaces the empty-array default; passing null makes getKosAttributesCoercers return
		// null from then on.
		this.kosAttributesCoercers = kosAttributesCoercers;
	}
	@Override
	public boolean isKosDoCacheSync() {
		return this.kosDoCacheSync;
	}

	public void setKosDoCacheSync(boolean kosDoCacheSync) {
		this.kosDoCacheSync = kosDoCacheSync;
	}
	@Override
	public String getKosDoCacheSyncMoveAET() {
		return this.kosDoCacheSyncMoveAET;
	}

	public void setKosDoCacheSyncMoveAET(String kosDoCacheSyncMoveAET) {
		this.kosDoCacheSyncMoveAET = kosDoCacheSyncMoveAET;
	}
	@Override
	public String[] getKosReplaceAttributes() {
		return this.kosReplaceAttributes;
	}

	public void setKosReplaceAttributes(String[] kosReplaceAttributes) {
		// Unlike the filter arrays above, empty arrays are kept as empty.
		this.kosReplaceAttributes = kosReplaceAttributes;
	}
	@Override
	public int getKosDoCacheSyncRetryStep() {
		return this.kosDoCacheSyncRetryStep;
	}

	/**
	 * Always returns -1, whatever retry step is configured, and no setter exists for this value,
	 * so it cannot be changed on this object.
	 */
	@Override
	public long getKosDoCacheSyncGraceTimeMillis() {
		//grace time is not configurable here
		return -1l;
	}

	public void setKosDoCacheSyncRetryStep(int kosDoCacheSyncRetryStep) {
		this.kosDoCacheSyncRetryStep = kosDoCacheSyncRetryStep;
	}
	@Override
	public Map<String, Map<String, IHECode>> getAppcCodeMaps() {
		return appcCodeMaps;
	}

	public void setAppcCodeMaps(Map<String, Map<String, IHECode>> appcCodeMaps) {
		// Kept by reference; readers and the caller share the same nested maps.
		this.appcCodeMaps = appcCodeMaps;
	}
	@Override
	public boolean isKosUseAppcCodeServer() {
		return kosUseAppcCodeServer;
	}

	public void setKosUseAppcCodeServer(boolean kosUseAppcCodeServer) {
		this.kosUseAppcCodeServer = kosUseAppcCodeServer;
	}
	@Override
	public boolean isKosAllowIncompleteAppcCodes() {
		return this.kosAllowIncompleteAppcCodes;
	}

	public void setKosAllowIncompleteAppcCodes(boolean kosAllowIncompleteAppcCodes) {
		this.kosAllowIncompleteAppcCodes = kosAllowIncompleteAppcCodes;
	}
	@Override
	public boolean isKosComplementAppcCodes() {
		return this.kosComplementAppcCodes;
	}

	public void setKosComplementAppcCodes(boolean kosComplementAppcCodes) {
		this.kosComplementAppcCodes = kosComplementAppcCodes;
	}
	@Override
	public boolean isKosEnableA2R2() {
		return this.kosEnableA2R2;
	}

	public void setKosEnableA2R2(boolean kosEnableA2R2) {
		this.kosEnableA2R2 = kosEnableA2R2;
	}
	@Override
	public Map<String, Map<String, Map<String, String>>> getA2R2ValuesConfigs() {
		return a2r2ValuesConfigs;
	}

	public void setA2R2ValuesConfigs(Map<String, Map<String, Map<String, String>>> a2r2ValuesConfigs) {
		// Stored as given, without the empty-to-null normalisation some other map setters apply.
		this.a2r2ValuesConfigs = a2r2ValuesConfigs;
	}
	@Override
	public boolean isKosAppcLogicNew() {
		return kosAppcLogicNew;
	}

	public void setKosAppcLogicNew(boolean kosAppcLogicNew) {
		this.kosAppcLogicNew = kosAppcLogicNew;
	}
	@Override
	public Map<String, String[]> getKosAdditionalQueryTags() {
		return kosAdditionalQueryTags;
	}

	public void setKosAdditionalQueryTags(Map<String, String[]> kosAdditionalQueryTags) {
		// Kept by reference with no empty check, so an empty map stays empty rather than becoming
		// null.
		this.kosAdditionalQueryTags = kosAdditionalQueryTags;
	}
	@Override
	public boolean isKosDeleteDocument() {
		return this.kosDeleteDocument;
	}

	public void setKosDeleteDocument(boolean kosDeleteDocument) {
		// Setting false overrides the true default from the constructor.
		this.kosDeleteDocument = kosDeleteDocument;
	}
	@Override
	public boolean isKosAppcCodeServerIgnoreErrors() {
		return kosAppcCodeServerIgnoreErrors;
	}

	public void setKosAppcCodeServerIgnoreErrors(boolean kosAppcCodeServerIgnoreErrors) {
		this.kosAppcCodeServerIgnoreErrors = kosAppcCodeServerIgnoreErrors;
	}
	@Override
	public boolean isKosAppcCodeServerQueryWithThreads() {
		return kosAppcCodeServerQueryWithThreads;
	}

	public void setKosAppcCodeServerQueryWithThreads(boolean kosAppcCodeServerQueryWithThreads) {
		this.kosAppcCodeServerQueryWithThreads = kosAppcCodeServerQueryWithThreads;
	}
	@Override
	public boolean isKosAppendSetId() {
		return kosAppendSetId;
	}

	public void setKosAppendSetId(boolean kosAppendSetId) {
		// Independent of kosSetIdEntry; either can be set without the other.
		this.kosAppendSetId = kosAppendSetId;
	}

	@Override
	public String getKosSetIdEntry() {
		return this.kosSetIdEntry;
	}

	public void setKosSetIdEntry(String kosSetIdEntry) {
		this.kosSetIdEntry = kosSetIdEntry;
	}

	@Override
	public boolean isKosStudyPatReassignment() {
		return this.kosStudyPatReassignment;
	}

	public void setKosStudyPatReassignment(boolean kosStudyPatReassignment) {
		this.kosStudyPatReassignment = kosStudyPatReassignment;
	}
	@Override
	public boolean isKosStudyPatReassignmentCheckPatientIdTask() {
		return this.kosStudyPatReassignmentCheckPatientIdTask;
	}

	public void setKosStudyPatReassignmentCheckPatientIdTask(boolean kosStudyPatReassignmentCheckPatientIdTask) {
		this.kosStudyPatReassignmentCheckPatientIdTask = kosStudyPatReassignmentCheckPatientIdTask;
	}
	@Override
	public String[] getKosAllowedInstitutionNamesToElga() {
		return kosAllowedInstitutionNamesToElga;
	}

	public void setKosAllowedInstitutionNamesToElga(String[] kosAllowedInstitutionNamesToElga) {
		// Stored as passed; null and empty arrays stay distinct.
		this.kosAllowedInstitutionNamesToElga = kosAllowedInstitutionNamesToElga;
	}
	@Override
	public int getKosTitleLimit() {
		return kosTitleLimit;
	}

	public void setKosTitleLimit(int kosTitleLimit) {
		// No bounds are enforced; negative values are stored as given.
		this.kosTitleLimit = kosTitleLimit;
	}
	@Override
	public int getKosDescriptionLimit() {
		return kosDescriptionLimit;
	}

	public void setKosDescriptionLimit(int kosDescriptionLimit) {
		this.kosDescriptionLimit = kosDescriptionLimit;
	}
	@Override
	public int getKosElgaTitleAppcLimit() {
		return kosElgaTitleAppcLimit;
	}

	public void setKosElgaTitleAppcLimit(int kosElgaTitleAppcLimit) {
		this.kosElgaTitleAppcLimit = kosElgaTitleAppcLimit;
	}
	@Override
	public boolean isKosQuery() {
		return this.kosQuery;
	}

	public void setKosQuery(boolean kosQuery) {
		this.kosQuery = kosQuery;
	}
	@Override
	public Map<String, String[]> getKosAdditionalKosTags() {
		return this.kosAdditionalKosTags;
	}

	public void setKosAdditionalKosTags(Map<String, String[]> kosAdditionalKosTags) {
		// Kept by reference, empty or not.
		this.kosAdditionalKosTags = kosAdditionalKosTags;
	}
	@Override
	public Map<String, String[]> getKosAppcDcmFields() {
		return this.kosAppcDcmFields;
	}

	public void setKosAppcDcmFields(Map<String, String[]> kosAppcDcmFields) {
		// Same sharing rule as the other maps: the stored map is the one the getter returns.
		this.kosAppcDcmFields = kosAppcDcmFields;
	}

	@Override
	public boolean isKosCleaner() {
		return this.kosCleaner;
	}

	public void setKosCleaner(boolean kosCleaner) {
		// Setting this flag does not populate or check the whitelist or blacklist trees.
		this.kosCleaner = kosCleaner;
	}

	@Override
	public boolean isKosCleanerUseWhitelist() {
		return this.kosCleanerUseWhitelist;
	}

	public void setKosCleanerUseWhitelist(boolean kosCleanerUseWhitelist) {
		this.kosCleanerUseWhitelist = kosCleanerUseWhitelist;
	}

	@Override
	public boolean isKosCleanerUseBlacklist() {
		return this.kosCleanerUseBlacklist;
	}

	public void setKosCleanerUseBlacklist(boolean kosCleanerUseBlacklist) {
		this.kosCleanerUseBlacklist = kosCleanerUseBlacklist;
	}

	@Override
	public SimpleTreeNode<Integer, Integer> getKosCleanerWhitelist() {
		return this.kosCleanerWhitelist;
	}

	public void setKosCleanerWhitelist(SimpleTreeNode<Integer, Integer> kosCleanerWhitelist) {
		// Stored as given; the whitelist can be set even when kosCleanerUseWhitelist is false.
		this.kosCleanerWhitelist = kosCleanerWhitelist;
	}

	@Override
	public SimpleTreeNode<Integer, Integer> getKosCleanerBlacklist() {
		return this.kosCleanerBlacklist;
	}

	public void setKosCleanerBlacklist(SimpleTreeNode<Integer, Integer> kosCleanerBlacklist) {
		// Stored as given; setting the blacklist does not change kosCleanerUseBlacklist.
		this.kosCleanerBlacklist = kosCleanerBlacklist;
	}
}
