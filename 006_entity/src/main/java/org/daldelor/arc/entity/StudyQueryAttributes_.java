/*
 * Provides Criteria API handles and name constants for StudyQueryAttributes: counts, modalities,
 * SOP classes, availability and retrieve AE titles, each record linked to one Study. The study
 * attribute points to Study, while Study_.queryAttributes holds a collection of these records, so
 * queries can navigate from either entity to the other.
 */
package org.daldelor.arc.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.daldelor.arc.conf.Availability;

@StaticMetamodel(value = StudyQueryAttributes.class)
public abstract class StudyQueryAttributes_ {
    public static volatile SingularAttribute<StudyQueryAttributes, String> sopClassesInStudy;
    /**
     * numberOfInstances and numberOfSeries are Integer-typed, so cb.sum over them returns an
     * Integer expression and comparisons are numeric rather than textual.
     */
    public static volatile SingularAttribute<StudyQueryAttributes, Integer> numberOfInstances;
    public static volatile SingularAttribute<StudyQueryAttributes, Study> study;
    public static volatile SingularAttribute<StudyQueryAttributes, String> viewID;
    public static volatile SingularAttribute<StudyQueryAttributes, String> modalitiesInStudy;
    public static volatile SingularAttribute<StudyQueryAttributes, Integer> numberOfSeries;
    public static volatile SingularAttribute<StudyQueryAttributes, Long> pk;
    public static volatile SingularAttribute<StudyQueryAttributes, Availability> availability;
    public static volatile SingularAttribute<StudyQueryAttributes, String> retrieveAETs;
    public static final String SOP_CLASSES_IN_STUDY = "sopClassesInStudy";
    public static final String NUMBER_OF_INSTANCES = "numberOfInstances";
    public static final String STUDY = "study";
    public static final String VIEW_ID = "viewID";
    public static final String MODALITIES_IN_STUDY = "modalitiesInStudy";
    public static final String NUMBER_OF_SERIES = "numberOfSeries";
    public static final String PK = "pk";
    public static final String AVAILABILITY = "availability";
    /**
     * The constant's spelling differs from the attribute name. String-based paths resolve its
     * value, which matches the retrieveAETs field declared above.
     */
    public static final String RETRIEVE_AE_TS = "retrieveAETs";
}
