/*
 * Records a rejected instance by its study, series, SOP instance and class UIDs, with the
 * rejection note code linked as a CodeEntity and the time the record was created.
 */
package org.daldelor.arc.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Record of a rejected instance. Its fields match {@link RejectedInstance_} attribute for attribute.
 */
@Entity
public class RejectedInstance {

    /**
     * These UIDs are plain columns, not foreign keys to a Series or Study row.
     */
    private String seriesInstanceUID;
    private String studyInstanceUID;
    private String sopClassUID;
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTime;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    @ManyToOne
    private CodeEntity rejectionNoteCode;
    private String sopInstanceUID;
}
