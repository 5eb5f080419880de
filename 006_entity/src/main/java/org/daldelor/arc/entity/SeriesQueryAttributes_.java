/*
 * Static metamodel for SeriesQueryAttributes, with handles for a Series link, a key, an instance
 * count, a view ID, an availability value and two String columns, plus constants holding the same
 * names.
 */
package org.daldelor.arc.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.daldelor.arc.conf.Availability;

/**
 * Static metamodel for {@link SeriesQueryAttributes}
 */
@StaticMetamodel(SeriesQueryAttributes.class)
public abstract class SeriesQueryAttributes_ {

    public static volatile SingularAttribute<SeriesQueryAttributes, String> sopClassesInSeries;
    public static volatile SingularAttribute<SeriesQueryAttributes, Integer> numberOfInstances;
    public static volatile SingularAttribute<SeriesQueryAttributes, String> viewID;
    /**
     * Typed Series, so cb.equal(root.get(SeriesQueryAttributes_.series), s) compares rows against
     * a given Series entity.
     */
    public static volatile SingularAttribute<SeriesQueryAttributes, Series> series;
    public static volatile SingularAttribute<SeriesQueryAttributes, Long> pk;
    /**
     * Typed to Availability from the conf package rather than the entity package, so comparisons
     * on it need a constant of that type.
     */
    public static volatile SingularAttribute<SeriesQueryAttributes, Availability> availability;
    public static volatile SingularAttribute<SeriesQueryAttributes, String> retrieveAETs;

    public static final String SOP_CLASSES_IN_SERIES = "sopClassesInSeries";
    public static final String NUMBER_OF_INSTANCES = "numberOfInstances";
    public static final String VIEW_ID = "viewID";
    public static final String SERIES = "series";
    public static final String PK = "pk";
    public static final String AVAILABILITY = "availability";
    /**
     * RETRIEVE_AE_TS holds "retrieveAETs", the exact field name a string-based get needs.
     */
    public static final String RETRIEVE_AE_TS = "retrieveAETs";
}
