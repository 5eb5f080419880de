package org.daldelor.arc.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.daldelor.arc.conf.Availability;

/**
 * Cached aggregates of a series for one view. Its fields match {@link SeriesQueryAttributes_} attribute for attribute.
 */
@Entity
public class SeriesQueryAttributes {

    private String sopClassesInSeries;
    private Integer numberOfInstances;
    private String viewID;
    @ManyToOne
    private Series series;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pk;
    private Availability availability;
    private String retrieveAETs;
}
