/*
 * Maps a retrieve task through JPA: the study, series or instance UIDs to fetch, the AEs involved,
 * queue and batch names, counters, a status code and times. It owns the one-to-one link to its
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

/**
 * A retrieve task with its sub-operation counters. Its fields match {@link RetrieveTask_} attribute for attribute.
 */
@Entity
public class RetrieveTask {

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedTime;
    private String seriesInstanceUID;
    @Temporal(TemporalType.TIMESTAMP)
    private Date scheduledTime;
    private String errorComment;
    private String studyInstanceUID;
    private String destinationAET;
    private Integer completed;
    private Integer failed;
    private String batchID;
    private String deviceName;
    private String localAET;
    private String sopInstanceUID;
    private Integer remaining;
    private String queueName;
    private String remoteAET;
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTime;
    private Integer warning;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    /**
     * This side holds the foreign key. QueueMessage.retrieveTask maps by this field's name, so
     * renaming it means changing that mappedBy too.
     */
    @OneToOne
    private QueueMessage queueMessage;
    private Integer statusCode;
}
