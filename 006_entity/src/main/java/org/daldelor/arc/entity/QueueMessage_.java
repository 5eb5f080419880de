/*
 * Static metamodel for QueueMessage, with typed handles over the row's times, status, failure
 * count, body, queue and device strings and task links, and string constants holding the same
 * names. The provider fills the handles when the persistence unit starts, and they are null before
 * that.
 */
package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link QueueMessage}
 */
@StaticMetamodel(QueueMessage.class)
public abstract class QueueMessage_ {

    /**
     * The Date handles here and below take range predicates, for example
     * cb.lessThan(root.get(QueueMessage_.scheduledTime), now) keeps only rows whose scheduled time
     * is earlier than now.
     */
    public static volatile SingularAttribute<QueueMessage, Date> processingEndTime;
    public static volatile SingularAttribute<QueueMessage, Date> updatedTime;
    public static volatile SingularAttribute<QueueMessage, Date> scheduledTime;
    /**
     * Typed byte[], so selecting this path through a criteria query returns the stored value as a
     * whole byte array.
     */
    public static volatile SingularAttribute<QueueMessage, byte[]> messageBody;
    public static volatile SingularAttribute<QueueMessage, Integer> numberOfFailures;
    /**
     * storageVerificationTask, exportTask, retrieveTask and diffTask are four single-valued links
     * to task entities; a join with JoinType.LEFT keeps messages whose link is null, while an
     * inner join drops them.
     */
    public static volatile SingularAttribute<QueueMessage, StorageVerificationTask> storageVerificationTask;
    public static volatile SingularAttribute<QueueMessage, String> outcomeMessage;
    public static volatile SingularAttribute<QueueMessage, String> errorMessage;
    public static volatile SingularAttribute<QueueMessage, String> messageID;
    public static volatile SingularAttribute<QueueMessage, Date> processingStartTime;
    public static volatile SingularAttribute<QueueMessage, Integer> priority;
    /**
     * batchID and the other String handles compare by text, so
     * cb.equal(root.get(QueueMessage_.batchID), id) matches rows by their batch string.
     */
    public static volatile SingularAttribute<QueueMessage, String> batchID;
    public static volatile SingularAttribute<QueueMessage, Long> version;
    public static volatile SingularAttribute<QueueMessage, String> deviceName;
    public static volatile SingularAttribute<QueueMessage, ExportTask> exportTask;
    public static volatile SingularAttribute<QueueMessage, String> messageProperties;
    public static volatile SingularAttribute<QueueMessage, String> queueName;
    public static volatile SingularAttribute<QueueMessage, Date> createdTime;
    public static volatile SingularAttribute<QueueMessage, Long> pk;
    public static volatile SingularAttribute<QueueMessage, RetrieveTask> retrieveTask;
    public static volatile SingularAttribute<QueueMessage, DiffTask> diffTask;
    /**
     * Typed to QueueMessage.Status, so cb.equal on this path needs a constant of that enum.
     */
    public static volatile SingularAttribute<QueueMessage, QueueMessage.Status> status;

    /**
     * Each constant's value equals its handle's field name, so string-based calls such as
     * root.get(QueueMessage_.STATUS) or fetch(QueueMessage_.EXPORT_TASK) reach the same attribute,
     * without type checking.
     */
    public static final String PROCESSING_END_TIME = "processingEndTime";
    public static final String UPDATED_TIME = "updatedTime";
    public static final String SCHEDULED_TIME = "scheduledTime";
    public static final String MESSAGE_BODY = "messageBody";
    public static final String NUMBER_OF_FAILURES = "numberOfFailures";
    public static final String STORAGE_VERIFICATION_TASK = "storageVerificationTask";
    public static final String OUTCOME_MESSAGE = "outcomeMessage";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String MESSAGE_ID = "messageID";
    public static final String PROCESSING_START_TIME = "processingStartTime";
    public static final String PRIORITY = "priority";
    public static final String BATCH_ID = "batchID";
    public static final String VERSION = "version";
    public static final String DEVICE_NAME = "deviceName";
    public static final String EXPORT_TASK = "exportTask";
    public static final String MESSAGE_PROPERTIES = "messageProperties";
    public static final String QUEUE_NAME = "queueName";
    public static final String CREATED_TIME = "createdTime";
    public static final String PK = "pk";
    public static final String RETRIEVE_TASK = "retrieveTask";
    public static final String DIFF_TASK = "diffTask";
    public static final String STATUS = "status";
}
