/*
 * Static metamodel for RetrieveTask, with typed handles over its UID and AET strings, Integer
 * counters, status code, timestamps, queue link and key, plus constants holding the same names.
 * The handles stay null until the provider initialises the persistence unit.
 */
package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link RetrieveTask}
 */
@StaticMetamodel(RetrieveTask.class)
public abstract class RetrieveTask_ {


    /**
     * updatedTime, scheduledTime and createdTime are Date paths that accept range predicates, such
     * as cb.between(root.get(RetrieveTask_.createdTime), from, to).
     */
    public static volatile SingularAttribute<RetrieveTask, Date> updatedTime;
    public static volatile SingularAttribute<RetrieveTask, String> seriesInstanceUID;
    public static volatile SingularAttribute<RetrieveTask, Date> scheduledTime;
    public static volatile SingularAttribute<RetrieveTask, String> errorComment;
    public static volatile SingularAttribute<RetrieveTask, String> studyInstanceUID;
    public static volatile SingularAttribute<RetrieveTask, String> destinationAET;
    /**
     * completed, failed, remaining and warning are Integer handles, so
     * cb.sum(root.get(RetrieveTask_.failed)) is an Integer expression that can be totalled per
     * batchID with groupBy.
     */
    public static volatile SingularAttribute<RetrieveTask, Integer> completed;
    public static volatile SingularAttribute<RetrieveTask, Integer> failed;
    /**
     * batchID is a plain String path, so grouping by it collects every task that carries the same
     * batch string.
     */
    public static volatile SingularAttribute<RetrieveTask, String> batchID;
    public static volatile SingularAttribute<RetrieveTask, String> deviceName;
    public static volatile SingularAttribute<RetrieveTask, String> localAET;
    public static volatile SingularAttribute<RetrieveTask, String> sopInstanceUID;
    public static volatile SingularAttribute<RetrieveTask, Integer> remaining;
    public static volatile SingularAttribute<RetrieveTask, String> queueName;
    public static volatile SingularAttribute<RetrieveTask, String> remoteAET;
    public static volatile SingularAttribute<RetrieveTask, Date> createdTime;
    public static volatile SingularAttribute<RetrieveTask, Integer> warning;
    public static volatile SingularAttribute<RetrieveTask, Long> pk;
    /**
     * Typed QueueMessage; QueueMessage_ also has a retrieveTask handle, so a query can navigate
     * between the two entities from either side.
     */
    public static volatile SingularAttribute<RetrieveTask, QueueMessage> queueMessage;
    /**
     * Integer-typed, so comparisons on statusCode take numbers, not strings.
     */
    public static volatile SingularAttribute<RetrieveTask, Integer> statusCode;



    /**
     * Constants such as DESTINATION_AE_T and LOCAL_AE_T are spelled as shown, yet their values are
     * the plain field names, for example "destinationAET".
     */
    public static final String UPDATED_TIME = "updatedTime";
    public static final String SERIES_INSTANCE_UI_D = "seriesInstanceUID";
    public static final String SCHEDULED_TIME = "scheduledTime";
    public static final String ERROR_COMMENT = "errorComment";
    public static final String STUDY_INSTANCE_UI_D = "studyInstanceUID";
    public static final String DESTINATION_AE_T = "destinationAET";
    public static final String COMPLETED = "completed";
    public static final String FAILED = "failed";
    public static final String BATCH_ID = "batchID";
    public static final String DEVICE_NAME = "deviceName";
    public static final String LOCAL_AE_T = "localAET";
    public static final String SOP_INSTANCE_UI_D = "sopInstanceUID";
    public static final String REMAINING = "remaining";
    public static final String QUEUE_NAME = "queueName";
    public static final String REMOTE_AE_T = "remoteAET";
    public static final String CREATED_TIME = "createdTime";
    public static final String WARNING = "warning";
    public static final String PK = "pk";
    public static final String QUEUE_MESSAGE = "queueMessage";
    public static final String STATUS_CODE = "statusCode";
}
