package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link Series}
 */
@StaticMetamodel(Series.class)
public abstract class Series_ {

    /**
     * The JPA provider assigns these when the persistence unit starts, and they are null before
     * that. Volatile publishes the assignment to all threads. Each type argument must match the
     * Series field.
     */
    public static volatile SingularAttribute<Series, Metadata> metadata;
    public static volatile SingularAttribute<Series, String> modality;
    public static volatile SingularAttribute<Series, Date> metadataScheduledUpdateTime;
    public static volatile SingularAttribute<Series, Completeness> completeness;
    public static volatile SingularAttribute<Series, String> sendingAET;
    public static volatile SingularAttribute<Series, String> compressionImageWriteParams;
    /**
     * attributesBlob is typed to the same AttributesBlob entity as Patient_.attributesBlob.
     */
    public static volatile SingularAttribute<Series, AttributesBlob> attributesBlob;
    /**
     * metadataUpdateFailures, compressionFailures, failuresOfLastStorageVerification and
     * failedRetrieves are Integer counters, so unboxing a null read into int throws a
     * NullPointerException.
     */
    public static volatile SingularAttribute<Series, Integer> metadataUpdateFailures;
    public static volatile SingularAttribute<Series, String> institutionalDepartmentName;
    public static volatile SingularAttribute<Series, String> externalRetrieveAET;
    public static volatile SingularAttribute<Series, Date> instancePurgeTime;
    public static volatile SingularAttribute<Series, Date> createdTime;
    public static volatile SingularAttribute<Series, Date> compressionTime;
    public static volatile SingularAttribute<Series, String> compressionTransferSyntaxUID;
    public static volatile SingularAttribute<Series, Date> updatedTime;
    public static volatile SingularAttribute<Series, String> seriesInstanceUID;
    public static volatile SingularAttribute<Series, String> seriesDescription;
    /**
     * queryAttributes and requestAttributes are collection-valued, so each needs a join. A join
     * over several rows repeats the Series once per row unless the query removes duplicates.
     */
    public static volatile CollectionAttribute<Series, SeriesQueryAttributes> queryAttributes;
    public static volatile SingularAttribute<Series, CodeEntity> institutionalDepartmentTypeCode;
    public static volatile SingularAttribute<Series, Long> version;
    public static volatile SingularAttribute<Series, ExpirationState> expirationState;
    /**
     * size is a Long, and under the JPA SUM rules for integral types, summing it in a query yields
     * a Long.
     */
    public static volatile SingularAttribute<Series, Long> size;
    public static volatile SingularAttribute<Series, String> bodyPartExamined;
    public static volatile SingularAttribute<Series, String> transferSyntaxUID;
    public static volatile SingularAttribute<Series, Date> storageVerificationTime;
    public static volatile CollectionAttribute<Series, SeriesRequestAttributes> requestAttributes;
    /**
     * study is single-valued, so a join through it adds no duplicate Series, but an inner join
     * drops any Series whose study is null.
     */
    public static volatile SingularAttribute<Series, Study> study;
    public static volatile SingularAttribute<Series, String> sopClassUID;
    public static volatile SingularAttribute<Series, String> laterality;
    public static volatile SingularAttribute<Series, Integer> failuresOfLastStorageVerification;
    public static volatile SingularAttribute<Series, CodeEntity> institutionCode;
    /**
     * instancePurgeState uses the nested Series.InstancePurgeState enum, while rejectionState uses
     * the top-level RejectionState enum.
     */
    public static volatile SingularAttribute<Series, Series.InstancePurgeState> instancePurgeState;
    public static volatile SingularAttribute<Series, String> stationName;
    public static volatile SingularAttribute<Series, RejectionState> rejectionState;
    /**
     * performedProcedureStepStartTime, performedProcedureStepStartDate and expirationDate are
     * Strings, not Dates. Range predicates on them compare text, which orders correctly only when
     * all values share one fixed-width format.
     */
    public static volatile SingularAttribute<Series, String> performedProcedureStepStartTime;
    public static volatile SingularAttribute<Series, Integer> failedRetrieves;
    public static volatile SingularAttribute<Series, String> receivingPresentationAddress;
    public static volatile SingularAttribute<Series, String> expirationDate;
    public static volatile SingularAttribute<Series, String> expirationExporterID;
    /**
     * performingPhysicianName links to PersonName, whose soundexCodes collection allows phonetic
     * lookups through a further join.
     */
    public static volatile SingularAttribute<Series, PersonName> performingPhysicianName;
    public static volatile SingularAttribute<Series, String> performedProcedureStepClassUID;
    public static volatile SingularAttribute<Series, String> seriesCustomAttribute3;
    public static volatile SingularAttribute<Series, String> seriesCustomAttribute2;
    public static volatile SingularAttribute<Series, String> seriesCustomAttribute1;
    public static volatile SingularAttribute<Series, Integer> seriesNumber;
    public static volatile SingularAttribute<Series, String> receivingAET;
    public static volatile SingularAttribute<Series, String> sendingPresentationAddress;
    public static volatile SingularAttribute<Series, Integer> compressionFailures;
    public static volatile SingularAttribute<Series, String> institutionName;
    public static volatile SingularAttribute<Series, String> performedProcedureStepStartDate;
    public static volatile SingularAttribute<Series, Long> pk;
    public static volatile SingularAttribute<Series, String> performedProcedureStepInstanceUID;

    /**
     * Each string must equal the Series field name it refers to. Renaming a field without its
     * constant breaks string paths only at run time. The constant names need not follow the string
     * spelling.
     */
    public static final String METADATA = "metadata";
    public static final String MODALITY = "modality";
    public static final String METADATA_SCHEDULED_UPDATE_TIME = "metadataScheduledUpdateTime";
    public static final String COMPLETENESS = "completeness";
    public static final String SENDING_AE_T = "sendingAET";
    public static final String COMPRESSION_IMAGE_WRITE_PARAMS = "compressionImageWriteParams";
    public static final String ATTRIBUTES_BLOB = "attributesBlob";
    public static final String METADATA_UPDATE_FAILURES = "metadataUpdateFailures";
    public static final String INSTITUTIONAL_DEPARTMENT_NAME = "institutionalDepartmentName";
    public static final String EXTERNAL_RETRIEVE_AE_T = "externalRetrieveAET";
    public static final String INSTANCE_PURGE_TIME = "instancePurgeTime";
    public static final String CREATED_TIME = "createdTime";
    public static final String COMPRESSION_TIME = "compressionTime";
    public static final String COMPRESSION_TRANSFER_SYNTAX_UI_D = "compressionTransferSyntaxUID";
    public static final String UPDATED_TIME = "updatedTime";
    public static final String SERIES_INSTANCE_UI_D = "seriesInstanceUID";
    public static final String SERIES_DESCRIPTION = "seriesDescription";
    public static final String QUERY_ATTRIBUTES = "queryAttributes";
    public static final String INSTITUTIONAL_DEPARTMENT_TYPE_CODE = "institutionalDepartmentTypeCode";
    public static final String VERSION = "version";
    public static final String EXPIRATION_STATE = "expirationState";
    public static final String SIZE = "size";
    public static final String BODY_PART_EXAMINED = "bodyPartExamined";
    public static final String TRANSFER_SYNTAX_UI_D = "transferSyntaxUID";
    public static final String STORAGE_VERIFICATION_TIME = "storageVerificationTime";
    public static final String REQUEST_ATTRIBUTES = "requestAttributes";
    public static final String STUDY = "study";
    public static final String SOP_CLASS_UI_D = "sopClassUID";
    public static final String LATERALITY = "laterality";
    public static final String FAILURES_OF_LAST_STORAGE_VERIFICATION = "failuresOfLastStorageVerification";
    public static final String INSTITUTION_CODE = "institutionCode";
    public static final String INSTANCE_PURGE_STATE = "instancePurgeState";
    public static final String STATION_NAME = "stationName";
    public static final String REJECTION_STATE = "rejectionState";
    public static final String PERFORMED_PROCEDURE_STEP_START_TIME = "performedProcedureStepStartTime";
    public static final String FAILED_RETRIEVES = "failedRetrieves";
    public static final String RECEIVING_PRESENTATION_ADDRESS = "receivingPresentationAddress";
    public static final String EXPIRATION_DATE = "expirationDate";
    public static final String EXPIRATION_EXPORTER_ID = "expirationExporterID";
    public static final String PERFORMING_PHYSICIAN_NAME = "performingPhysicianName";
    public static final String PERFORMED_PROCEDURE_STEP_CLASS_UI_D = "performedProcedureStepClassUID";
    public static final String SERIES_CUSTOM_ATTRIBUTE3 = "seriesCustomAttribute3";
    public static final String SERIES_CUSTOM_ATTRIBUTE2 = "seriesCustomAttribute2";
    public static final String SERIES_CUSTOM_ATTRIBUTE1 = "seriesCustomAttribute1";
    public static final String SERIES_NUMBER = "seriesNumber";
    public static final String RECEIVING_AE_T = "receivingAET";
    public static final String SENDING_PRESENTATION_ADDRESS = "sendingPresentationAddress";
    public static final String COMPRESSION_FAILURES = "compressionFailures";
    public static final String INSTITUTION_NAME = "institutionName";
    public static final String PERFORMED_PROCEDURE_STEP_START_DATE = "performedProcedureStepStartDate";
    public static final String PK = "pk";
    public static final String PERFORMED_PROCEDURE_STEP_INSTANCE_UI_D = "performedProcedureStepInstanceUID";
}
