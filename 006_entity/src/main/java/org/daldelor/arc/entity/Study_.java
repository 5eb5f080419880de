/*
 * Lists the persistent attributes of the Study entity as static Criteria API handles, each with a
 * string constant carrying its name. Single-valued attributes use SingularAttribute. The two
 * collections, queryAttributes and procedureCodes, use CollectionAttribute, which Criteria code
 * reaches with join rather than get. Attributes typed Patient, IssuerEntity, AttributesBlob and
 * CodeEntity let one query filter studies by related rows. The provider fills every handle at
 * startup, and each stays null before that.
 */
package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The class is abstract and holds only static members. It exists for its metamodel binding to
 * Study.
 */
@StaticMetamodel(value = Study.class)
public abstract class Study_ {
    public static volatile SingularAttribute<Study, Date> modifiedTime;
    /**
     * issuerOfAdmissionID and issuerOfAccessionNumber both point to IssuerEntity. A query
     * filtering on both therefore needs two separate joins, one per attribute, as two aliases of
     * the same type.
     */
    public static volatile SingularAttribute<Study, IssuerEntity> issuerOfAdmissionID;
    /**
     * studyDate and studyTime are Strings, unlike createdTime and the other Date attributes, so
     * range predicates on them compare text. For example, "090000" sorts before "143000" as
     * expected, but "90000" would sort after it, so the ordering holds only if values share a
     * fixed width.
     */
    public static volatile SingularAttribute<Study, String> studyTime;
    public static volatile SingularAttribute<Study, String> studyCustomAttribute1;
    public static volatile SingularAttribute<Study, Completeness> completeness;
    public static volatile SingularAttribute<Study, PersonName> referringPhysicianName;
    public static volatile SingularAttribute<Study, String> accessionNumber;
    public static volatile SingularAttribute<Study, AttributesBlob> attributesBlob;
    public static volatile SingularAttribute<Study, String> storageIDs;
    public static volatile SingularAttribute<Study, Patient> patient;
    public static volatile SingularAttribute<Study, String> admissionID;
    public static volatile SingularAttribute<Study, String> externalRetrieveAET;
    public static volatile SingularAttribute<Study, Date> createdTime;
    public static volatile SingularAttribute<Study, String> studyID;
    public static volatile SingularAttribute<Study, String> studyCustomAttribute3;
    public static volatile SingularAttribute<Study, IssuerEntity> issuerOfAccessionNumber;
    public static volatile SingularAttribute<Study, String> studyCustomAttribute2;
    public static volatile SingularAttribute<Study, RejectionState> rejectionState;
    /**
     * failedRetrieves is an Integer counter. A greater-than predicate against 0 selects studies
     * that have at least one recorded failed retrieve.
     */
    public static volatile SingularAttribute<Study, Integer> failedRetrieves;
    public static volatile SingularAttribute<Study, String> expirationDate;
    public static volatile SingularAttribute<Study, Date> updatedTime;
    public static volatile SingularAttribute<Study, String> expirationExporterID;
    /**
     * queryAttributes is a CollectionAttribute, so root.join on it yields one result row per
     * linked record. A study with three records appears three times unless the query asks for
     * distinct results.
     */
    public static volatile CollectionAttribute<Study, StudyQueryAttributes> queryAttributes;
    public static volatile SingularAttribute<Study, String> studyInstanceUID;
    public static volatile SingularAttribute<Study, String> studyDescription;
    public static volatile CollectionAttribute<Study, CodeEntity> procedureCodes;
    public static volatile SingularAttribute<Study, Long> version;
    public static volatile SingularAttribute<Study, ExpirationState> expirationState;
    /**
     * size is a Long, so cb.sum over it returns a Long expression. A total across many studies is
     * held as a long rather than an int.
     */
    public static volatile SingularAttribute<Study, Long> size;
    public static volatile SingularAttribute<Study, String> studyDate;
    public static volatile SingularAttribute<Study, Long> pk;
    public static volatile SingularAttribute<Study, String> accessControlID;
    public static volatile SingularAttribute<Study, Date> accessTime;
    public static final String MODIFIED_TIME = "modifiedTime";
    public static final String ISSUER_OF_ADMISSION_ID = "issuerOfAdmissionID";
    public static final String STUDY_TIME = "studyTime";
    public static final String STUDY_CUSTOM_ATTRIBUTE1 = "studyCustomAttribute1";
    public static final String COMPLETENESS = "completeness";
    public static final String REFERRING_PHYSICIAN_NAME = "referringPhysicianName";
    public static final String ACCESSION_NUMBER = "accessionNumber";
    public static final String ATTRIBUTES_BLOB = "attributesBlob";
    public static final String STORAGE_IDS = "storageIDs";
    public static final String PATIENT = "patient";
    public static final String ADMISSION_ID = "admissionID";
    public static final String EXTERNAL_RETRIEVE_AE_T = "externalRetrieveAET";
    public static final String CREATED_TIME = "createdTime";
    public static final String STUDY_ID = "studyID";
    public static final String STUDY_CUSTOM_ATTRIBUTE3 = "studyCustomAttribute3";
    public static final String ISSUER_OF_ACCESSION_NUMBER = "issuerOfAccessionNumber";
    public static final String STUDY_CUSTOM_ATTRIBUTE2 = "studyCustomAttribute2";
    public static final String REJECTION_STATE = "rejectionState";
    public static final String FAILED_RETRIEVES = "failedRetrieves";
    public static final String EXPIRATION_DATE = "expirationDate";
    public static final String UPDATED_TIME = "updatedTime";
    public static final String EXPIRATION_EXPORTER_ID = "expirationExporterID";
    public static final String QUERY_ATTRIBUTES = "queryAttributes";
    public static final String STUDY_INSTANCE_UI_D = "studyInstanceUID";
    public static final String STUDY_DESCRIPTION = "studyDescription";
    public static final String PROCEDURE_CODES = "procedureCodes";
    public static final String VERSION = "version";
    public static final String EXPIRATION_STATE = "expirationState";
    public static final String SIZE = "size";
    public static final String STUDY_DATE = "studyDate";
    public static final String PK = "pk";
    public static final String ACCESS_CONTROL_ID = "accessControlID";
    public static final String ACCESS_TIME = "accessTime";
}
