/*
 * Exposes the attributes of the StgCmtResult entity as typed static handles for JPA Criteria
 * queries, plus a string constant holding each attribute's name for string-based paths. The
 * persistence provider fills in the volatile fields when the persistence unit starts. Until then
 * they are null, so queries built from them must run after deployment.
 */
package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The annotation binds this class to StgCmtResult. The class is abstract and holds only static
 * members, so it is never instantiated.
 */
@StaticMetamodel(value = StgCmtResult.class)
public abstract class StgCmtResult_ {
    public static volatile SingularAttribute<StgCmtResult, Date> updatedTime;
    public static volatile SingularAttribute<StgCmtResult, String>seriesInstanceUID;
    public static volatile SingularAttribute<StgCmtResult, String>exporterID;
    /**
     * Because the attribute is typed Integer, comparisons on it are numeric. For example, a
     * greater-than predicate against 0 keeps only results whose failure count is positive.
     */
    public static volatile SingularAttribute<StgCmtResult, Integer>numberOfFailures;
    public static volatile SingularAttribute<StgCmtResult, String>studyInstanceUID;
    public static volatile SingularAttribute<StgCmtResult, String> messageID;
    public static volatile SingularAttribute<StgCmtResult, String> batchID;
    public static volatile SingularAttribute<StgCmtResult, String> deviceName;
    public static volatile SingularAttribute<StgCmtResult, String> transactionUID;
    public static volatile SingularAttribute<StgCmtResult, String>sopInstanceUID;
    public static volatile SingularAttribute<StgCmtResult, Integer> numberOfInstances;
    public static volatile SingularAttribute<StgCmtResult, Date> createdTime;
    public static volatile SingularAttribute<StgCmtResult, Long>pk;
    /**
     * The value type is the enum nested in StgCmtResult, so predicates on status take constants of
     * that enum, not strings.
     */
    public static volatile SingularAttribute<StgCmtResult, StgCmtResult.Status>status;
    public static final String UPDATED_TIME = "updatedTime";
    public static final String SERIES_INSTANCE_UI_D = "seriesInstanceUID";
    public static final String EXPORTER_ID = "exporterID";
    public static final String NUMBER_OF_FAILURES = "numberOfFailures";
    public static final String STUDY_INSTANCE_UI_D = "studyInstanceUID";
    public static final String MESSAGE_ID = "messageID";
    public static final String BATCH_ID = "batchID";
    public static final String DEVICE_NAME = "deviceName";
    public static final String TRANSACTION_UI_D = "transactionUID";
    public static final String SOP_INSTANCE_UI_D = "sopInstanceUID";
    public static final String NUMBER_OF_INSTANCES = "numberOfInstances";
    public static final String CREATED_TIME = "createdTime";
    public static final String PK = "pk";
    public static final String STATUS = "status";
}
