/*
 * Provides typed Criteria API handles for the attributes of StorageVerificationTask, with a
 * matching string name constant for each. The provider assigns the volatile fields at startup.
 * Declaring them volatile makes that assignment visible to every thread that later reads them to
 * build queries.
 */
package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.daldelor.arc.conf.StorageVerificationPolicy;

@StaticMetamodel(StorageVerificationTask.class)
public abstract class StorageVerificationTask_ {
    public static volatile SingularAttribute<StorageVerificationTask, Date> updatedTime;
    public static volatile SingularAttribute<StorageVerificationTask, String> seriesInstanceUID;
    /**
     * The attribute's Java type is the StorageVerificationPolicy type from the configuration
     * package, so criteria comparisons against it take values of that type.
     */
    public static volatile SingularAttribute<StorageVerificationTask, StorageVerificationPolicy> storageVerificationPolicy;
    public static volatile SingularAttribute<StorageVerificationTask, String> studyInstanceUID;
    /**
     * completed and failed are separate Integer counters, so each can be filtered on its own. For
     * example, failed greater than 0 selects tasks whose failed count is positive, whatever their
     * completed count.
     */
    public static volatile SingularAttribute<StorageVerificationTask, Integer> completed;
    public static volatile SingularAttribute<StorageVerificationTask, Integer> failed;
    public static volatile SingularAttribute<StorageVerificationTask, String> localAET;
    public static volatile SingularAttribute<StorageVerificationTask, String> sopInstanceUID;
    public static volatile SingularAttribute<StorageVerificationTask, Boolean> updateLocationStatus;
    public static volatile SingularAttribute<StorageVerificationTask, String> storageIDs;
    public static volatile SingularAttribute<StorageVerificationTask, Date> createdTime;
    public static volatile SingularAttribute<StorageVerificationTask, Long> pk;
    /**
     * This attribute's type is the QueueMessage entity, so a query can navigate through it with
     * get or join to reach QueueMessage fields. String-based queries use QUEUE_MESSAGE for the
     * same path.
     */
    public static volatile SingularAttribute<StorageVerificationTask, QueueMessage> queueMessage;
    public static final String UPDATED_TIME = "updatedTime";
    public static final String SERIES_INSTANCE_UI_D = "seriesInstanceUID";
    public static final String STORAGE_VERIFICATION_POLICY = "storageVerificationPolicy";
    public static final String STUDY_INSTANCE_UI_D = "studyInstanceUID";
    public static final String COMPLETED = "completed";
    public static final String FAILED = "failed";
    public static final String LOCAL_AE_T = "localAET";
    public static final String SOP_INSTANCE_UI_D = "sopInstanceUID";
    public static final String UPDATE_LOCATION_STATUS = "updateLocationStatus";
    public static final String STORAGE_IDS = "storageIDs";
    public static final String CREATED_TIME = "createdTime";
    public static final String PK = "pk";
    public static final String QUEUE_MESSAGE = "queueMessage";
}
