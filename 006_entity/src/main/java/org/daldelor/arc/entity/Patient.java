/*
 * Maps a patient row through JPA: plain columns, timestamps, and links to names, the patient ID,
 * the encoded attributes and, through mergedWith, another patient. It declares fields and mappings
 * only and has no methods.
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
 * A patient record. Its fields match {@link Patient_} attribute for attribute.
 */
@Entity
public class Patient {

    public enum VerificationStatus {
    }

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedTime;
    private String patientCustomAttribute1;
    private String patientCustomAttribute2;
    private String patientCustomAttribute3;
    private Integer numberOfStudies;
    private Long version;
    private String patientBirthDate;
    @ManyToOne
    private AttributesBlob attributesBlob;
    @ManyToOne
    private PersonName responsiblePerson;
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTime;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    @ManyToOne
    private PatientID patientID;
    private String patientSex;
    private VerificationStatus verificationStatus;
    @Temporal(TemporalType.TIMESTAMP)
    private Date verificationTime;
    private Integer failedVerifications;
    @ManyToOne
    private PersonName patientName;
    /**
     * A self-reference to another row of the Patient table.
     */
    @ManyToOne
    private Patient mergedWith;
}
