/*
 * Maps a storage verification task through JPA: the UIDs to verify, the policy, storage IDs held
 * as one string, the local AE, counters and times. It owns the one-to-one link to its
 * QueueMessage.
 */
package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.daldelor.arc.conf.StorageVerificationPolicy;

/**
 * A storage verification task. Its fields match {@link StorageVerificationTask_} attribute for attribute.
 */
@Entity
public class StorageVerificationTask {

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedTime;
    private String seriesInstanceUID;
    private StorageVerificationPolicy storageVerificationPolicy;
    private String studyInstanceUID;
    private Integer completed;
    private Integer failed;
    private String localAET;
    private String sopInstanceUID;
    private Boolean updateLocationStatus;
    private String storageIDs;
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTime;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    /**
     * QueueMessage.storageVerificationTask maps by this field's name, so this side holds the
     * foreign key.
     */
    @OneToOne
    private QueueMessage queueMessage;
}
