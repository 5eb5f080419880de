/*
 * Maps one storage commitment result through JPA: the transaction UID, the study, series or
 * instance it covers, the exporter, device and batch, counts of instances and failures, a status
 * and times.
 */
package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A storage commitment result. Its fields match {@link StgCmtResult_} attribute for attribute.
 */
@Entity
public class StgCmtResult {

    public enum Status {
    }

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedTime;
    private String seriesInstanceUID;
    private String exporterID;
    private Integer numberOfFailures;
    private String studyInstanceUID;
    private String messageID;
    private String batchID;
    private String deviceName;
    private String transactionUID;
    private String sopInstanceUID;
    private Integer numberOfInstances;
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTime;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    private Status status;
}
