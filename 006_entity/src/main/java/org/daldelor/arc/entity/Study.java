/*
 * Maps a study row through JPA: identifiers, dates, accession and admission numbers with their
 * issuers, expiration and rejection state, size, storage IDs, and links to its patient, names,
 * attributes and procedure codes. StatisticsService groups received series by its storageIDs.
 */
package org.daldelor.arc.entity;

import java.util.Collection;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A study record. Its fields match {@link Study_} attribute for attribute.
 */
@Entity
public class Study {

    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedTime;
    @ManyToOne
    private IssuerEntity issuerOfAdmissionID;
    private String studyTime;
    private String studyCustomAttribute1;
    private Completeness completeness;
    @ManyToOne
    private PersonName referringPhysicianName;
    private String accessionNumber;
    @ManyToOne
    private AttributesBlob attributesBlob;
    /**
     * getStorage groups and orders by this whole string, so two studies share a group only when
     * their strings are equal.
     */
    private String storageIDs;
    @ManyToOne
    private Patient patient;
    private String admissionID;
    private String externalRetrieveAET;
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTime;
    private String studyID;
    private String studyCustomAttribute3;
    @ManyToOne
    private IssuerEntity issuerOfAccessionNumber;
    private String studyCustomAttribute2;
    private RejectionState rejectionState;
    private Integer failedRetrieves;
    private String expirationDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedTime;
    private String expirationExporterID;
    /**
     * The inverse side: the study field of StudyQueryAttributes owns this link.
     */
    @OneToMany(mappedBy = "study")
    private Collection<StudyQueryAttributes> queryAttributes;
    private String studyInstanceUID;
    private String studyDescription;
    @ManyToMany
    private Collection<CodeEntity> procedureCodes;
    private Long version;
    private ExpirationState expirationState;
    /**
     * getStorage sums Series.size for its byte totals, not this column.
     */
    private Long size;
    private String studyDate;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    private String accessControlID;
    @Temporal(TemporalType.TIMESTAMP)
    private Date accessTime;
}
