/*
 * Maps a queued message through JPA: its body, scheduling and processing times, counters, outcome
 * and links to the tasks it carries. Retrieve and storage verification tasks own their link to it,
 * while the links to export and diff tasks are foreign keys on this side.
 */
package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A queued task message. Its fields match {@link QueueMessage_} attribute for attribute.
 */
@Entity
public class QueueMessage {

    public enum Status {
    }

    @Temporal(TemporalType.TIMESTAMP)
    private Date processingEndTime;
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedTime;
    @Temporal(TemporalType.TIMESTAMP)
    private Date scheduledTime;
    /**
     * A byte array maps to a binary column by JPA default.
     */
    private byte[] messageBody;
    private Integer numberOfFailures;
    /**
     * mappedBy makes the queueMessage field of StorageVerificationTask the owner of the foreign
     * key, and the same holds for retrieveTask below.
     */
    @OneToOne(mappedBy = "queueMessage")
    private StorageVerificationTask storageVerificationTask;
    private String outcomeMessage;
    private String errorMessage;
    private String messageID;
    @Temporal(TemporalType.TIMESTAMP)
    private Date processingStartTime;
    private Integer priority;
    private String batchID;
    private Long version;
    private String deviceName;
    @ManyToOne
    private ExportTask exportTask;
    private String messageProperties;
    private String queueName;
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTime;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    @OneToOne(mappedBy = "queueMessage")
    private RetrieveTask retrieveTask;
    @ManyToOne
    private DiffTask diffTask;
    private Status status;
}
