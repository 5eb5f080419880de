package org.daldelor.arc.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.daldelor.arc.conf.Availability;

/**
 * Cached aggregates of a study for one view. Its fields match {@link StudyQueryAttributes_} attribute for attribute.
 */
@Entity
public class StudyQueryAttributes {

    private String sopClassesInStudy;
    private Integer numberOfInstances;
    @ManyToOne
    private Study study;
    private String viewID;
    private String modalitiesInStudy;
    private Integer numberOfSeries;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    private Availability availability;
    private String retrieveAETs;
}
