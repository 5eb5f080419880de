/*
 * Holds request attributes of a series: the accession number and its issuer, requested procedure
 * and scheduled step IDs, requesting service and physician, and study UID. It has no field back to
 * Series, because Series.requestAttributes writes the series_fk column.
 */
package org.daldelor.arc.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Request attributes of a series. Its fields match {@link SeriesRequestAttributes_} attribute for attribute.
 */
@Entity
public class SeriesRequestAttributes {

    private String requestedProcedureID;
    @ManyToOne
    private PersonName requestingPhysician;
    private String scheduledProcedureStepID;
    private String requestingService;
    private String studyInstanceUID;
    @ManyToOne
    private IssuerEntity issuerOfAccessionNumber;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    private String accessionNumber;
}
