/*
 * Maps a series row through JPA: identifiers, sending and receiving endpoints, compression,
 * metadata, expiration, purge and verification state, and links to its study, codes, names and
 * attribute sets. StatisticsService filters on receivingAET and a createdTime range, counts rows
 * and distinct studies, and sums size.
 */
package org.daldelor.arc.entity;

import java.util.Collection;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A series record. Its fields match {@link Series_} attribute for attribute.
 */
@Entity
public class Series {

    public enum InstancePurgeState {
    }

    @ManyToOne
    private Metadata metadata;
    private String modality;
    @Temporal(TemporalType.TIMESTAMP)
    private Date metadataScheduledUpdateTime;
    private Completeness completeness;
    private String sendingAET;
    private String compressionImageWriteParams;
    @ManyToOne
    private AttributesBlob attributesBlob;
    private Integer metadataUpdateFailures;
    private String institutionalDepartmentName;
    private String externalRetrieveAET;
    @Temporal(TemporalType.TIMESTAMP)
    private Date instancePurgeTime;
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTime;
    @Temporal(TemporalType.TIMESTAMP)
    private Date compressionTime;
    private String compressionTransferSyntaxUID;
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedTime;
    private String seriesInstanceUID;
    private String seriesDescription;
    /**
     * mappedBy "series" makes the series field of SeriesQueryAttributes the owner of this link,
     * and this collection is the inverse side.
     */
    @OneToMany(mappedBy = "series")
    private Collection<SeriesQueryAttributes> queryAttributes;
    @ManyToOne
    private CodeEntity institutionalDepartmentTypeCode;
    private Long version;
    private ExpirationState expirationState;
    /**
     * getReport and getStorage sum this column. A sum over no rows, or over only nulls, is null,
     * and both report that as 0.
     */
    private Long size;
    private String bodyPartExamined;
    private String transferSyntaxUID;
    @Temporal(TemporalType.TIMESTAMP)
    private Date storageVerificationTime;
    /**
     * SeriesRequestAttributes has no series field, so this side alone writes the series_fk column
     * in that table.
     */
    @OneToMany
    @JoinColumn(name = "series_fk")
    private Collection<SeriesRequestAttributes> requestAttributes;
    /**
     * getStorage joins through this link to group sizes by Study.storageIDs, and getReport counts
     * distinct values of it as studies.
     */
    @ManyToOne
    private Study study;
    private String sopClassUID;
    private String laterality;
    private Integer failuresOfLastStorageVerification;
    @ManyToOne
    private CodeEntity institutionCode;
    private InstancePurgeState instancePurgeState;
    private String stationName;
    private RejectionState rejectionState;
    private String performedProcedureStepStartTime;
    private Integer failedRetrieves;
    private String receivingPresentationAddress;
    private String expirationDate;
    private String expirationExporterID;
    @ManyToOne
    private PersonName performingPhysicianName;
    private String performedProcedureStepClassUID;
    private String seriesCustomAttribute3;
    private String seriesCustomAttribute2;
    private String seriesCustomAttribute1;
    private Integer seriesNumber;
    /**
     * getReport and getStorage match this column exactly against the AE title of the statistics
     * context.
     */
    private String receivingAET;
    private String sendingPresentationAddress;
    private Integer compressionFailures;
    private String institutionName;
    private String performedProcedureStepStartDate;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    private String performedProcedureStepInstanceUID;
    private String receivingHL7Application;
    private String receivingHL7Facility;
    private Boolean metadataUpdateLoadObjects;
    private String accessControlID;
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedTime;
    private String sendingHL7Application;
    private String sendingHL7Facility;
}
