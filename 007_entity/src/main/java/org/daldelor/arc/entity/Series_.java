/*
 * Exposes the persistent attributes of the Series entity in two forms: typed metamodel fields for
 * Criteria API paths and joins, and String constants for attribute names and named query names.
 * The typed fields start out null. The JPA provider assigns them when the persistence unit is
 * initialized, so code that reads them must run after that point. The String constants are
 * compile-time values, usable in annotations, in root.get(String) calls and in createNamedQuery
 * lookups. The class holds no behaviour. It only carries names and types that must stay in step
 * with Series and the named queries declared for it.
 */
package org.daldelor.arc.entity;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * Static metamodel for {@link Series}
 * Static metamodel for Series, used to build type-checked Criteria queries. The class is abstract
 * and has no instance members, so it is never instantiated. Every name here must match the
 * attribute in Series exactly. A rename on one side only is not caught when compiling and fails at
 * runtime when the path is resolved.
 */
@StaticMetamodel(Series.class)
public abstract class Series_ {
	/**
	 * Each SingularAttribute is a single-valued path on Series. Its second type argument is the
	 * Java type of that attribute, so a Path from root.get(Series_.metadata) is already typed and
	 * needs no cast. Because the fields are volatile, the provider's assignment at bootstrap is
	 * visible to any thread that reads them later.
	 */
	public static volatile SingularAttribute<Series, Metadata> metadata;
	public static volatile SingularAttribute<Series, String> modality;
	public static volatile SingularAttribute<Series, String> sendingAET;
	public static volatile SingularAttribute<Series, String> compressionImageWriteParams;
	public static volatile SingularAttribute<Series, Integer> metadataUpdateFailures;
	public static volatile SingularAttribute<Series, String> institutionalDepartmentName;
	/**
	 * Attributes typed java.util.Date, such as this one, take Date parameters in Criteria
	 * comparisons like cb.lessThan. They are the only reason the Date import is needed.
	 */
	public static volatile SingularAttribute<Series, Date> instancePurgeTime;
	public static volatile SingularAttribute<Series, Date> createdTime;
	public static volatile SingularAttribute<Series, Date> compressionTime;
	public static volatile SingularAttribute<Series, Date> updatedTime;
	/**
	 * A CollectionAttribute is plural, so it is reached with root.join(Series_.queryAttributes) or
	 * a fetch, not with root.get. The join yields one row per SeriesQueryAttributes element. A
	 * query that selects Series through this join can therefore return the same series more than
	 * once unless distinct is applied.
	 */
	public static volatile CollectionAttribute<Series, SeriesQueryAttributes> queryAttributes;
	public static volatile SingularAttribute<Series, CodeEntity> institutionalDepartmentTypeCode;
	public static volatile SingularAttribute<Series, Long> version;
	public static volatile SingularAttribute<Series, ExpirationState> expirationState;
	public static volatile SingularAttribute<Series, Long> size;
	public static volatile SingularAttribute<Series, String> bodyPartExamined;
	public static volatile SingularAttribute<Series, String> transferSyntaxUID;
	/**
	 * study, like institutionCode, institutionalDepartmentTypeCode and metadata, is a
	 * single-valued reference to another type. Navigating further from root.get(Series_.study) to
	 * one of its attributes becomes a join on the referenced table in the generated SQL.
	 */
	public static volatile SingularAttribute<Series, Study> study;
	public static volatile SingularAttribute<Series, String> laterality;
	/**
	 * The value type is the nested Series.InstancePurgeState type. Predicates on this path
	 * therefore take constants of that type, not strings or ordinals.
	 */
	public static volatile SingularAttribute<Series, Series.InstancePurgeState> instancePurgeState;
	public static volatile SingularAttribute<Series, RejectionState> rejectionState;
	/**
	 * performedProcedureStepStartTime and performedProcedureStepStartDate are typed String rather
	 * than Date. Range predicates built on them with the CriteriaBuilder therefore compare strings
	 * by string ordering, not by time value.
	 */
	public static volatile SingularAttribute<Series, String> performedProcedureStepStartTime;
	public static volatile SingularAttribute<Series, Integer> failedRetrieves;
	public static volatile SingularAttribute<Series, String> expirationExporterID;
	public static volatile SingularAttribute<Series, String> receivingHL7Application;
	public static volatile SingularAttribute<Series, PersonName> performingPhysicianName;
	public static volatile SingularAttribute<Series, String> receivingHL7Facility;
	public static volatile SingularAttribute<Series, Integer> seriesNumber;
	public static volatile SingularAttribute<Series, Boolean> metadataUpdateLoadObjects;
	public static volatile SingularAttribute<Series, String> receivingAET;
	public static volatile SingularAttribute<Series, String> sendingPresentationAddress;
	public static volatile SingularAttribute<Series, String> institutionName;
	public static volatile SingularAttribute<Series, String> performedProcedureStepStartDate;
	public static volatile SingularAttribute<Series, String> performedProcedureStepInstanceUID;
	public static volatile SingularAttribute<Series, String> accessControlID;
	public static volatile SingularAttribute<Series, Date> modifiedTime;
	public static volatile SingularAttribute<Series, Date> metadataScheduledUpdateTime;
	public static volatile SingularAttribute<Series, Completeness> completeness;
	public static volatile SingularAttribute<Series, AttributesBlob> attributesBlob;
	public static volatile SingularAttribute<Series, String> sendingHL7Application;
	public static volatile SingularAttribute<Series, String> externalRetrieveAET;
	public static volatile SingularAttribute<Series, String> compressionTransferSyntaxUID;
	public static volatile SingularAttribute<Series, String> seriesInstanceUID;
	public static volatile SingularAttribute<Series, String> seriesDescription;
	public static volatile SingularAttribute<Series, Date> storageVerificationTime;
	/**
	 * Like queryAttributes, requestAttributes is plural: reach it with join or fetch, and expect
	 * one row per SeriesRequestAttributes element.
	 */
	public static volatile CollectionAttribute<Series, SeriesRequestAttributes> requestAttributes;
	public static volatile SingularAttribute<Series, String> sopClassUID;
	public static volatile SingularAttribute<Series, Integer> failuresOfLastStorageVerification;
	public static volatile SingularAttribute<Series, CodeEntity> institutionCode;
	public static volatile SingularAttribute<Series, String> stationName;
	/**
	 * class_ holds the EntityType for Series itself rather than for one attribute. It is the
	 * metamodel handle for the whole entity, and it too is only filled in when the provider boots.
	 */
	public static volatile EntityType<Series> class_;
	public static volatile SingularAttribute<Series, String> receivingPresentationAddress;
	/**
	 * expirationDate is typed String, like the procedure step date and time above, so comparisons
	 * on this path follow string ordering as well.
	 */
	public static volatile SingularAttribute<Series, String> expirationDate;
	public static volatile SingularAttribute<Series, String> sendingHL7Facility;
	public static volatile SingularAttribute<Series, String> performedProcedureStepClassUID;
	public static volatile SingularAttribute<Series, String> seriesCustomAttribute3;
	public static volatile SingularAttribute<Series, String> seriesCustomAttribute2;
	public static volatile SingularAttribute<Series, String> seriesCustomAttribute1;
	public static volatile SingularAttribute<Series, Integer> compressionFailures;
	/**
	 * pk is the key path. A Criteria query that selects only root.get(Series_.pk) returns Long
	 * values.
	 */
	public static volatile SingularAttribute<Series, Long> pk;

	/**
	 * The constants below fall into two groups. Names beginning with QUERY_SERIES hold named query
	 * names, whose values start with "Series.". All the others hold attribute names equal to a
	 * field name above. Unlike the typed fields, they exist before the persistence unit is
	 * initialized and can appear inside annotations.
	 */
	public static final String METADATA = "metadata";
	/**
	 * Named query constants are passed to EntityManager.createNamedQuery. The value must equal the
	 * name of a query declared in the persistence unit, and a name with no declaration makes that
	 * call throw IllegalArgumentException. The double underscore follows the capital letter after
	 * the dot: "Series.ClaimExpiredSeries" gives QUERY_SERIES__CLAIM_EXPIRED_SERIES, while
	 * "Series.claimCompression" gives QUERY_SERIES_CLAIM_COMPRESSION.
	 */
	public static final String QUERY_SERIES__CLAIM_EXPIRED_SERIES = "Series.ClaimExpiredSeries";
	public static final String MODALITY = "modality";
	public static final String QUERY_SERIES_DISTINCT_EXTERNAL_RETRIEVE_AETBY_STUDY_UID = "Series.distinctExternalRetrieveAETByStudyUID";
	public static final String SENDING_AET = "sendingAET";
	/**
	 * SENDING_AE_T repeats the value of SENDING_AET, "sendingAET", so either resolves the same
	 * attribute. The same holds for every pair whose names differ only by an underscore before the
	 * last letter, for example TRANSFER_SYNTAX_UID and TRANSFER_SYNTAX_UI_D, or SOP_CLASS_UID and
	 * SOP_CLASS_UI_D. Editing one value of a pair without the other makes them point at different
	 * names.
	 */
	public static final String SENDING_AE_T = "sendingAET";
	public static final String COMPRESSION_IMAGE_WRITE_PARAMS = "compressionImageWriteParams";
	public static final String METADATA_UPDATE_FAILURES = "metadataUpdateFailures";
	public static final String INSTITUTIONAL_DEPARTMENT_NAME = "institutionalDepartmentName";
	public static final String QUERY_SERIES__FIND_SERIES_OF_STUDY_BY_INSTANCE_PURGE_STATE = "Series.FindSeriesOfStudyByInstancePurgeState";
	public static final String INSTANCE_PURGE_TIME = "instancePurgeTime";
	public static final String CREATED_TIME = "createdTime";
	public static final String COMPRESSION_TIME = "compressionTime";
	/**
	 * QUERY_SERIES_SET_METADATA and METADATA are different strings. The first names a query and
	 * the second the metadata attribute, so the two cannot be swapped in a call.
	 */
	public static final String QUERY_SERIES_SET_METADATA = "Series.setMetadata";
	public static final String UPDATED_TIME = "updatedTime";
	public static final String QUERY_SERIES_CLAIM_COMPRESSION = "Series.claimCompression";
	/**
	 * QUERY_ATTRIBUTES is the attribute name "queryAttributes", not a named query. It begins with
	 * QUERY but not with QUERY_SERIES, which is the prefix every query name constant here shares.
	 */
	public static final String QUERY_ATTRIBUTES = "queryAttributes";
	public static final String QUERY_SERIES__SET_SERIES_SIZE = "Series.SetSeriesSize";
	public static final String QUERY_SERIES__FIND_SERIES_OF_STUDY = "Series.FindSeriesOfStudy";
	public static final String INSTITUTIONAL_DEPARTMENT_TYPE_CODE = "institutionalDepartmentTypeCode";
	public static final String QUERY_SERIES__INCREMENT_FAILED_RETRIEVES = "Series.IncrementFailedRetrieves";
	public static final String QUERY_SERIES_SERIES_PKS_OF_STUDY_BY_STUDY_PK = "Series.seriesPKsOfStudyByStudyPk";
	public static final String VERSION = "version";
	public static final String QUERY_SERIES_SIZE_OF_STUDY = "Series.sizeOfStudy";
	public static final String EXPIRATION_STATE = "expirationState";
	public static final String SIZE = "size";
	public static final String BODY_PART_EXAMINED = "bodyPartExamined";
	public static final String QUERY_SERIES_COUNT_SERIES_OF_STUDY_WITH_OTHER_REJECTION_STATE = "Series.countSeriesOfStudyWithOtherRejectionState";
	public static final String TRANSFER_SYNTAX_UID = "transferSyntaxUID";
	public static final String TRANSFER_SYNTAX_UI_D = "transferSyntaxUID";
	public static final String STUDY = "study";
	public static final String QUERY_SERIES__FIND_BY_SERIES_IUIDAND_INSTANCE_PURGE_STATE = "Series.FindBySeriesIUIDAndInstancePurgeState";
	public static final String QUERY_SERIES_UPDATE_STG_VER_FAILURES = "Series.updateStgVerFailures";
	public static final String QUERY_SERIES__GET_EXPIRED_SERIES = "Series.GetExpiredSeries";
	public static final String QUERY_SERIES_FIND_LAST_MODIFIED_STUDY_LEVEL = "Series.findLastModifiedStudyLevel";
	public static final String LATERALITY = "laterality";
	/**
	 * AETBY runs together because the value has "AETBy" with no break, so searching for "AET_BY"
	 * misses this constant. The same applies to the other AETBY constants and to IUIDAND.
	 */
	public static final String QUERY_SERIES__SET_EXTERNAL_RETRIEVE_AETBY_SERIES_UID = "Series.SetExternalRetrieveAETBySeriesUID";
	public static final String QUERY_SERIES_SCHEDULED_METADATA_UPDATE = "Series.scheduledMetadataUpdate";
	public static final String INSTANCE_PURGE_STATE = "instancePurgeState";
	public static final String QUERY_SERIES_CLAIM_PURGE_INSTANCE_RECORDS = "Series.claimPurgeInstanceRecords";
	public static final String REJECTION_STATE = "rejectionState";
	public static final String PERFORMED_PROCEDURE_STEP_START_TIME = "performedProcedureStepStartTime";
	public static final String FAILED_RETRIEVES = "failedRetrieves";
	public static final String EXPIRATION_EXPORTER_ID = "expirationExporterID";
	public static final String RECEIVING_HL7_APPLICATION = "receivingHL7Application";
	public static final String PERFORMING_PHYSICIAN_NAME = "performingPhysicianName";
	public static final String RECEIVING_HL7_FACILITY = "receivingHL7Facility";
	public static final String SERIES_NUMBER = "seriesNumber";
	public static final String METADATA_UPDATE_LOAD_OBJECTS = "metadataUpdateLoadObjects";
	public static final String RECEIVING_AET = "receivingAET";
	public static final String RECEIVING_AE_T = "receivingAET";
	public static final String SENDING_PRESENTATION_ADDRESS = "sendingPresentationAddress";
	public static final String QUERY_SERIES_ATTRS_BY_SERIES_IUID = "Series.attrsBySeriesIUID";
	public static final String INSTITUTION_NAME = "institutionName";
	public static final String PERFORMED_PROCEDURE_STEP_START_DATE = "performedProcedureStepStartDate";
	public static final String QUERY_SERIES_UPDATE_COMPRESSION_COMPLETED = "Series.updateCompressionCompleted";
	public static final String PERFORMED_PROCEDURE_STEP_INSTANCE_UID = "performedProcedureStepInstanceUID";
	public static final String PERFORMED_PROCEDURE_STEP_INSTANCE_UI_D = "performedProcedureStepInstanceUID";
	public static final String ACCESS_CONTROL_ID = "accessControlID";
	public static final String QUERY_SERIES_FIND_DISTINCT_INSTITUTIONS = "Series.findDistinctInstitutions";
	public static final String QUERY_SERIES_CLAIM_UPDATE_METADATA = "Series.claimUpdateMetadata";
	public static final String MODIFIED_TIME = "modifiedTime";
	public static final String QUERY_SERIES_FIND_DISTINCT_MODALITIES = "Series.findDistinctModalities";
	public static final String METADATA_SCHEDULED_UPDATE_TIME = "metadataScheduledUpdateTime";
	public static final String COMPLETENESS = "completeness";
	public static final String ATTRIBUTES_BLOB = "attributesBlob";
	public static final String QUERY_SERIES_COUNT_SERIES_OF_STUDY = "Series.countSeriesOfStudy";
	public static final String QUERY_SERIES_FIND_LAST_MODIFIED_SERIES_LEVEL = "Series.findLastModifiedSeriesLevel";
	public static final String SENDING_HL7_APPLICATION = "sendingHL7Application";
	public static final String QUERY_SERIES_SERIES_IUIDS_OF_STUDY = "Series.seriesIUIDsOfStudy";
	public static final String EXTERNAL_RETRIEVE_AET = "externalRetrieveAET";
	public static final String EXTERNAL_RETRIEVE_AE_T = "externalRetrieveAET";
	public static final String QUERY_SERIES__RESET_SERIES_SIZE_AND_EXTERNAL_RETRIEVE_AET = "Series.ResetSeriesSizeAndExternalRetrieveAET";
	public static final String COMPRESSION_TRANSFER_SYNTAX_UID = "compressionTransferSyntaxUID";
	public static final String COMPRESSION_TRANSFER_SYNTAX_UI_D = "compressionTransferSyntaxUID";
	public static final String QUERY_SERIES__COUNT_BY_STUDY_UID = "Series.CountByStudyUID";
	public static final String SERIES_INSTANCE_UID = "seriesInstanceUID";
	public static final String SERIES_INSTANCE_UI_D = "seriesInstanceUID";
	public static final String QUERY_SERIES__SET_COMPLETENESS = "Series.SetCompleteness";
	public static final String SERIES_DESCRIPTION = "seriesDescription";
	public static final String QUERY_SERIES_UPDATE_INSTANCE_PURGE_STATE = "Series.updateInstancePurgeState";
	public static final String QUERY_SERIES_SCHEDULED_PURGE_INSTANCES = "Series.scheduledPurgeInstances";
	public static final String STORAGE_VERIFICATION_TIME = "storageVerificationTime";
	public static final String QUERY_SERIES_UPDATE_COMPRESSION_FAILURES = "Series.updateCompressionFailures";
	public static final String REQUEST_ATTRIBUTES = "requestAttributes";
	/**
	 * This name reads IUIDEAGER with no underscore because its value runs "IUID" straight into
	 * "Eager". QUERY_SERIES_FIND_BY_SERIES_IUIDEAGER is formed the same way. createNamedQuery
	 * matches only the value, so the unusual constant name has no effect on lookup.
	 */
	public static final String QUERY_SERIES_FIND_SERIES_OF_STUDY_BY_STUDY_IUIDEAGER = "Series.findSeriesOfStudyByStudyIUIDEager";
	public static final String QUERY_SERIES_CLAIM_STORAGE_VERIFICATION = "Series.claimStorageVerification";
	public static final String QUERY_SERIES_SCHEDULE_METADATA_UPDATE_FOR_SERIES_UID = "Series.scheduleMetadataUpdateForSeriesUID";
	public static final String QUERY_SERIES_FIND_BY_STUDY_PK_AND_INSTANCE_PURGE_STATE = "Series.findByStudyPkAndInstancePurgeState";
	public static final String SOP_CLASS_UID = "sopClassUID";
	public static final String SOP_CLASS_UI_D = "sopClassUID";
	public static final String FAILURES_OF_LAST_STORAGE_VERIFICATION = "failuresOfLastStorageVerification";
	public static final String QUERY_SERIES__UPDATE_ACCESS_CONTROL_ID = "Series.UpdateAccessControlID";
	public static final String INSTITUTION_CODE = "institutionCode";
	public static final String QUERY_SERIES_UPDATE_COMPRESSION_FAILURES_AND_TSUID = "Series.updateCompressionFailuresAndTSUID";
	public static final String QUERY_SERIES__SET_COMPLETENESS_OF_STUDY = "Series.SetCompletenessOfStudy";
	public static final String QUERY_SERIES__EXPIRE_NON_EXPIRED_SERIES = "Series.ExpireNonExpiredSeries";
	public static final String STATION_NAME = "stationName";
	public static final String QUERY_SERIES_FIND_BY_SERIES_IUIDEAGER = "Series.findBySeriesIUIDEager";
	public static final String RECEIVING_PRESENTATION_ADDRESS = "receivingPresentationAddress";
	public static final String EXPIRATION_DATE = "expirationDate";
	public static final String QUERY_SERIES_FIND_BY_SERIES_IUID = "Series.findBySeriesIUID";
	public static final String QUERY_SERIES_SCHEDULE_METADATA_UPDATE_FOR_SERIES = "Series.scheduleMetadataUpdateForSeries";
	public static final String QUERY_SERIES_SCHEDULED_COMPRESSION = "Series.scheduledCompression";
	public static final String QUERY_SERIES_SCHEDULE_METADATA_UPDATE_FOR_STUDY = "Series.scheduleMetadataUpdateForStudy";
	public static final String SENDING_HL7_FACILITY = "sendingHL7Facility";
	public static final String QUERY_SERIES_SET_METADATA_SCHEDULED_UPDATE_TIME = "Series.setMetadataScheduledUpdateTime";
	public static final String PERFORMED_PROCEDURE_STEP_CLASS_UID = "performedProcedureStepClassUID";
	public static final String PERFORMED_PROCEDURE_STEP_CLASS_UI_D = "performedProcedureStepClassUID";
	/**
	 * The three custom attribute constants keep the digit attached, matching
	 * seriesCustomAttribute1 to seriesCustomAttribute3. Each is a separate single-valued String
	 * path, declared above in descending order.
	 */
	public static final String SERIES_CUSTOM_ATTRIBUTE3 = "seriesCustomAttribute3";
	public static final String SERIES_CUSTOM_ATTRIBUTE2 = "seriesCustomAttribute2";
	public static final String SERIES_CUSTOM_ATTRIBUTE1 = "seriesCustomAttribute1";
	public static final String QUERY_SERIES_SCHEDULED_STORAGE_VERIFICATION = "Series.scheduledStorageVerification";
	public static final String QUERY_SERIES_SERIES_PKS_OF_STUDY_WITH_UNKNOWN_SIZE = "Series.seriesPKsOfStudyWithUnknownSize";
	public static final String QUERY_SERIES__SET_EXTERNAL_RETRIEVE_AETBY_SERIES_PK = "Series.SetExternalRetrieveAETBySeriesPK";
	public static final String QUERY_SERIES_SCHEDULE_METADATA_UPDATE_FOR_PATIENT = "Series.scheduleMetadataUpdateForPatient";
	public static final String COMPRESSION_FAILURES = "compressionFailures";
	public static final String QUERY_SERIES__COUNT_BY_SERIES_UID = "Series.CountBySeriesUID";
	/**
	 * PK equals the name of the pk field above. Like every attribute-name constant, it is the
	 * string root.get(String) accepts wherever the typed field cannot be used, such as inside an
	 * annotation value.
	 */
	public static final String PK = "pk";
}
